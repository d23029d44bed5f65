/*
 * Shows a loyalty panel whose contents depend on whether the user is signed in, and forwards its
 * button taps to a TritonClient. The client must be set with setTritonClient before onCreateView,
 * which reads the site name, display email and Registration feature from it, hides the legal
 * button when it lacks text or a link, and splits the views into a logged-in group and a
 * logged-out group. showLoggedIn switches between those two groups, and onUserLoggedIn and
 * onUserLoggedOut call it later, so they need the view to exist first. onClick maps each button id
 * to a client call, and onDestroy reports the fragment's end to the client.
 */
package com.quavaren.registration;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

public class TritonLoyaltyFragment extends Fragment implements View.OnClickListener
{
	/**
	 * May stay null; the view then shows only layout defaults, hides the legal button, starts
	 * logged out, and onClick ignores every tap.
	 */
	private TritonClient _tritonClient;
	private TextView _email;
	/**
	 * Sized 4 or 5 in onCreateView, depending on whether the legal button is shown, and null until
	 * then; showLoggedIn walks it, so the login callbacks need a created view.
	 */
	private View[] _loggedInViews;
	private View[] _loggedOutViews = new View[2];

	private EventTrackerInterface _eventTracker;

	public void setTritonClient(TritonClient tritonClient)
	{
		_tritonClient = tritonClient;
	}

	public void onUserLoggedIn(String email)
	{
		_email.setText(email);
		showLoggedIn(true);
	}

	public void onUserLoggedOut()
	{
		showLoggedIn(false);
	}

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement EventTrackerInterface; any other activity fails here
        // with a ClassCastException.
        _eventTracker = (EventTrackerInterface)activity;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_triton_loyalty, container, false);

		// Returning true consumes every touch on the root, so touches don't fall through to views
		// beneath the panel; only the release is turned into a click.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					v.performClick();
				return true;
			}
		});

		String siteName = null;
		String email = null;
		Registration feature = null;
		Button legalButton = null;

		if (_tritonClient != null) {
			siteName = _tritonClient.getSiteName();
			email = _tritonClient.getDisplayEmail();
			feature = _tritonClient.getFeature();
			// Once a client is set, its feature is used without a null check.
			String legalButtonText = feature.getLegalButtonText();
			String legalButtonLink = feature.getLegalButtonLink();

			// The legal button needs both text and a link: an empty or null value in either hides
			// it and leaves legalButton null.
			if (TextUtils.isEmpty(legalButtonText) || TextUtils.isEmpty(legalButtonLink))
				view.findViewById(R.id.tritonLoyaltyLegalButton).setVisibility(View.GONE);
			else {
				legalButton = (Button) view.findViewById(R.id.tritonLoyaltyLegalButton);
				legalButton.setText(legalButtonText);
				// The link travels in the tag and is read back in onClick.
				legalButton.setTag(legalButtonLink);
			}
		}
		else {
			view.findViewById(R.id.tritonLoyaltyLegalButton).setVisibility(View.GONE);
		}

		TextView title = (TextView)view.findViewById(R.id.tritonLoyaltyTitle);

		if (!TextUtils.isEmpty(siteName))
			title.setText(siteName);

		TextView loggedInAs = (TextView)view.findViewById(R.id.tritonLoyaltyLoggedInAs);

		_email = (EditText)view.findViewById(R.id.tritonLoyaltyEmail);
		if (!TextUtils.isEmpty(email))
			_email.setText(email);

		Button linkButton = (Button)view.findViewById(R.id.tritonLoyaltyLinkButton);
		// A missing site name is formatted as an empty string rather than the text null.
		linkButton.setText(getString(R.string.triton_clubhouse_go_to_format, siteName == null ? "" : siteName));

		// Example: with a legal button the array has 5 slots and slot 4 holds it; without one only
		// slots 0 to 3 exist, so showLoggedIn never meets a null entry.
		if (legalButton != null)
			_loggedInViews = new View[5];
		else
			_loggedInViews = new View[4];

		_loggedInViews[0] = loggedInAs;
		_loggedInViews[1] = _email;
		_loggedInViews[2] = linkButton;
		_loggedInViews[3] = view.findViewById(R.id.tritonLoyaltyLogOutButton);

		if (legalButton != null)
			_loggedInViews[4] = legalButton;

		_loggedOutViews[0] = view.findViewById(R.id.tritonLoyaltyLoginEmailButton);
		_loggedOutViews[1] = view.findViewById(R.id.tritonLoyaltyLoginFacebookButton);

		FeatureColors colors = feature != null ? feature.getColors() : null;

		if (colors != null)
			view.setBackgroundColor(colors.getBackground());

		// These text views get the foreground and hint colors only; no click listener is attached
		// to them.
		applyColors(colors, title, loggedInAs, _email);

		// Buttons get their click listener only through this call, so a button left out here never
		// reaches onClick; the casts expect the log-out and both login views to be Buttons.
		if (legalButton != null)
			applyColors(colors, this, linkButton, legalButton, (Button)_loggedInViews[3], (Button)_loggedOutViews[0], (Button)_loggedOutViews[1]);
		else
			applyColors(colors, this, linkButton, (Button)_loggedInViews[3], (Button)_loggedOutViews[0], (Button)_loggedOutViews[1]);

		// Sets the starting group; without a client the login buttons show.
		showLoggedIn(_tritonClient != null && _tritonClient.isLoggedIn());
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Reports this fragment's end to the client; skipped when none was set.
		if (_tritonClient != null)
			_tritonClient.onLoyaltyFragmentClosed(this);
	}

	@Override
	public void onClick(View v)
	{
		// Without a client (e.g. restored by the system) there is no one to hand the tap to.
		if (_tritonClient == null)
			return;
		int id = v.getId();
		if (id == R.id.tritonLoyaltyLoginEmailButton)
		{
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
			_tritonClient.showEmailLogin();
		}
		else if (id == R.id.tritonLoyaltyLoginFacebookButton)
		{
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
			_tritonClient.facebookStartLogin();
		}
		else if (id == R.id.tritonLoyaltyLogOutButton)
		{
			_tritonClient.logout();
		}
		else if (id == R.id.tritonLoyaltyLinkButton)
		{
			_tritonClient.showLoyaltySite();
		}
		else if (id == R.id.tritonLoyaltyLegalButton)
		{
			// The tag holds the link string set in onCreateView; the instanceof check also drops a
			// null tag.
			Object tag = v.getTag();
			if (tag instanceof String)
				_tritonClient.showWebsite((String) tag);
		}
	}

	private void showLoggedIn(boolean loggedIn)
	{
		// GONE rather than INVISIBLE, so the hidden group takes no layout space.
		if (loggedIn)
		{
			for (View v : _loggedInViews)
				v.setVisibility(View.VISIBLE);
			for (View v : _loggedOutViews)
				v.setVisibility(View.GONE);
		}
		else
		{
			for (View v : _loggedInViews)
				v.setVisibility(View.GONE);
			for (View v : _loggedOutViews)
				v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null colors leave the views' own colors; otherwise every view gets the foreground color and
	 * a hint color derived from it.
	 */
	private static void applyColors(FeatureColors colors, TextView... textViews)
	{
		if (colors != null) {
			final int fg = colors.getForeground();
			final int hint = FeatureColors.createHintColor(fg);
			for (TextView t: textViews) {
				t.setTextColor(fg);
				t.setHintTextColor(hint);
			}
		}
	}

	/**
	 * The listener is attached in both branches; colors only decide whether text color and
	 * background change too.
	 */
	private static void applyColors(FeatureColors colors, View.OnClickListener onClickListener, Button... buttons)
	{
		if (colors == null) {
			for (Button b: buttons)
				b.setOnClickListener(onClickListener);
		}
		else {
			ColorStateList textColor = colors.getButtonText();

			for (Button b: buttons) {
				b.setTextColor(textColor);
				setBackground(b, colors.getButtonBackgroundDrawable());
				b.setOnClickListener(onClickListener);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setBackground(View view, Drawable drawable)
	{
		// setBackground exists only from API 16; older devices use the deprecated
		// setBackgroundDrawable, which sets the same drawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(drawable);
		else
			view.setBackground(drawable);
	}
}
