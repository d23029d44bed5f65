/*
 * Shows a loyalty panel that switches between a logged-in group (label, email, log-out button and
 * an optional legal-link button) and a logged-out group of four login buttons. It is driven by a
 * GigyaClient that the host injects through setGigyaClient before the view is created.
 * onCreateView reads the display email, legal-button text and link, and colors from the client's
 * feature, collects the views into two arrays and picks which group is visible; the client later
 * calls onUserLoggedIn or onUserLoggedOut to flip between the groups. Taps go through onClick to
 * the client and are logged with the host activity's event tracker. Results for request code 7474
 * are handed back to the client, and onDestroy tells the client this fragment has closed.
 */
package com.quavaren.registration;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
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

public class GigyaLoyaltyFragment extends Fragment implements View.OnClickListener {

    /**
     * Injected by the host and may be null, for example when the system recreates the fragment, so
     * each use of it checks for null first.
     */
    private GigyaClient _gigyaClient;
    private TextView _email;
    private EventTrackerInterface _eventTracker;

    /**
     * Sized 4 when the legal button is shown and 3 otherwise, so showLoggedIn only toggles views
     * that exist.
     */
    private View[] _loggedInViews;
    private View[] _loggedOutViews = new View[4];

    public void setGigyaClient(GigyaClient gigyaClient){
        _gigyaClient = gigyaClient;
    }

    /**
     * Call this only after onCreateView has run, because _email and both view arrays are assigned
     * there.
     */
    public void onUserLoggedIn(String email){
        _email.setText(email);
        showLoggedIn(true);
    }

    public void onUserLoggedOut(){
        showLoggedIn(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement EventTrackerInterface, or this cast throws
        // ClassCastException.
        _eventTracker = (EventTrackerInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gigya_loyalty, container, false);
        // consume touches so they don't reach views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP triggers performClick, so one tap gives one click, and returning
                // true for every event keeps the whole gesture in this view.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        final String displayEmail;
        final Registration feature;
        final Button legalButton;
        if (_gigyaClient != null) {
            displayEmail = _gigyaClient.getDisplayEmail();
            feature = _gigyaClient.getFeature();

            final String legalButtonText = feature.getLegalButtonText();
            final String legalButtonLink = feature.getLegalButtonLink();
            // The legal button is shown only when both its text and its link are non-empty; the
            // link is stored as the tag so that onClick can read it back.
            if (!TextUtils.isEmpty(legalButtonText) && !TextUtils.isEmpty(legalButtonLink)) {
                legalButton = (Button) view.findViewById(R.id.gigyaLoyaltyLegalButton);
                legalButton.setText(legalButtonText);
                legalButton.setTag(legalButtonLink);
            } else {
                legalButton = null;
                view.findViewById(R.id.gigyaLoyaltyLegalButton).setVisibility(View.GONE);
            }
        } else {
            displayEmail = null;
            feature = null;
            legalButton = null;
            view.findViewById(R.id.gigyaLoyaltyLegalButton).setVisibility(View.GONE);
        }

        final TextView title = (TextView) view.findViewById(R.id.gigyaLoyaltyTitle);
        final TextView loggedInLabel = (TextView) view.findViewById(R.id.gigyaLoyaltyLoggedInAs);
        _email = (EditText) view.findViewById(R.id.gigyaLoyaltyEmail);

        // A null or empty email leaves the layout's own text in place.
        if (!TextUtils.isEmpty(displayEmail)) {
            _email.setText(displayEmail);
        }

        // With a legal button the array is [label, email, logout, legal]; without one the fourth
        // slot is left out rather than left null, because showLoggedIn calls setVisibility on
        // every entry.
        if (legalButton != null) {
            _loggedInViews = new View[4];
        } else {
            _loggedInViews = new View[3];
        }
        _loggedInViews[0] = loggedInLabel;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = view.findViewById(R.id.gigyaLoyaltyLogOutButton);
        if (legalButton != null) {
            _loggedInViews[3] = legalButton;
        }

        _loggedOutViews[0] = view.findViewById(R.id.gigyaLoyaltyLoginEmailButton);
        _loggedOutViews[1] = view.findViewById(R.id.gigyaLoyaltyLoginFacebookButton);
        _loggedOutViews[2] = view.findViewById(R.id.gigyaLoyaltyLoginTwitterButton);
        _loggedOutViews[3] = view.findViewById(R.id.gigyaLoyaltyLoginGoogleButton);

        final FeatureColors colors;
        if (feature != null) {
            colors = feature.getColors();
        } else {
            colors = null;
        }

        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }

        // The TextView overload only recolors text, while the Button overload also attaches this
        // fragment as the click listener even when colors is null, so every button must pass
        // through it or its taps are ignored.
        applyColors(colors, title, loggedInLabel, _email);
        if (legalButton != null) {
            applyColors(colors, this, legalButton, (Button) _loggedInViews[2],
                (Button) _loggedOutViews[0],(Button) _loggedOutViews[1],
                (Button) _loggedOutViews[2], (Button) _loggedOutViews[3]);
        } else {
            applyColors(colors, this, (Button) _loggedInViews[2],
                (Button) _loggedOutViews[0],(Button) _loggedOutViews[1],
                (Button) _loggedOutViews[2], (Button) _loggedOutViews[3]);
        }

        // Without a client the panel starts in the logged-out state.
        showLoggedIn(_gigyaClient != null && _gigyaClient.isLoggedIn());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_gigyaClient != null) {
            // Tells the client that this fragment has closed.
            _gigyaClient.onLoyaltyFragmentClosed(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored here.
        if (requestCode == 7474 && _gigyaClient != null) {
            _gigyaClient.onSocialLoginResult(resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a client (e.g. restored by the system) there is no one to hand the tap to.
        if (_gigyaClient == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.gigyaLoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _gigyaClient.showEmailLogin();

        } else if (id == R.id.gigyaLoyaltyLoginFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            // The three social buttons differ only in the integer they pass to startSocialLogin.
            _gigyaClient.startSocialLogin(1);

        } else if (id == R.id.gigyaLoyaltyLoginTwitterButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
            _gigyaClient.startSocialLogin(2);

        } else if (id == R.id.gigyaLoyaltyLoginGoogleButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
            _gigyaClient.startSocialLogin(3);

        } else if (id == R.id.gigyaLoyaltyLogOutButton) {
            _gigyaClient.logout();

        } else if (id == R.id.gigyaLoyaltyLegalButton) {
            // The tag is set only when a link was configured, and the instanceof check also
            // rejects a null tag.
            if (v.getTag() instanceof String) {
                final String url = (String) v.getTag();
                _gigyaClient.showWebsite(url);
            }
        }
    }

    private void showLoggedIn(boolean isLoggedIn) {
        if (isLoggedIn) {
            for (View child : _loggedInViews) {
                child.setVisibility(View.VISIBLE);
            }
            for (View child : _loggedOutViews) {
                child.setVisibility(View.GONE);
            }
        } else {
            for (View child : _loggedInViews) {
                child.setVisibility(View.GONE);
            }
            for (View child : _loggedOutViews) {
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void applyColors(FeatureColors colors, TextView... views) {
        if (colors != null) {
            final int foreground = colors.getForeground();
            // The hint color is derived from the foreground color, so hints follow the feature's
            // text color.
            final int hint = FeatureColors.createHintColor(foreground);
            for (TextView view : views) {
                view.setTextColor(foreground);
                view.setHintTextColor(hint);
            }
        }
    }

    private static void applyColors(FeatureColors colors, View.OnClickListener onClickListener,
                                    Button... views) {
        // With no colors the buttons keep their default look and only get the listener.
        if (colors == null) {
            for (Button button : views) {
                button.setOnClickListener(onClickListener);
            }

        } else {
            final ColorStateList textColors = colors.getButtonText();
            for (Button button : views) {
                button.setTextColor(textColors);
                setBackground(button, colors.getButtonBackgroundDrawable());
                button.setOnClickListener(onClickListener);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices need the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
}
