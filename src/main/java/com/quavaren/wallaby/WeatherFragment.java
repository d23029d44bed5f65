/*
 * Shows a weather panel: the date, a temperature, an icon and a city for the device's current
 * location, or a turn-on button when weather is off or cannot run. A Handler runnable calls
 * updateLocation, which checks the stored enabled flag, the location setting and Play services,
 * then connects a GoogleApiClient and asks for a single fused location fix. onLocationChanged
 * builds the endpoint URL and queues a Volley JSON request on the host activity's queue. The
 * response or error reaches updateDisplay, which draws the result and reschedules the runnable
 * fifteen minutes out. onResume and onPause start and stop this cycle, while onStart and onStop
 * manage the setting receiver and the location client.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.volley.VolleyProvider;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own Volley listener, connection callback and location listener, so it passes
 * itself as "this" to the request, the client builder and the fused location API.
 */
public class WeatherFragment extends Fragment
        implements Response.ErrorListener, Response.Listener<JSONObject>, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = WeatherFragment.class.getSimpleName();

    /**
     * Read once when the class loads, so a later change of the device locale does not reach the
     * date, URL or temperature formatting.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Full weekday name, stand-alone month name and day of month; updateLocation upper-cases the
     * result before showing it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, LLLL d",
            DEFAULT_LOCALE);

    /**
     * Argument key for the text color that onCreateView applies to the text views and the divider.
     */
    private static final String ARG_TEXT_COLOR = "com.quavaren.wallaby.TEXT_COLOR";

    /**
     * Request code for both Play services resolution paths; onActivityResult reacts only to this
     * code.
     */
    private static final int PLAY_SERVICES_REQUEST = 20149;
    /**
     * Both reads of this key default to true, so weather counts as enabled until something stores
     * false.
     */
    private static final String KEY_WEATHER_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";

    /**
     * These view fields are set by inject in onCreateView and nulled by reset in onDestroyView, so
     * they are only usable while the view exists.
     */
    View _content;

    TextView _turnOnButton;

    TextView _status;

    TextView _temperature;

    View _progress;

    NetworkImageView _image;

    TextView _date;

    ImageView _divider;

    private SharedPreferences _sharedPreferences;

    private VolleyProvider _volleyProvider;

    private String _endpointFormat;
    private String _apiKey;
    private String _imageLinkFormat;
    private String _temperatureFormat;

    private GoogleApiClient _googleApiClient;

    /**
     * Caches a successful check so later calls skip checkPlayServices; while false, every enable
     * or update path runs the check again.
     */
    private boolean _isPlayServicesAvailable = false;
    /**
     * Last status from checkPlayServices, which showPlayServicesResolution passes to the error
     * dialog.
     */
    private int _playServicesResultCode = 0;
    /**
     * Blocks a second resolution while one is showing; it is saved and restored so it survives
     * re-creation.
     */
    private boolean _isResolvingError = false;

    /**
     * Time in milliseconds of the last updateDisplay call; starting at 0 makes the first onOpened
     * wait only the 100 ms minimum.
     */
    private long _lastLocationUpdate = 0;
    /**
     * Last successfully parsed weather, shown again after a failed or unparsable response; null
     * until the first success.
     */
    private Weather _lastResponse;

    /**
     * The in-flight request, kept so onClosed can cancel it and requestWeather can replace it.
     */
    private JsonObjectRequest _request;

    private final Handler _handler = new Handler();
    private final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateLocation();
        }
    };

    /**
     * Keeping the color in the arguments Bundle lets it survive when the framework re-creates the
     * fragment.
     */
    public static WeatherFragment newInstance(int textColor) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle(1);
        args.putInt(ARG_TEXT_COLOR, textColor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null value means the broadcast carried no weather setting and is ignored; true runs the
     * full enable path with its prompts, while false only hides the panel.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean isEnabled = AppSettings.getBooleanBroadcastValueForSetting(
                    AppSettings.SettingType.WEATHER, intent);
            if (isEnabled != null) {
                if (isEnabled.booleanValue()) {
                    enableWeather();
                } else {
                    showWeather(false);
                }
            }
        }
    };

    /**
     * Reads the same key as the fragment, but from whatever preferences the caller passes in.
     */
    public static boolean isWeatherEnabled(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean(KEY_WEATHER_ENABLED, true);
    }

    public static void setWeatherEnabled(SharedPreferences mainSharedPreferences,
            boolean isEnabled) {
        mainSharedPreferences.edit().putBoolean(KEY_WEATHER_ENABLED, isEnabled).apply();
    }

    /**
     * The host must implement VolleyProvider; the cast failure is rethrown with a message naming
     * the required interface. The strings are loaded here because getString needs an attached
     * context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _volleyProvider = (VolleyProvider) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement "
                    + VolleyProvider.class.getSimpleName());
        }

        _endpointFormat = getString(R.string.weather_api_endpoint_format);
        _apiKey = getString(R.string.settings_weather_api_key);
        _imageLinkFormat = getString(R.string.weather_image_link_format);
        _temperatureFormat = getString(R.string.weather_temperature_format);

        _sharedPreferences = activity.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        // Restoring this flag keeps a resolution started before re-creation from being started
        // again.
        if (savedInstanceState != null) {
            _isResolvingError = savedInstanceState.getBoolean("com.quavaren.wallaby.IS_RESOLVING_ERROR");
        }

        View view = inflater.inflate(R.layout.fragment_weather, container, false);
        // Returning true for every event keeps touches from reaching views underneath; calling
        // performClick on ACTION_UP keeps the view's click behaviour and accessibility events.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true; // consume events
            }
        });
        // Must run before the coloring below, since the view fields are null until inject sets
        // them.
        inject(this, view);

        // Expects creation through newInstance, which is what puts the color into the arguments.
        int textColor = getArguments().getInt(ARG_TEXT_COLOR);
        _turnOnButton.setTextColor(textColor);
        _date.setTextColor(textColor);
        _temperature.setTextColor(textColor);
        _status.setTextColor(textColor);
        _divider.setImageDrawable(FeatureColors.createDividerDrawable(getResources(), textColor,
                FeatureColors.ImagePosition.NONE));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so setting changes are handled only while the
        // fragment is started.
        AppSettings.registerSettingChangeReceiverForSetting(getActivity(),
                AppSettings.SettingType.WEATHER, _settingChangedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen restarts what onPause cancelled.
        onOpened();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        onClosed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.quavaren.wallaby.IS_RESOLVING_ERROR", _isResolvingError);
    }

    /**
     * Disconnecting here nulls the client, so the next updateLocation builds and connects a new
     * one.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_settingChangedReceiver);
        disconnectLocationClient();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLAY_SERVICES_REQUEST) {
            _isResolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                updateLocation();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!_isResolvingError) {
            _googleApiClient = null;
            if (connectionResult.hasResolution()) {
                try {
                    _isResolvingError = true;
                    connectionResult.startResolutionForResult(getActivity(), PLAY_SERVICES_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent.
                    Log.e(TAG, "Unable to start play services connection resultion: "
                            + e.getMessage(), e);
                }
            } else {
                AlertDialogFragment
                        .newInstance(R.string.weather_unable_to_get_location, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        continueLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The client reconnects on its own and onConnected then asks for the location again, so
        // it is kept; onStop disconnects it.
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() + ", Age: "
                + (System.currentTimeMillis() - location.getTime()));
        // Removing this listener right away means a further fix cannot start a second weather
        // request.
        LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
        requestWeather(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading weather data: " + error.getMessage(), error);
        updateDisplay(_lastResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A parse failure is handled like a network error, falling back to the previous
            // weather.
            updateDisplay(new Weather(response));
        } catch (JSONException exception) {
            Log.e(TAG, "JSONException parsing weather data: " + exception.getMessage(), exception);
            updateDisplay(_lastResponse);
        }
    }

    /**
     * Stores the flag, broadcasts the change for other receivers and then runs the enable path
     * directly.
     */
    public void onTurnOnClick() {
        _sharedPreferences.edit().putBoolean(KEY_WEATHER_ENABLED, true).apply();
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.WEATHER, true);
        enableWeather();
    }

    /**
     * Example: last update 10 minutes ago gives 15 - 10 = 5 minutes; one 20 minutes ago, or never
     * (time 0), gives a negative delay that Math.max raises to 100 ms.
     */
    public void onOpened() {
        // calculate time until update is needed
        long delay = DateUtils.MINUTE_IN_MILLIS * 15
                - (System.currentTimeMillis() - _lastLocationUpdate);
        _handler.postDelayed(_updateRunnable, Math.max(100, delay));
    }

    /**
     * A cancelled Volley request delivers no response, so nothing redraws while the screen is
     * closed.
     */
    public void onClosed() {
        _handler.removeCallbacks(_updateRunnable);
        if (_request != null) {
            _request.cancel();
        }
    }

    /**
     * Checks run in order, location setting first and then Play services, each showing its own
     * prompt and stopping there; only when both pass does an update start.
     */
    private void enableWeather() {
        if (!isLocationEnabled()) {
            showLocationSettings();
        } else if (!_isPlayServicesAvailable && !checkPlayServices()) {
            showPlayServicesResolution();
        } else {
            updateLocation();
        }
    }

    /**
     * Returns true when an update was started and false when the panel was hidden because weather
     * is off, location is off or Play services are missing.
     */
    private boolean updateLocation() {
        boolean result = true;
        if (_sharedPreferences.getBoolean(KEY_WEATHER_ENABLED, true) && isLocationEnabled()
                && (_isPlayServicesAvailable || checkPlayServices())) {
            _date.setText(DATE_FORMAT.format(new Date()).toUpperCase(DEFAULT_LOCALE));
            _progress.setVisibility(View.VISIBLE);
            _status.setText(R.string.weather_getting_location);
            showWeather(true);

            // Reuse a connected client. Otherwise connect a new one, and onConnected continues the
            // update. A client still connecting is disconnected first, so only the new one calls
            // onConnected.
            if (_googleApiClient != null && _googleApiClient.isConnected()) {
                continueLocationUpdate();
            } else {
                disconnectLocationClient();
                _googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                _googleApiClient.connect();
            }
        } else {
            showWeather(false);
            result = false;
        }
        return result;
    }

    /**
     * The client must be connected. Any earlier registration is removed first so repeated calls do
     * not stack; one update at a 500 ms interval gets a quick single fix at balanced power.
     */
    private void continueLocationUpdate() {
        LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(500);
        locationRequest.setFastestInterval(500);
        locationRequest.setNumUpdates(1);
        LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, locationRequest,
                this);
    }

    /**
     * Nulling the reference makes updateLocation's reuse check fail, so the next update builds a
     * new client.
     */
    private void disconnectLocationClient() {
        if (_googleApiClient != null) {
            _googleApiClient.disconnect();
            _googleApiClient = null;
        }
    }

    /**
     * Hiding the panel also removes the location listener so a pending fix does not start a
     * request for a hidden panel.
     */
    private void showWeather(boolean showWeather) {
        if (showWeather) {
            _turnOnButton.setVisibility(View.GONE);
            _content.setVisibility(View.VISIBLE);
        } else {
            _turnOnButton.setVisibility(View.VISIBLE);
            _content.setVisibility(View.GONE);
            // The client is null when never built or after a failed connection. Updates can only
            // be removed through a connected client.
            if (_googleApiClient != null && _googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
            }
        }
    }

    private void requestWeather(double lat, double lon) {
        // The format takes latitude, longitude and API key in that order, filled with the default
        // locale.
        String link = String.format(DEFAULT_LOCALE, _endpointFormat, lat, lon, _apiKey);

        // Cancelling the older request means only the newest location's response is delivered.
        if (_request != null) {
            _request.cancel();
        }

        _request = new JsonObjectRequest(link, null, this, this);
        _volleyProvider.getRequestQueue().add(_request);
    }

    /**
     * The timestamp and the 15-minute reschedule happen even for a null result, so a failure is
     * retried on the normal cycle. Removing first keeps only one runnable pending.
     */
    private void updateDisplay(Weather weather) {
        _lastLocationUpdate = System.currentTimeMillis();
        _handler.removeCallbacks(_updateRunnable);
        _handler.postDelayed(_updateRunnable, DateUtils.MINUTE_IN_MILLIS * 15);

        // With null input every view keeps what it already shows.
        if (weather != null) {
            _lastResponse = weather;
            _image.setImageUrl(String.format(DEFAULT_LOCALE, _imageLinkFormat, weather.icon),
                    _volleyProvider.getImageLoader());
            _image.setContentDescription(weather.description);
            _temperature.setText(String.format(DEFAULT_LOCALE, _temperatureFormat,
                    weather.temperature));
            _status.setText(weather.city.toUpperCase(DEFAULT_LOCALE));
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the status code even when it is SUCCESS, so the cached flag and the code always match
     * the latest check.
     */
    private boolean checkPlayServices() {
        boolean result = true;

        _playServicesResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (_playServicesResultCode == ConnectionResult.SUCCESS) {
            _isPlayServicesAvailable = true;
        } else {
            _isPlayServicesAvailable = false;
            result = false;
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isLocationEnabled() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                final int locationMode = Settings.Secure.getInt(getActivity().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // fall back to the allowed providers list
            }
        }
        String locationProviders = Settings.Secure.getString(
                getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        result = !TextUtils.isEmpty(locationProviders);
        return result;
    }

    /**
     * The positive button opens system location settings only if an activity can handle the
     * intent. On return, onResume calls onOpened, which schedules updateLocation to check the
     * setting again.
     */
    private void showLocationSettings() {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                R.string.weather_location_settings, true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                if (settingsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(settingsIntent);
                }
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {
                // no-op
            }
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    /**
     * Uses the code saved by the last checkPlayServices call, so that check must have run first.
     */
    private void showPlayServicesResolution() {
        GooglePlayServicesUtil.showErrorDialogFragment(_playServicesResultCode, getActivity(),
                PLAY_SERVICES_REQUEST);
    }

    /**
     * Each findRequiredView call uses its description string in the error raised when the layout
     * lacks that view. The turn-on button gets a listener that calls onTurnOnClick.
     */
    public static void inject(final WeatherFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._content = finder.findRequiredView(source, R.id.weatherContent, "field '_content'");
        View turnOnButton = finder.findRequiredView(source, R.id.weatherTurnOnButton,
                "field '_turnOnButton' and method 'onTurnOnClick'");
        target._turnOnButton = (TextView) turnOnButton;
        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target.onTurnOnClick();
            }
        });
        target._status = (TextView) finder.findRequiredView(source, R.id.weatherStatus,
                "field '_status'");
        target._temperature = (TextView) finder.findRequiredView(source, R.id.weatherTemperature,
                "field '_temperature'");
        target._progress = finder.findRequiredView(source, R.id.weatherProgress,
                "field '_progress'");
        target._image = (NetworkImageView) finder.findRequiredView(source, R.id.weatherImage,
                "field '_image'");
        target._date = (TextView) finder.findRequiredView(source, R.id.weatherDate,
                "field '_date'");
        target._divider = (ImageView) finder.findRequiredView(source, R.id.weatherDivider,
                "field '_divider'");
    }

    /**
     * Drops every view reference so the destroyed view tree is not held; view code may run again
     * only after the next inject.
     */
    public static void reset(WeatherFragment target) {
        target._content = null;
        target._turnOnButton = null;
        target._status = null;
        target._temperature = null;
        target._progress = null;
        target._image = null;
        target._date = null;
        target._divider = null;
    }
}
