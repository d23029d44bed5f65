/*
 * Drives member sign-in for a loyalty service. On the first session start it fetches station info,
 * then either restores a saved member from SharedPreferences or decides whether to show a welcome
 * prompt. It also offers email login, Facebook login and registration, password recovery, and a
 * signed link to the loyalty website. Remote calls go through the provider's Volley queue tagged
 * with this client, each signed by getToken, and their XML replies are parsed by TritonXmlHandler
 * and routed by TritonLoadHandler to success or error callbacks. Callbacks share the member ID,
 * the attached login fragment, the pending task and one reusable progress dialog.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <ol>
 * <li>{@link #startSession(int)}</li>
 * <li>{@link #showWelcome(int)}</li>
 * <li>{@link #showEmailLogin()}</li>
 * <li>{@link #facebookStartLogin()}</li>
 * <li>{@link #showFacebookSignup(String, String, String, String, String)}?</li>
 * <li>{@link #createFacebookMember(String, String, boolean, String, boolean, String)}?</li>
 * <li>{@link #verifyMemberCredentials(String, String)}</li>
 * <li>{@link #onUserLoggedIn(String, String, String, boolean)}</li>
 * <li>{@link #closeLogin()}</li>
 * <li>{@link #endSession()}</li>
 * </ol>
 * 
 */
public class TritonClient implements RegistrationClient {

	private static final String TAG = TritonClient.class.getSimpleName();

	/**
	 * Records which flow a pending GetStationInfo reply belongs to, so its callbacks know whether
	 * to continue or report the session start; the callbacks reset it to NONE when that flow ends.
	 */
	private enum Task {
		NONE, START_SESSION, LOG_IN;
	}

	/**
	 * Produces 14-digit timestamps in GMT, so the value sent and hashed into the token does not
	 * depend on the device's zone. It is used by GetSFLoginAuthToken and CreateUpdateMember.
	 */
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.US);
	static {
		TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Each tag array names the response elements whose text TritonXmlHandler collects for one API
	 * call. getValue returns null for any name not listed in the array passed to that handler.
	 */
	private static final String[] STATION_INFO_TAGS = { "siteName",
			"usePointsUrl", "PointsTitle", "LoginDomain", "AppProfileName" };
	private static final String[] RECOVER_CREDENTIALS_TAGS = { "messageText" };
	private static final String[] VERIFY_CREDENTIALS_TAGS = { "memberID",
			"TotalPoints" };
	private static final String[] LOOKUP_SOCIAL_TAGS = { "MemberID" };
	private static final String[] CREATE_MEMBER_TAGS = { "Status", "MemberID",
			"Message", "StatusCode" };
	private static final String[] AUTHTOKEN_TAGS = { "Status", "Message",
			"StatusCode" };
	/**
	 * These are the read permissions asked for when a session is opened. facebookStartLogin also
	 * checks them against an already open session before it skips the permission request.
	 */
	private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList(
			"email", "user_birthday", "user_location");

	private final FragmentActivity _activity;
	private final Registration _feature;
	private final RegistrationFeatureProvider _provider;
	/**
	 * Holds the keys "MemberID", "Email", "Login Type" and "RemindMe", which continueStartSession
	 * reads back on the next start.
	 */
	private final SharedPreferences _sharedPreferences;
	private final String _partnerName;
	private final String _siteId;
	/**
	 * Appended after the request parameters before hashing in getToken, so the server can
	 * recompute and compare each token.
	 */
	private final String _secret;
	/**
	 * A format string with one %s slot, which updateCurrentUserView fills with the email of a
	 * member who logged in through Facebook.
	 */
	private final String _emailFromFacebookFormat;

	/**
	 * Set from each successful GetStationInfo reply, and null until the first one arrives.
	 */
	private String _siteName;
	/**
	 * A null value means logged out. isLoggedIn, closeLogin, showLoyaltySite and
	 * callGetSFLoginAuthToken all branch on it.
	 */
	private String _memberId;
	private String _displayEmail;
	/**
	 * Host used to build the loyalty site URL in continueToLoyaltySite; it is null until station
	 * info has loaded.
	 */
	private String _loginDomain;
	/**
	 * Zero means no container is available, which makes showEmailLogin and
	 * showFacebookRegistration do nothing. startSession sets it, and onLoyaltyFragmentClosed
	 * clears it.
	 */
	private int _loginFragmentContainerId;

	// The login fragment is the dialog plugged into the container so we also
	// know when it is being shown
	private TritonLoginFragment _loginFragment;
	/**
	 * The loyalty fragment currently handed out, which receives login and logout updates. It is
	 * cleared only by onLoyaltyFragmentClosed with the same instance.
	 */
	private TritonLoyaltyFragment _loyaltyFragment;
	/**
	 * One progress dialog is shared by all requests. Callers check isAdded before show so that
	 * overlapping flows do not add the same fragment twice.
	 */
	private ProgressDialogFragment _loading;
	/**
	 * Source of the characters for generated passwords.
	 */
	private final Random _random = new SecureRandom();

	/**
	 * Holds the flow that the next GetStationInfo reply belongs to.
	 */
	private Task _task = Task.NONE;
	/**
	 * Persisted under "Login Type". It decides whether logout must also close the Facebook
	 * session, and whether the email is shown in the Facebook format.
	 */
	private boolean _isFromFacebook = false;
	/**
	 * Guards callGetStationInfo so that it runs once per client; later startSession calls report
	 * immediately without a welcome prompt.
	 */
	private boolean _didStartSession = false;

	/**
	 * Builds the progress dialog once, as indeterminate and not cancelable, so that the user
	 * cannot dismiss it while a request is pending.
	 */
	public TritonClient(FragmentActivity activity,
			RegistrationFeatureProvider provider, Registration feature,
			String partnerName, String siteId, String secret) {
		_activity = activity;
		_provider = provider;
		_feature = feature;
		_partnerName = partnerName;
		_siteId = siteId;
		_secret = secret;

		_sharedPreferences = activity.getSharedPreferences("TritonPrefs",
				Context.MODE_PRIVATE);

		_loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
		_loading.setIndeterminate(true);
		_loading.setCancelable(false);

		_emailFromFacebookFormat = activity
				.getString(R.string.triton_email_from_facebook_format);
	}

	// *********************************************************************** //
	// Public Getters
	// *********************************************************************** //

	/**
	 * @return The original {@link Registration} feature that this client is
	 *         associated with.
	 */
	public Registration getFeature() {
		return _feature;
	}

	/**
	 * @return The site name provided by the Triton getStationInfo API or null
	 *         if not yet retrieved.
	 */
	public String getSiteName() {
		return _siteName;
	}

	/*
	 * The email shown for the current user.
	 * 
	 * If they are logged in via Facebook, it is formatted with the Facebook
	 * email format.
	 */
	public String getDisplayEmail() {
		return _displayEmail;
	}

	// *********************************************************************** //
	// Public Methods
	// *********************************************************************** //

	@Override
	public boolean onBackPressed() {
		// Returns true when the back press is consumed. It is consumed whenever a login fragment
		// is attached, either by the fragment's own handling or by closing it. The welcome
		// instance is the exception and stays open.
		boolean retval = false;
		if (_loginFragment != null) {
			retval = true;
			if (!_loginFragment.onBackPressed()) {
				// Do not allow manual closing of welcome dialog.
				retval = !_loginFragment.isWelcomeInstance();
				if (retval) {
					closeLogin();
				}
			}
		}
		return retval;
	}

	/**
	 * Initiate the startup process. Once complete
	 * {@link RegistrationFeatureProvider#onSessionStarted(boolean)} will be
	 * called back.
	 * 
	 * @param loginFragmentContainerId
	 *            the container to host the login fragments within.
	 */
	@Override
	public void startSession(int loginFragmentContainerId) {
		// The container ID is updated on every call, even when the session already started, so
		// later login fragments attach to the newest container.
		Log.d(TAG,
				"startSession "
						+ (_didStartSession ? "already started" : "first time"));
		_loginFragmentContainerId = loginFragmentContainerId;
		if (!_didStartSession) {
			_didStartSession = true;
			_task = Task.START_SESSION;
			callGetStationInfo();
		} else {
			_provider.onSessionStarted(false);
		}
	}

	@Override
	public void showWelcome(int containerId) {
		// Setting _loginFragment here blocks showEmailLogin and showFacebookRegistration until
		// closeLogin clears it.
		_loginFragment = TritonLoginFragment.newWelcomeInstance();
		_loginFragment.setTritonClient(this);
		_activity.getSupportFragmentManager().beginTransaction()
				.add(containerId, _loginFragment).commitAllowingStateLoss();
		_provider.loginStarted();
	}

	/**
	 * Adds the email login fragment only when a container is known and no login fragment is
	 * attached. While the welcome fragment is shown this call adds nothing.
	 */
	void showEmailLogin() {
		// Make sure to attach the email fragment once only.
		if (_loginFragmentContainerId != 0 && _loginFragment == null) {
			_loginFragment = TritonLoginFragment.newLoginInstance();
			_loginFragment.setTritonClient(this);
			_activity.getSupportFragmentManager().beginTransaction()
					.add(_loginFragmentContainerId, _loginFragment).commit();
			_provider.loginStarted();
		}
	}

	/**
	 * Uses the same guard as showEmailLogin, so the registration fragment is added only when a
	 * container exists and no login fragment is attached.
	 */
	private void showFacebookRegistration() {
		// Make sure to attach the registration fragment once only.
		if (_loginFragmentContainerId != 0 && _loginFragment == null) {
			_loginFragment = TritonLoginFragment
					.newFacebookRegistrationInstance();
			_loginFragment.setTritonClient(this);
			_activity.getSupportFragmentManager().beginTransaction()
					.add(_loginFragmentContainerId, _loginFragment).commit();
			_provider.loginStarted();
		}
	}

	@Override
	public Fragment getLoyaltyFragment() {
		// Creates a new fragment on each call and remembers it, so updateCurrentUserView and
		// logout notify the most recent one.
		_loyaltyFragment = new TritonLoyaltyFragment();
		_loyaltyFragment.setTritonClient(this);
		return _loyaltyFragment;
	}

	public void onLoyaltyFragmentClosed(TritonLoyaltyFragment fragment) {
		// The identity check keeps an older fragment's close from clearing a newer one. Clearing
		// the container ID stops later login fragments from attaching to a view that is gone.
		if (_loyaltyFragment == fragment) {
			_loyaltyFragment = null;
			_loginFragmentContainerId = 0;
		}
	}

	@Override
	public void endSession() {
		// Cancels every request that call, callPost or facebookZipcode queued, since each is
		// tagged with this client. It forgets the member only in memory, so the saved ID still
		// restores on the next start.
		_provider.getRequestQueue().cancelAll(this);
		_memberId = null;
	}

	// *********************************************************************** //
	// Private Callbacks / Helpers
	// *********************************************************************** //

	/*
	 * Called from the start session call (first step).
	 */
	private void continueStartSession() {
		// An empty or missing saved ID means no member. In that case the welcome decision depends
		// only on the stored reminder time.
		String memberId = _sharedPreferences.getString("MemberID", "");
		if (!TextUtils.isEmpty(memberId)) {
			_memberId = memberId;
			String email = _sharedPreferences.getString("Email", "");
			_isFromFacebook = _sharedPreferences.getBoolean("Login Type",
					false);
			updateCurrentUserView(email, _isFromFacebook);
			finishStartSession(false);
		} else {
			Calendar reminder = Calendar.getInstance();
			reminder.setTimeInMillis(_sharedPreferences.getLong("RemindMe", 0));
			// A missing "RemindMe" reads as 0, which is before today's noon, so the welcome prompt
			// shows. If remindLater stored noon on day D+30, the prompt stays hidden through day
			// D+30 and returns on day D+31.
			finishStartSession(reminder.before(noonToday()));
		}
	}

	/**
	 * Clears the task before notifying, so a later GetStationInfo reply is not treated as part of
	 * this start.
	 */
	private void finishStartSession(boolean showWelcome) {
		_task = Task.NONE;
		_provider.onSessionStarted(showWelcome);
	}

	private void updateCurrentUserView(String email, boolean isFacebook) {
		if (isFacebook) {
			// Only Facebook logins are reformatted. The stored email stays raw, and the format is
			// applied again each time it is shown.
			email = String.format(Locale.US, _emailFromFacebookFormat, email);
		}
		_displayEmail = email;
		// Keeps an already shown loyalty fragment in step with the current login.
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedIn(email);
		}
	}

	/**
	 * Prefills the dialog from the login form's email field. A valid address is written back to
	 * that field before the recovery request is sent; an invalid one only shows an alert.
	 */
	public void showRecoverPassword(final EditText emailField) {

				final EditText input = new EditText(_activity);
				if (!TextUtils.isEmpty(emailField.getText())) {
					input.setText(emailField.getText().toString());
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						_activity)
						.setTitle(R.string.triton_recover_password_title)
						.setMessage(R.string.triton_recover_password_message)
						.setView(input)
						.setPositiveButton(
								R.string.triton_send_password_button,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String email = input.getText()
												.toString();
										// Checks the address against the platform email pattern
										// before it is sent.
										if (!Patterns.EMAIL_ADDRESS.matcher(
												email).matches()) {
											AlertDialogFragment.newInstance(
													R.string.triton_login_invalid_email,
													false).show(
													_activity.getSupportFragmentManager(),
													"alert");
										} else {
											emailField.setText(email);
											callRecoverCredentials(email);
										}
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Do nothing.
									}
								});
				builder.show();
	}

	/**
	 * When no login fragment is attached, it first tries to attach the registration fragment. If
	 * no container is known that attach does nothing, and no form is shown.
	 */
	private void showFacebookSignup(String id, String email, String gender,
			String zip, String dob) {
		if (_loginFragment != null) {
			_loginFragment.showFacebookSignup(id, email, gender, zip, dob);
		} else {
			showFacebookRegistration();
			if (_loginFragment != null) {
				_loginFragment.showFacebookSignup(id, email, gender, zip, dob);
			}
		}
	}

	public void showLoyaltySite() {
		// Anonymous users go straight to the plain site URL. Logged-in users first fetch an auth
		// token so the site can sign them in.
		if (_memberId == null) {
			continueToLoyaltySite(null, null);
		} else {
			callGetSFLoginAuthToken();
		}
	}

	public void showWebsite(String url) {
		_provider.showWebsite(url, R.string.triton_website_title, -1);
	}

	private void continueToLoyaltySite(String authKey, String authToken) {

		String loyaltyUrl;

		// Either value missing falls back to the plain URL, so a failed token request still opens
		// the site.
		if (TextUtils.isEmpty(authKey) || TextUtils.isEmpty(authToken)) {
			loyaltyUrl = "http://" + _loginDomain
					+ _activity.getString(R.string.triton_club_url);
		} else {
			String encodedLoginUrl = Uri.encode("http://" + _loginDomain
					+ _activity.getString(R.string.triton_club_url));
			// The resource format takes the key, the token and the URL-encoded club URL, in that
			// order.
			loyaltyUrl = _activity.getString(R.string.triton_authtoken_format,
					authKey, authToken, encodedLoginUrl);
		}

		showWebsite(loyaltyUrl);
	}

	/**
	 * Postpones the login reminder by 30 days and closes the login.
	 */
	public void remindLater() {
		remindLater(Calendar.DATE, 30);
	}

	/**
	 * Postpones the login reminder by 60 days and closes the login.
	 */
	public void skipLogin() {
		remindLater(Calendar.DATE, 60);
	}

	/**
	 * Reminders are anchored at noon of the current local day. For example,
	 * remindLater(Calendar.DATE, 30) called on day D stores noon of day D+30. It clears the task
	 * before closing, since no request continues this flow.
	 */
	private void remindLater(int field, int timeLater) {
		Calendar calendar = noonToday();
		calendar.add(field, timeLater);
		_sharedPreferences.edit()
				.putLong("RemindMe", calendar.getTimeInMillis()).apply();
		_task = Task.NONE;
		closeLogin();
	}

	/**
	 * Reports whether a member is set, so the provider learns if this login round ended signed in.
	 * It runs even when no fragment was attached.
	 */
	public void closeLogin() {
		Log.d(TAG,
				"closeLogin "
						+ (_loginFragment != null ? "had login fragment" : ""));
		if (_loginFragment != null) {
			_activity.getSupportFragmentManager().beginTransaction()
					.remove(_loginFragment).commitAllowingStateLoss();
			_loginFragment = null;
		}
		_provider.loginFinished(_memberId != null);
	}

	/**
	 * Persists the login before updating the view and closing. closeLogin then reports success,
	 * because _memberId is already set.
	 */
	private void onUserLoggedIn(String memberId, String email, String password,
			boolean isFromFacebook) {
		Log.d(TAG, "onUserLoggedIn "
				+ (isFromFacebook ? "from facebook" : ""));
		_memberId = memberId;
		_isFromFacebook = isFromFacebook;
		_sharedPreferences.edit()
				.putString("MemberID", _memberId)
				.putString("Email", email)
				.putBoolean("Login Type", isFromFacebook)
				.apply();

		updateCurrentUserView(email, isFromFacebook);

		_task = Task.NONE;
		closeLogin();
	}

	/**
	 * Clears the saved ID and resets the reminder to 0, so the next start shows the welcome
	 * prompt. For a Facebook login it closes the token and installs a fresh unopened session with
	 * the same app ID, which makes the next facebookStartLogin open a new session.
	 */
	public void logout() {
		_memberId = null;
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedOut();
		}
		_sharedPreferences.edit()
				.putString("MemberID", "")
				.remove("Password")
				.putLong("RemindMe", 0).apply();
		if (_isFromFacebook) {
			_isFromFacebook = false;
			Session session = Session.getActiveSession();
			if (session != null) {
				String appId = session.getApplicationId();
				session.closeAndClearTokenInformation();
				Session.setActiveSession(new Session.Builder(_activity)
						.setApplicationId(appId).build());
			}
		}
	}

	public boolean isLoggedIn() {
		return _memberId != null;
	}

	/**
	 * Takes one of three paths. An open session with all permissions continues at once; an open
	 * session that lacks some permissions asks for them; an unopened session is opened for read.
	 * With no active session nothing happens.
	 */
	public void facebookStartLogin() {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (session.isOpened()) {
				// Continuing at once avoids another permission prompt when the open session
				// already has every permission requested.
				if (isSubsetOf(FACEBOOK_PERMISSIONS, session.getPermissions())) {
					facebookContinueLogin();
				} else {
					session.requestNewReadPermissions(new Session.NewPermissionsRequest(
							_activity, FACEBOOK_PERMISSIONS).setCallback(new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							// Each callback removes itself on success or error, so later session
							// state changes do not restart the login.
							if (state == SessionState.OPENED_TOKEN_UPDATED) {
								session.removeCallback(this);
								facebookContinueLogin();
							} else if (exception != null) {
								session.removeCallback(this);
								Log.e(TAG,
										"Error while authorizing with Facebook: "
												+ exception.getMessage(),
										exception);
								AlertDialogFragment.newInstance(
										R.string.triton_facebook_failed, false)
										.show(_activity
												.getSupportFragmentManager(),
												"alert");
							}
						}
					}));
				}
			} else {
				// A closed session cannot be reopened, so a new one is built with the same app ID
				// and made active before opening.
				if (session.isClosed()) {
					session = new Session.Builder(_activity)
							.setApplicationId(session.getApplicationId())
							.build();
					Session.setActiveSession(session);
				}
				session.openForRead(new Session.OpenRequest(_activity)
						.setPermissions(FACEBOOK_PERMISSIONS)
						.setCallback(new Session.StatusCallback() {
							@Override
							public void call(Session session,
									SessionState state, Exception exception) {
								// Intermediate states with no exception are ignored, and the
								// callback stays registered until the session opens or fails.
								if (session.isOpened()) {
									session.removeCallback(this);
									facebookContinueLogin();
								} else if (exception != null) {
									session.removeCallback(this);
									Log.e(TAG,
											"Error while opening Facebook session: "
													+ exception.getMessage(),
											exception);
									AlertDialogFragment.newInstance(
											R.string.triton_facebook_failed,
											false).show(_activity
											.getSupportFragmentManager(),
											"alert");
								}
							}
						}));
			}
		}
	}

	private void facebookContinueLogin() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// The dialog stays up through the profile request and the lookup that follows.
			if (!_loading.isAdded()) {
				_loading.show(_activity.getSupportFragmentManager(),
						"triton loading");
			}

			Request.newMeRequest(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(final GraphUser graphUser,
						Response response) {
					FacebookRequestError error = response.getError();
					if (graphUser != null && error == null) {
						callLookUpSocialAccount(graphUser);
					} else {
						Log.e(TAG,
								"Error getting user data from Facebook: "
										+ (error != null ? error
												.getErrorMessage()
												: "no error message"));
						_loading.dismissAllowingStateLoss();
						AlertDialogFragment.newInstance(
								R.string.triton_facebook_failed, false).show(
								_activity.getSupportFragmentManager(),
								"alert");
					}
				}
			}).executeAsync();
		}
	}

	/**
	 * Tries to turn the Facebook location name into a postal code before registration. A missing
	 * name, a network error, or a reply without a postal code all continue with a null zip, which
	 * makes facebookRegistration show the signup form.
	 */
	private void facebookZipcode(final GraphUser graphUser) {
		String locationName = null;
		GraphPlace place = graphUser.getLocation();
		if (place != null) {
			locationName = (String) place.getProperty("name");
		}
		if (TextUtils.isEmpty(locationName)) {
			facebookRegistration(graphUser, null);
		} else {
			if (!_loading.isAdded()) {
				_loading.show(_activity.getSupportFragmentManager(),
						"triton loading");
			}

			String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
					+ Uri.encode(locationName) + "&sensor=false";
			JsonObjectRequest request = new JsonObjectRequest(url, null,
					new com.android.volley.Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							String zipcode = null;
							try {
								// Only the first result is read. The loops stop at the first
								// address component whose types include "postal_code", and its
								// short_name is taken.
								if ("OK".equals(response.getString("status"))) {
									JSONArray components = response.getJSONArray(
											"results").getJSONObject(0)
											.getJSONArray("address_components");
									for (int i = 0, n = components.length(); i < n
											&& zipcode == null; i++) {
										JSONObject component = components
												.getJSONObject(i);
										JSONArray types = component
												.getJSONArray("types");
										for (int j = 0, q = types.length(); j < q
												&& zipcode == null; j++) {
											if ("postal_code".equals(types
													.getString(j))) {
												zipcode = component
														.getString("short_name");
											}
										}
									}
								}
							} catch (JSONException e) {
								Log.e(TAG,
										"Error getting results > 0 > address_components with type postal_code from map data: "
												+ e.getMessage(), e);
							}
							// Called after both a successful parse and a JSON error, so
							// registration continues in either case.
							facebookRegistration(graphUser, zipcode);
						}
					}, new com.android.volley.Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,
									"Network error geocoding lat lng zip: "
											+ error.getMessage(), error);
							facebookRegistration(graphUser, null);
						}
					});
			request.setTag(this); // Lets endSession cancel it.
			_provider.getRequestQueue().add(request);
		}
	}

	/**
	 * A null zip becomes empty here, so the completeness check below can treat it like any other
	 * missing field.
	 */
	private void facebookRegistration(GraphUser graphUser, String zipcode) {
		if (zipcode == null) {
			zipcode = "";
		}

		String id = graphUser.getId();
		String email = (String) graphUser.getProperty("email");
		String dob = graphUser.getBirthday();
		String sex = (String) graphUser.getProperty("gender");

		// Only a 10-character value with three slash-separated parts is reordered as
		// parts[2]-parts[0]-parts[1]. For example, "03/14/1990" becomes "1990-03-14"; any other
		// value becomes empty.
		if (dob != null && dob.length() == 10) {
			String[] parts = dob.split("/");
			if (parts.length == 3) {
				dob = parts[2] + "-" + parts[0] + "-" + parts[1];
			} else {
				dob = "";
			}
		} else {
			dob = "";
		}

		// Maps "male" to "M" and "female" to "F"; any other value, including null, becomes empty.
		sex = "male".equals(sex) ? "M" : "female".equals(sex) ? "F" : "";

		// When every field is present, the account is created without asking the user, with a
		// random 8-character password and email subscriptions set to "true". Otherwise the loader
		// is dismissed and the signup form is prefilled with what Facebook gave.
		if (id.length() > 0 && email.length() > 0 && dob.length() > 0
				&& sex.length() > 0 && zipcode.length() > 0) {
			callCreateUpdateMember(id, email, generateRandomPassword(8), sex,
					zipcode, "true", dob);
		} else {
			// Facebook did not supply everything, so ask for the remaining
			// fields we need.
			if (_loading.isAdded()) {
				_loading.dismissAllowingStateLoss();
			}
			showFacebookSignup(id, email, sex, zipcode, dob);
		}
	}

	/**
	 * Passing a non-null Facebook ID makes callCreateUpdateMember use the social-account body and
	 * mark the resulting login as coming from Facebook.
	 */
	public void createFacebookMember(String id, String email, boolean isFemale,
			String zipcode, boolean receiveEmails, String birthday) {
		callCreateUpdateMember(id, email, generateRandomPassword(8),
				isFemale ? "F" : "M", zipcode, receiveEmails ? "true" : "false",
				birthday);
	}

	/**
	 * A null Facebook ID selects the plain registration body and a non-Facebook login.
	 */
	public void createMember(String email, String password, boolean isFemale,
			String zipcode, boolean receiveEmails, String birthday) {
		callCreateUpdateMember(null, email, password, isFemale ? "F" : "M",
				zipcode, receiveEmails ? "true" : "false", birthday);
	}

	// *********************************************************************** //
	// Network Calls: GetStationInfo, GetSFLoginAuthToken, RecoverCredentials,
	// VerifyMemberCredentials, LookUpSocialAccount, and CreateUpdateMember
	// *********************************************************************** //

	private void callGetStationInfo() {

		// The token here covers only the site ID. The partner name and token are sent as path
		// segments, not query parameters.
		String token = getToken(_secret, _siteId);
		String params = ("GetStationInfo/" + _siteId + "/" + _partnerName
				+ "/" + token);

		TritonXmlHandler handler = new TritonXmlHandler(STATION_INFO_TAGS);
		call(params, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_siteName = handler.getValue("siteName");
				_loginDomain = handler.getValue("LoginDomain");

				// Only a START_SESSION task continues the start; any other reply just updates the
				// site name and login domain.
				switch (_task) {
				case START_SESSION:
					continueStartSession();
					break;
				default:
					Log.w(TAG,
							"GetStationInfo was called without a known or expected task set.");
					break;
				}
			}

			@Override
			public void onLoadError(TritonXmlHandler handler) {
				// During a session start, a server message is preferred over the generic string
				// resource. Either way the provider is told that the start failed.
				switch (_task) {
				case START_SESSION:
					if (handler.isError()) {
						_provider.onSessionError(handler.getErrorMessage());
					} else {
						_provider.onSessionError(_activity
								.getString(R.string.triton_get_station_info_error));
					}
					break;
				case NONE:
				default:
					if (handler.isError()) {
						Log.e(TAG,
								"An unknown or unexpected task was set and the API called returned this error message: "
										+ handler.getErrorMessage());
					} else {
						Log.e(TAG,
								"An error occurred and furthermore data was loaded "
										+ "without a known or expected task being set.");
					}
					break;
				}
				// Resetting the task means a later unrelated reply cannot resume this failed
				// start.
				_task = Task.NONE;
			}
		});
	}

	private void callGetSFLoginAuthToken() {
		if (_memberId == null) {
			Log.e(TAG,
					"Call to GetSFLoginAuthToken with no member ID set.");
		} else {
			if (!_loading.isAdded()) {
				_loading.show(_activity.getSupportFragmentManager(),
						"triton loading");
			}

			// The same timestamp is both hashed into the token and sent in the path, so the two
			// must come from one format call.
			String timestamp = TIMESTAMP_FORMAT.format(new Date());
			String token = getToken(_secret, _siteId + _memberId + _partnerName
					+ timestamp);
			String params = ("GetSFLoginAuthToken/" + _siteId + "/" + _memberId
					+ "/" + _partnerName + "/" + token + "/" + timestamp);

			TritonXmlHandler handler = new TritonXmlHandler(AUTHTOKEN_TAGS);
			call(params, handler, new TritonLoadHandler(handler) {
				@Override
				public void onLoadComplete(TritonXmlHandler handler) {
					String key = null;
					String value = null;
					_loading.dismiss();
					String message = handler.getValue("Message");
					if ("SUCCESS".equals(handler.getValue("Status"))) {
						if (message != null) {
							// split takes a regex, so the pipe is escaped. For example, "abc|xyz"
							// gives the key "abc" and the token "xyz"; a message with no pipe
							// leaves both null.
							String[] parts = message.split("\\|");
							if (parts.length > 1) {
								key = parts[0];
								value = parts[1];
							}
						}
						if (key == null) {
							Log.e(TAG,
									"Message not in expected format while getting auth token: "
											+ message);
						}
					} else {
						Log.e(TAG,
								"Did not receive SUCCESS while getting auth token: "
										+ message);
					}
					// Runs even when parsing failed, in which case the null values make
					// continueToLoyaltySite open the plain URL.
					continueToLoyaltySite(key, value);
				}

				@Override
				public void onLoadError(TritonXmlHandler handler) {
					_loading.dismiss();
					String errorMessage;
					if (handler.isError()) {
						errorMessage = ("Error getting auth token: " + handler
								.getErrorMessage());
					} else {
						errorMessage = "IO or parse error while getting auth token.";
					}
					Log.e(TAG, errorMessage);
					continueToLoyaltySite(null, null);
				}
			});
		}
	}

	private void callRecoverCredentials(String email) {
		if (!_loading.isAdded()) {
			_loading.show(_activity.getSupportFragmentManager(),
					"triton loading");
		}

		// The token covers the raw email followed by the site ID. The query carries the
		// URL-encoded email.
		String token = getToken(_secret, email + _siteId);
		String params = "RecoverCredentials/?email=" + Uri.encode(email)
				+ "&siteID=" + _siteId + "&partnerName=" + _partnerName
				+ "&token=" + token;

		TritonXmlHandler handler = new TritonXmlHandler(
				RECOVER_CREDENTIALS_TAGS);
		call(params, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_loading.dismiss();
				AlertDialogFragment.newInstance(
						R.string.triton_recover_sent_title,
						R.string.triton_recover_sent_message, false).show(
						_activity.getSupportFragmentManager(), "alert");
			}

			@Override
			public void onLoadError(TritonXmlHandler handler) {
				_loading.dismiss();
				String result;
				if (handler.isError()) {
					result = handler.getErrorMessage();
				} else {
					result = _activity.getString(R.string.triton_recover_failed);
				}
				AlertDialogFragment.newInstance(
						_activity.getString(R.string.triton_recover_not_sent),
						result, false).show(
						_activity.getSupportFragmentManager(), "alert");
			}
		});
	}

	public void verifyMemberCredentials(final String email,
			final String password) {
		if (!_loading.isAdded()) {
			_loading.show(_activity.getSupportFragmentManager(),
					"triton loading");
		}

		// The token covers the raw email, password and site ID, while the query sends them
		// encoded. This keeps the server's hash input equal to the decoded values.
		String token = getToken(_secret, email + password + _siteId);
		String params = "VerifyMemberCredentials/?username=" + Uri.encode(email)
				+ "&pw=" + Uri.encode(password) + "&siteID=" + _siteId
				+ "&partnerName=" + _partnerName + "&token=" + token;

		TritonXmlHandler handler = new TritonXmlHandler(
				VERIFY_CREDENTIALS_TAGS);
		call(params, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_loading.dismiss();
				// Success takes the member ID from the memberID element and records a non-Facebook
				// login.
				onUserLoggedIn(handler.getValue("memberID"), email, password,
						false);
			}

			@Override
			public void onLoadError(TritonXmlHandler handler) {
				_loading.dismiss();
				String result;
				if (handler.isError()) {
					result = handler.getErrorMessage();
				} else {
					result = _activity.getString(R.string.triton_invalid_login);
				}
				AlertDialogFragment.newInstance(result, false).show(
						_activity.getSupportFragmentManager(), "alert");
			}
		});
	}

	private void callLookUpSocialAccount(final GraphUser graphUser) {
		// Get connected to the Triton account with the given social media
		// account. If it doesn't exist, open the registration form.
		final String facebookId = graphUser.getId();
		final String email = (String) graphUser.getProperty("email");
		// An email is required for both the lookup token and the query, so without one the flow
		// stops with an alert.
		if (TextUtils.isEmpty(email)) {
			if (_loading.isAdded()) {
				_loading.dismiss();
			}
			Log.e(TAG, "Missing email property in Facebook data.");
			AlertDialogFragment.newInstance(R.string.triton_facebook_failed,
					false).show(_activity.getSupportFragmentManager(), "alert");
		} else {
			// The literal "1" is the social provider ID. It appears both in the token input and as
			// socialProviderID in the query, and the two must match.
			String tokenParams = _siteId + "1"
					+ facebookId + email;
			String token = getToken(_secret, tokenParams);

			String params = "LookUpSocialAccount/?siteID=" + _siteId
					+ "&socialProviderID=1" + "&socialID=" + facebookId
					+ "&email=" + Uri.encode(email) + "&partnerName="
					+ _partnerName + "&token=" + token + "&autoLink=false";

			final TritonXmlHandler handler = new TritonXmlHandler(
					LOOKUP_SOCIAL_TAGS);

			if (!_loading.isAdded()) {
				_loading.show(_activity.getSupportFragmentManager(),
						"triton loading");
			}
			
			call(params, handler, new TritonLoadHandler(handler) {
				@Override
				public void onLoadComplete(TritonXmlHandler handler) {
					// startDocument gives every expected tag an empty builder, so a reply without
					// MemberID yields an empty string here. That sends the flow on to geocoding
					// and registration.
					String memberId = handler.getValue("MemberID");
					if (memberId.length() > 0) {
						_loading.dismiss();
						onUserLoggedIn(memberId, email, "", true);
					} else {
						facebookZipcode(graphUser);
					}
				}

				@Override
				public void onLoadError(TritonXmlHandler handler) {
					_loading.dismiss();
					String errorMessage;
					if (handler.isError()) {
						errorMessage = ("Triton error in callLookUpSocialAccount: " + handler
								.getErrorMessage());
					} else {
						errorMessage = "Network or parse error in callLookUpSocialAccount.";
					}
					Log.e(TAG, errorMessage);
					AlertDialogFragment.newInstance(
							R.string.triton_create_failed, false).show(
							_activity.getSupportFragmentManager(), "alert");
				}
			});
		}
	}

	/**
	 * Builds one of two XML bodies and posts it to CreateUpdateMember. A SUCCESS status logs the
	 * member in; any other status or a failure shows the server message, or a generic one.
	 */
	private void callCreateUpdateMember(final String facebookId,
			final String email, final String password, final String sex,
			final String zipcode, final String receiveEmails,
			final String birthday) {

		if (!_loading.isAdded()) {
			_loading.show(_activity.getSupportFragmentManager(),
					"triton loading");
		}

		String timeZone = TimeZone.getDefault().getDisplayName(false,
				TimeZone.SHORT);
		// Shortens three-letter abbreviations to their first and third letters, so "EST" becomes
		// "ET" and "PST" becomes "PT". Two-letter values pass through, and any other length, such
		// as an offset form, is replaced.
		if (timeZone.length() == 3) {
			timeZone = "" + timeZone.charAt(0) + timeZone.charAt(2);
		} else if (timeZone.length() != 2) {
			Log.w(TAG, "Got time zone with unexpected format: " + timeZone);
			timeZone = "ET"; // Default to Eastern Time.
		}

		String timestamp = TIMESTAMP_FORMAT.format(new Date());
		// The email appears twice because it fills both the UserName and the Email fields. The
		// order of the pieces must match what the server hashes.
		String tokenParams = _siteId + email + email + password + timestamp;
		String token = getToken(_secret, tokenParams);

		// Every value is escaped before it goes into the body, so characters such as & or < in
		// user input do not break the XML.
		String xmlEmail = xmlText(email);
		String xmlPassword = xmlText(password);
		String body;
		// The arguments are positional and must follow the %s order of the chosen format. The
		// Facebook format takes one extra value, the social ID, just before the token.
		if (facebookId == null) {
			body = String
					.format(CREATE_REGISTER_FORMAT, xmlEmail, xmlPassword,
							xmlEmail, xmlText(sex), xmlText(zipcode),
							xmlText(_siteId), xmlText(timeZone),
							xmlText(receiveEmails), xmlText(birthday),
							xmlText(token), xmlText(_partnerName),
							xmlText(timestamp));
		} else {
			body = String.format(CREATE_REGISTER_FACEBOOK_FORMAT, xmlEmail,
					xmlPassword, xmlEmail, xmlText(sex), xmlText(zipcode),
					xmlText(_siteId), xmlText(timeZone),
					xmlText(receiveEmails), xmlText(birthday),
					xmlText(facebookId), xmlText(token),
					xmlText(_partnerName), xmlText(timestamp));
		}

		TritonXmlHandler handler = new TritonXmlHandler(CREATE_MEMBER_TAGS);
		callPost("CreateUpdateMember", body, handler, new TritonLoadHandler(
				handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_loading.dismiss();
				// A reply can parse without error and still report failure in Status, so success
				// is checked explicitly.
				if ("SUCCESS".equals(handler.getValue("Status"))) {
					String memberId = handler.getValue("MemberID");
					onUserLoggedIn(memberId, email, password,
							facebookId != null);
				} else {
					String message = handler.getValue("Message");
					if (TextUtils.isEmpty(message)) {
						message = _activity
								.getString(R.string.triton_create_failed);
					}
					AlertDialogFragment.newInstance(message, false).show(
							_activity.getSupportFragmentManager(), "alert");
				}
			}

			@Override
			public void onLoadError(TritonXmlHandler handler) {
				_loading.dismiss();
				String message;
				if (handler.isError()) {
					message = handler.getErrorMessage();
				} else {
					message = _activity.getString(R.string.triton_create_failed);
				}
				AlertDialogFragment.newInstance(message, false).show(
						_activity.getSupportFragmentManager(), "alert");
			}
		});
	}

	/**
	 * The plain format has twelve %s slots: user name, password, email, gender, zip, site ID, time
	 * zone, default subscriptions, birth date, token, partner code and timestamp. The Facebook
	 * format adds social provider 1 and a social ID slot after the birth date, for thirteen.
	 */
	private static final String CREATE_REGISTER_FORMAT = "<?xml version=\"1.0\" encoding=\"utf-8\"?><CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><member xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><a:MemberID>0</a:MemberID><a:UserName>%s</a:UserName><a:Password>%s</a:Password><a:Email>%s</a:Email><a:Gender>%s</a:Gender><a:Zip>%s</a:Zip><a:SiteID>%s</a:SiteID><a:TimeZoneCode>%s</a:TimeZoneCode><a:HomeNetworkID>1</a:HomeNetworkID><a:EmailHTML>true</a:EmailHTML><a:NoEmail>false</a:NoEmail><a:DefaultSubscriptions>%s</a:DefaultSubscriptions><a:DOB>%s</a:DOB></member><token>%s</token><partnerCode>%s</partnerCode><timestamp>%s</timestamp></CreateUpdateMember>";
	private static final String CREATE_REGISTER_FACEBOOK_FORMAT = "<?xml version=\"1.0\" encoding=\"utf-8\"?><CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><member xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><a:MemberID>0</a:MemberID><a:UserName>%s</a:UserName><a:Password>%s</a:Password><a:Email>%s</a:Email><a:Gender>%s</a:Gender><a:Zip>%s</a:Zip><a:SiteID>%s</a:SiteID><a:TimeZoneCode>%s</a:TimeZoneCode><a:HomeNetworkID>1</a:HomeNetworkID><a:EmailHTML>true</a:EmailHTML><a:NoEmail>false</a:NoEmail><a:DefaultSubscriptions>%s</a:DefaultSubscriptions><a:DOB>%s</a:DOB><a:socialProviderID>1</a:socialProviderID><a:socialID>%s</a:socialID></member><token>%s</token><partnerCode>%s</partnerCode><timestamp>%s</timestamp></CreateUpdateMember>";

	/**
	 * Helper method that sends the request.
	 * 
	 * @param params
	 *            the method path and query to call
	 * @param handler
	 *            the XML handler to parse the response
	 * @param listener
	 *            the listener that will be notified when loading has finished
	 */
	private void call(String params, TritonXmlHandler handler,
			TritonLoadHandler listener) {
		// params is appended to the service base as is, so callers must encode their own query
		// values. The tag lets endSession cancel the request.
		String url = "https://api.enticent.com/Subscriptions.svc/" + params;
		TritonXmlRequest request = new TritonXmlRequest(
				com.android.volley.Request.Method.GET, url, null,
				handler, listener, listener);
		request.setTag(this);
		_provider.getRequestQueue().add(request);
	}

	/**
	 * Helper method that posts the request.
	 * 
	 * @param params
	 *            the method name to call
	 * @param content
	 *            used as the body of the post
	 * @param handler
	 *            the XML handler to parse the response
	 * @param listener
	 *            the listener that will be notified when loading has finished
	 */
	private void callPost(String params, String content,
			TritonXmlHandler handler, TritonLoadHandler listener) {
		// The method name forms the path, and the prepared XML is sent as the request body. It is
		// tagged the same way as call.
		String url = "https://api.enticent.com/Subscriptions.svc/" + params;
		TritonXmlRequest request = new TritonXmlRequest(
				com.android.volley.Request.Method.POST, url,
				content, handler, listener, listener);
		request.setTag(this);
		_provider.getRequestQueue().add(request);
	}

	/**
	 * Encodes a value for use as XML element content.
	 */
	private static String xmlText(String value) {
		// Null passes through unchanged, and String.format renders it as the text "null".
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Each character is drawn independently from the 36 lowercase letters and digits, so 8
	 * characters give 36^8 possible passwords.
	 */
	public String generateRandomPassword(int length) {
		StringBuilder retval = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			retval.append(passwordChars[_random.nextInt(passwordChars.length)]);
		}
		return retval.toString();
	}

	/**
	 * Base time for the login reminders.
	 * 
	 * @return the current calendar at 12:00:00 today
	 */
	private static Calendar noonToday() {
		// Uses the device's default zone. Both storing and comparing reminders go through this
		// method, so all reminder times line up on noon.
		Calendar retval = Calendar.getInstance();
		retval.set(Calendar.HOUR_OF_DAY, 12);
		retval.set(Calendar.MINUTE, 0);
		retval.set(Calendar.SECOND, 0);
		retval.set(Calendar.MILLISECOND, 0);
		return retval;
	}

	/**
	 * @return {@code true} if all elements in the subset are contained in the
	 *         superset
	 */
	private static boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		// Returns true for an empty subset. The check stops at the first missing element.
		for (String element : subset) {
			if (!superset.contains(element)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Indices 0 to 9 hold '0' to '9', and 10 to 35 hold 'a' to 'z'; for example, index 10 is 'a'
	 * and 35 is 'z'.
	 */
	private static final char[] passwordChars = new char[36];
	static {
		for (int i = 0; i < 10; i++) {
			passwordChars[i] = (char) ('0' + i);
		}
		for (int i = 10; i < 36; i++) {
			passwordChars[i] = (char) ('a' + i - 10);
		}
	}

	/**
	 * Hashes the parameters followed by the secret as UTF-8 and writes each byte as two uppercase
	 * hex digits, giving 32 characters for the 16-byte digest. If an exception occurs, it is
	 * logged and the result stays an empty string.
	 */
	private static String getToken(String secret, String params) {
		String retval = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update((params + secret).getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();

			StringBuilder hex = new StringBuilder(32);
			for (byte b : messageDigest) {
				hex.append(String.format("%02X", b));
			}

			retval = hex.toString();
		} catch (Exception e) {
			Log.e(TAG,
					"Exception while generating token: " + e.getMessage());
		}
		return retval;
	}

	/**
	 * Shared {@link com.android.volley.Response.ErrorListener} and
	 * {@link com.android.volley.Response.Listener} that provides a callback
	 * mechanism when loading completes, encounters an error, or results in an
	 * error.
	 * 
	 */
	private abstract static class TritonLoadHandler implements
			com.android.volley.Response.ErrorListener,
			com.android.volley.Response.Listener<DefaultHandler> {
		/**
		 * The handler given at construction. onErrorResponse passes it on, and when the request
		 * failed before parsing its isError stays false.
		 */
		private final TritonXmlHandler _handler;

		public TritonLoadHandler(TritonXmlHandler handler) {
			_handler = handler;
		}

		public abstract void onLoadComplete(TritonXmlHandler handler);

		public abstract void onLoadError(TritonXmlHandler handler);

		/**
		 * A reply that parsed can still contain a SynchError element, and then it is routed to
		 * onLoadError instead of onLoadComplete.
		 */
		@Override
		public void onResponse(DefaultHandler response) {
			if (((TritonXmlHandler) response).isError()) {
				onLoadError((TritonXmlHandler) response);
			} else {
				onLoadComplete((TritonXmlHandler) response);
			}
		}

		/**
		 * Network and HTTP failures reach onLoadError with a handler whose isError is false, so
		 * callers fall back to their generic messages.
		 */
		@Override
		public void onErrorResponse(VolleyError error) {
			onLoadError(_handler);
		}

	}

	/**
	 * {@link DefaultHandler} implementation that knows how to parse errors and
	 * collect the text of the tags given to the constructor.
	 * 
	 */
	private static class TritonXmlHandler extends DefaultHandler {

		/**
		 * The current element's local name; it is empty between elements, so text outside a start
		 * and end pair is dropped.
		 */
		private String _currentElement = "";
		private StringBuilder _errorMessage;
		private boolean _isSyncError = false;
		private String[] _expectedTags;
		private HashMap<String, StringBuilder> _collectedTags;

		public TritonXmlHandler(String[] interestingTags) {
			_expectedTags = interestingTags;
			// Builders are created in startDocument, not here, so getValue returns null for every
			// tag until parsing starts.
			_collectedTags = new HashMap<String, StringBuilder>(
					interestingTags.length);
		}

		public boolean isError() {
			return _isSyncError;
		}

		/**
		 * Returns null when no messageText was seen or when it was empty.
		 */
		public String getErrorMessage() {
			return _errorMessage != null && _errorMessage.length() > 0 ? _errorMessage
					.toString() : null;
		}

		/**
		 * After parsing, a listed tag that never appeared yields an empty string rather than null.
		 */
		public String getValue(String tag) {
			StringBuilder retval = _collectedTags.get(tag);
			return retval != null ? retval.toString() : null;
		}

		/**
		 * Text may arrive in several chunks, so it is appended. messageText is checked first and
		 * goes to the error message, even when it is also a listed tag.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if ("messageText".equals(_currentElement)) {
				// Handle error message elements.
				_errorMessage.append(ch, start, length);
			} else if (_collectedTags.containsKey(_currentElement)) {
				_collectedTags.get(_currentElement).append(ch, start, length);
			}
		}

		@Override
		public void startDocument() throws SAXException {
			// Resets the error flag and gives each expected tag a fresh empty builder, so values
			// from an earlier parse are not mixed in.
			_isSyncError = false;
			for (String tag : _expectedTags) {
				_collectedTags.put(tag, new StringBuilder());
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Elements are matched by local name, ignoring namespace prefixes. A SynchError
			// element anywhere in the document marks the whole reply as an error.
			_currentElement = localName;
			if ("SynchError".equals(localName)) {
				_isSyncError = true;
			} else if ("messageText".equals(localName)) {
				_errorMessage = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Clearing the name on every end tag stops text after a nested child from being added
			// to its parent.
			_currentElement = "";
		}
	}
}
