/*
 * Shows one of three panels in a single inflated layout (welcome, email login, sign-up) and keeps
 * a history of the panels shown, so the back button can step back through them. The factory picks
 * the starting panel through a bundle argument. Button clicks either switch panels or hand off to
 * the TritonClient. Sign-up input is checked locally before TritonClient is asked to create the
 * member. Facebook details may arrive before or after the view exists; they are kept in fields and
 * applied to the sign-up form whenever the view is built. setTritonClient must be called before
 * the view is created, and the hosting activity must implement EventTrackerInterface.
 */
package com.quavaren.registration;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;

/**
 * The Triton login screens, shown in the login container: the welcome, the
 * email login and the sign-up form (for email or for Facebook).
 */
public class TritonLoginFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Bundle key for the starting screen; its value is one of the TYPE_ constants below and is
	 * read back in onCreateView and isWelcomeInstance.
	 */
	private static final String ARG_TYPE = "com.quavaren.wallaby.TRITON_LOGIN_TYPE";
	private static final int TYPE_WELCOME = 0;
	private static final int TYPE_LOGIN = 1;
	private static final int TYPE_FACEBOOK = 2;

	/**
	 * Every panel that showPanel toggles; exactly the chosen one is made visible and the rest are
	 * set to gone.
	 */
	private static final int[] PANELS = { R.id.tritonLoginWelcome,
			R.id.tritonLoginEmailPanel, R.id.tritonLoginSignupPanel };

	private TritonClient _tritonClient;
	private EventTrackerInterface _eventTracker;
	private View _view;
	/**
	 * History of shown panel ids, with the last one on screen; showPanel appends, onBackPressed
	 * pops, and onCreateView clears it because the history is rebuilt with each view.
	 */
	private final ArrayList<Integer> _panels = new ArrayList<Integer>();

	/**
	 * Set by showFacebookSignup; a non-null id switches createMember to the Facebook path, which
	 * needs no password, and it is cleared again when the user picks email sign-up.
	 */
	private String _facebookId;
	private String _facebookEmail;
	private String _facebookGender;
	private String _facebookZip;
	private String _facebookDob;

	public static TritonLoginFragment newWelcomeInstance() {
		return newInstance(TYPE_WELCOME);
	}

	public static TritonLoginFragment newLoginInstance() {
		return newInstance(TYPE_LOGIN);
	}

	public static TritonLoginFragment newFacebookRegistrationInstance() {
		return newInstance(TYPE_FACEBOOK);
	}

	/**
	 * Keeps the type in the arguments rather than a field so it survives the system recreating the
	 * fragment.
	 */
	private static TritonLoginFragment newInstance(int type) {
		TritonLoginFragment fragment = new TritonLoginFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	public void setTritonClient(TritonClient tritonClient) {
		_tritonClient = tritonClient;
	}

	public boolean isWelcomeInstance() {
		return getArguments().getInt(ARG_TYPE) == TYPE_WELCOME;
	}

	/**
	 * Goes back to the previous screen of this fragment.
	 * 
	 * @return false when already on the first screen
	 */
	public boolean onBackPressed() {
		// With only one entry there is nothing to go back to, so the caller decides; the back
		// buttons then close the login.
		if (_panels.size() < 2) {
			return false;
		}
		// Drops the current panel, then pops the previous one too because showPanel adds it again:
		// [welcome, email, signup] becomes [welcome, email].
		_panels.remove(_panels.size() - 1);
		showPanel(_panels.remove(_panels.size() - 1));
		return true;
	}

	/**
	 * Shows the sign-up form for the Facebook user, asking for what Facebook
	 * did not supply.
	 */
	public void showFacebookSignup(String id, String email, String gender,
			String zip, String dob) {
		_facebookId = id;
		_facebookEmail = email;
		_facebookGender = gender;
		_facebookZip = zip;
		_facebookDob = dob;
		// Without a view the details wait in the fields, and onCreateView applies them when it
		// builds the form.
		if (_view != null) {
			fillFacebookSignup();
			showPanel(R.id.tritonLoginSignupPanel);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement EventTrackerInterface.
		_eventTracker = (EventTrackerInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.fragment_triton_login, container,
				false);
		int[] buttons = { R.id.tritonWelcomeEmailButton,
				R.id.tritonWelcomeFacebookButton, R.id.tritonWelcomeRemindButton,
				R.id.tritonWelcomeSkipButton, R.id.tritonLoginButton,
				R.id.tritonLoginRecoverButton, R.id.tritonLoginCreateButton,
				R.id.tritonLoginBackButton, R.id.tritonSignupCreateButton,
				R.id.tritonSignupBackButton };
		for (int id : buttons) {
			_view.findViewById(id).setOnClickListener(this);
		}
		// Needs setTritonClient to have been called first; an empty or null site name keeps the
		// layout's own title.
		String siteName = _tritonClient.getSiteName();
		if (!TextUtils.isEmpty(siteName)) {
			((TextView) _view.findViewById(R.id.tritonWelcomeTitle))
					.setText(getString(R.string.triton_welcome_format, siteName));
		}

		// A new view starts with a fresh history, so back only steps over panels shown in this
		// view.
		_panels.clear();
		int type = getArguments().getInt(ARG_TYPE);
		if (type == TYPE_WELCOME) {
			showPanel(R.id.tritonLoginWelcome);
		} else if (type == TYPE_LOGIN) {
			showPanel(R.id.tritonLoginEmailPanel);
		}
		// Pending Facebook details, or the Facebook type, put the sign-up form on top; the welcome
		// type then has the history [welcome, signup] and the Facebook type just [signup], so back
		// from there closes the login.
		if (_facebookId != null || type == TYPE_FACEBOOK) {
			fillFacebookSignup();
			showPanel(R.id.tritonLoginSignupPanel);
		}
		return _view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that showFacebookSignup does not touch a destroyed view.
		_view = null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tritonWelcomeEmailButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
			showPanel(R.id.tritonLoginEmailPanel);
		} else if (id == R.id.tritonWelcomeFacebookButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
			_tritonClient.facebookStartLogin();
		} else if (id == R.id.tritonWelcomeRemindButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
			_tritonClient.remindLater();
		} else if (id == R.id.tritonWelcomeSkipButton) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
			_tritonClient.skipLogin();
		} else if (id == R.id.tritonLoginButton) {
			String email = text(R.id.tritonLoginEmail);
			String password = text(R.id.tritonLoginPassword);
			// Both values are trimmed by text(); the email must match Android's address pattern
			// before the password is checked, and at most one alert is shown.
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				alert(R.string.triton_login_invalid_email);
			} else if (password.length() == 0) {
				alert(R.string.triton_login_missing_password);
			} else {
				_tritonClient.verifyMemberCredentials(email, password);
			}
		} else if (id == R.id.tritonLoginRecoverButton) {
			_tritonClient.showRecoverPassword((EditText) _view
					.findViewById(R.id.tritonLoginEmail));
		} else if (id == R.id.tritonLoginCreateButton) {
			// Switches the form back to email sign-up: clearing the id makes createMember require
			// a password, the password field hidden by fillFacebookSignup is shown again, and the
			// typed login email is copied over.
			_facebookId = null;
			_view.findViewById(R.id.tritonSignupPassword).setVisibility(
					View.VISIBLE);
			((TextView) _view.findViewById(R.id.tritonSignupEmail))
					.setText(text(R.id.tritonLoginEmail));
			showPanel(R.id.tritonLoginSignupPanel);
		} else if (id == R.id.tritonSignupCreateButton) {
			createMember();
		} else if (id == R.id.tritonLoginBackButton
				|| id == R.id.tritonSignupBackButton) {
			// On the first panel the back buttons close the whole login instead.
			if (!onBackPressed()) {
				_tritonClient.closeLogin();
			}
		}
	}

	private void createMember() {
		String email = text(R.id.tritonSignupEmail);
		String password = text(R.id.tritonSignupPassword);
		String zip = text(R.id.tritonSignupZip);
		String birthday = text(R.id.tritonSignupBirthday);
		// -1 means no gender button is checked, which counts as a missing field below.
		int gender = ((RadioGroup) _view.findViewById(R.id.tritonSignupGender))
				.getCheckedRadioButtonId();
		boolean receiveEmails = ((CheckBox) _view
				.findViewById(R.id.tritonSignupReceiveEmails)).isChecked();
		// The checks stop at the first failure: email pattern, then the password (only without a
		// Facebook id), zip, gender, and a birthday shaped like 1990-05-17; only the shape of the
		// date is checked, not whether it is a real date.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			alert(R.string.triton_login_invalid_email);
		} else if ((_facebookId == null && password.length() == 0)
				|| zip.length() == 0 || gender == -1
				|| !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
			alert(R.string.triton_signup_missing_fields);
		} else if (_facebookId != null) {
			// Gender is sent as a single flag that is true only when the female button is checked.
			_tritonClient.createFacebookMember(_facebookId, email,
					gender == R.id.tritonSignupFemale, zip, receiveEmails,
					birthday);
		} else {
			_tritonClient.createMember(email, password,
					gender == R.id.tritonSignupFemale, zip, receiveEmails,
					birthday);
		}
	}

	private void fillFacebookSignup() {
		// The Facebook form hides the password field; null values leave the fields empty.
		_view.findViewById(R.id.tritonSignupPassword).setVisibility(View.GONE);
		((TextView) _view.findViewById(R.id.tritonSignupEmail))
				.setText(_facebookEmail);
		((TextView) _view.findViewById(R.id.tritonSignupZip))
				.setText(_facebookZip);
		((TextView) _view.findViewById(R.id.tritonSignupBirthday))
				.setText(_facebookDob);
		RadioGroup gender = (RadioGroup) _view
				.findViewById(R.id.tritonSignupGender);
		// Only "F" and "M" preselect a button; any other value, null included, leaves the choice
		// to the user.
		if ("F".equals(_facebookGender)) {
			gender.check(R.id.tritonSignupFemale);
		} else if ("M".equals(_facebookGender)) {
			gender.check(R.id.tritonSignupMale);
		} else {
			gender.clearCheck();
		}
	}

	private void showPanel(int panelId) {
		// Records the panel before showing it, because onBackPressed relies on the last entry
		// being the visible one.
		_panels.add(panelId);
		for (int id : PANELS) {
			_view.findViewById(id).setVisibility(
					id == panelId ? View.VISIBLE : View.GONE);
		}
	}

	private String text(int id) {
		// Trimmed, so input made only of whitespace counts as empty.
		return ((TextView) _view.findViewById(id)).getText().toString().trim();
	}

	private void alert(int messageId) {
		// Shown through the child fragment manager under the tag "alert".
		AlertDialogFragment.newInstance(messageId, false).show(
				getChildFragmentManager(), "alert");
	}
}
