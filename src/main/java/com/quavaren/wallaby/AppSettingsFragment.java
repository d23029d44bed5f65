/*
 * Shows the app's settings screen as a fragment with a list, where each row is a setting type
 * supplied by the AppSettings feature. Each row is drawn either as an on/off switch or as a value
 * with an arrow that opens a dialog or a web page. onAttach reads the feature, the preferences and
 * the playback-quality labels, and it may start the Nielsen SDK. onActivityCreated fills the
 * adapter and builds _settingValues from stored preferences, and getView draws the rows from that
 * map. Switch changes and list-dialog choices write the preferences, update the map and broadcast
 * the change, while a receiver active between onStart and onStop applies changes broadcast
 * elsewhere, using _lastBroadcastType to skip the echo of its own broadcast.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as the row-click, switch-change and list-dialog listener for its own list, so every setting
 * edit on this screen passes through this fragment.
 */
public class AppSettingsFragment extends Fragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
        ListDialogFragment.ListDialogFragmentListener {

    /**
     * Request codes given to startActivityForResult so onActivityResult can tell which web page
     * returned; only the Nielsen code carries a result that is acted on.
     */
    private static final int REQUEST_CODE_QUANTCAST_PRIVACY = 7374;
    private static final int REQUEST_CODE_NIELSEN_OPT_OUT = 7373;

    /**
     * Argument key for the parcelled AppSettings feature; newInstance writes it and onAttach reads
     * it back.
     */
    private static final String BUNDLE_KEY_FEATURE = "com.quavaren.wallaby.FEATURE";
    /**
     * Extra name handed to WebLinkFragment.createArguments for the opt-out page and looked up
     * again in the returned Intent by onActivityResult.
     */
    private static final String EXTRA_NIELSEN_OPT_OUT_RESULT = "com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT";

    /**
     * Bound by inject in onCreateView and set to null by reset in onDestroyView, so these fields
     * are only valid while the view exists.
     */
    TextView _email;
    TextView _title;
    View _logo;
    TextView _version;
    TextView _createdBy;
    ListView _listView;

    private SharedPreferences _sharedPreferences;
    private FeatureSupportInterface _featureSupport;
    private AppSettings _feature;
    private SettingsAdapter _adapter;
    private AppSdk _nielsen;

    /**
     * Current display state per setting. For on/off rows a key holding "on" means checked and a
     * missing key means unchecked; for other rows the value is the text shown at the right of the
     * row.
     */
    private HashMap<AppSettings.SettingType, String> _settingValues;
    /**
     * Maps each stream quality to its short label for the row value. _playbackQualityOptions holds
     * the long labels in the order 0 DEFAULT, 1 HIGH, 2 LOW, which onListItemSelected relies on.
     */
    private HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
    private String[] _playbackQualityOptions;

    /**
     * Type of the last change this fragment broadcast itself; the receiver compares against it to
     * ignore that one echo and then clears it.
     */
    private AppSettings.SettingType _lastBroadcastType;

    /**
     * Use this factory rather than the constructor: onAttach reads the feature from the arguments
     * and fails without them.
     */
    public static AppSettingsFragment newInstance(AppSettings feature) {
        AppSettingsFragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(BUNDLE_KEY_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement FeatureSupportInterface; otherwise a ClassCastException naming
        // the activity is thrown at attach time rather than failing later.
        try {
            _featureSupport = (FeatureSupportInterface)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement " + FeatureSupportInterface.class.getSimpleName());
        }
        _feature = getArguments().getParcelable(BUNDLE_KEY_FEATURE);
        // The same SharedPreferences instance is passed to every static getter and setter below,
        // so all of these settings live in the private file named "settings".
        _sharedPreferences = activity.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);

        // Create the default stream value map and array.
        _playbackQualityValues = new HashMap<AudioPlayer.StreamQuality, String>(3);
        _playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT, getString(R.string.playback_quality_default_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low_short));

        // Create the options array to show in the list dialog.
        _playbackQualityOptions = new String[3];
        _playbackQualityOptions[0] = getString(R.string.playback_quality_default_long);
        _playbackQualityOptions[1] = getString(R.string.playback_quality_high_long);
        _playbackQualityOptions[2] = getString(R.string.playback_quality_low_long);

        // The Nielsen SDK is only set up when the host offers a Nielsen API; otherwise _nielsen
        // stays null and tapping the opt-out row does nothing.
        Nielsen nielsenSettings = (Nielsen)_featureSupport.getApiOfType(Api.ApiType.NIELSEN);
        if (nielsenSettings != null) {
            try {
                // In production no event notifier is passed to the SDK; in other builds its events
                // are logged through an IAppNotifier.
                boolean production = getResources().getBoolean(R.bool.settings_is_production);
                // The version name from the package info goes into the SDK's app-info string
                // together with the app name.
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                String nielsenAppInfo = nielsenSettings.getAppInfo(getString(R.string.app_name), info.versionName,
                        production);
                Log.d("nielsen sdk appinfo", nielsenAppInfo);
                _nielsen = AppSdk.getInstance(activity, nielsenAppInfo,
                        production ? null : new IAppNotifier() {
                            @Override
                            public void onAppSdkEvent(long l, int i, String s) {
                                Log.d("nielsen sdk event", s + " (" + i + ")");
                            }
                        });

            } catch (PackageManager.NameNotFoundException ignored) {
                // If the package lookup fails, the SDK is left without an instance and the error
                // is only logged.
                Log.e(AppSettingsFragment.class.getSimpleName(), "An odd thing indeed, when our own package name cannot be found.", ignored);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since a Fragment returns its root view and
        // the framework attaches it.
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);

        // KLUDGE: Don't allow view to bubble events down to listview
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the root view and turns a finished touch into a click,
                // so taps on empty areas don't reach views underneath.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // Binds the child views and their click handlers; this must run before _title, _version,
        // _createdBy or _listView are used below.
        inject(this, view);

        // Colours come from the feature: the background for the root view, and the foreground for
        // text, credits and dividers.
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        int foregroundColor = colors.getForeground();

        if (_feature.showTitle()) {
            _title.setTextColor(foregroundColor);
            _title.setText(_feature.getName());
        } else {
            _title.setVisibility(View.GONE);
        }

        String version = getVersionString();
        // The version row is hidden when the feature turns it off, or when getVersionString
        // returns null after a failed package lookup.
        if (_feature.hasVersion() && !TextUtils.isEmpty(version)) {
            _version.setTextColor(foregroundColor);
            _version.setText(version);
        } else {
            _version.setVisibility(View.GONE);
        }

        // The logo, the created-by text and the email address form the credits, so they are shown
        // or hidden as a group.
        if (_feature.hasCredits()) {
            _createdBy.setTextColor(foregroundColor);
            _email.setTextColor(foregroundColor);
        } else {
            _createdBy.setVisibility(View.GONE);
            _email.setVisibility(View.GONE);
            _logo.setVisibility(View.GONE);
        }

        _listView.setOnItemClickListener(this);
        Resources resources = getResources();
        // The divider drawable is tinted with the foreground colour; its height comes from a
        // dimension resource, so it is set separately.
        Drawable divider = FeatureColors.createDividerDrawable(resources, foregroundColor, FeatureColors.ImagePosition.RIGHT);
        _listView.setDivider(divider);
        _listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Data is set and initializeValues runs before setAdapter, because initializeValues walks
        // the adapter's items and getView reads _settingValues, which must exist when the list
        // first draws.
        _adapter = new SettingsAdapter();
        //noinspection unchecked
        _adapter.setData(_feature.getSettingsList(_featureSupport));
        initializeValues();
        _listView.setAdapter(_adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers _settingChangedReceiver with null as the setting argument; onStop removes it
        // through LocalBroadcastManager, so outside updates only reach this screen between onStart
        // and onStop.
        AppSettings.registerSettingChangeReceiverForSetting(getActivity(), null, _settingChangedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view references so the fragment no longer holds the old view hierarchy after
        // it is destroyed.
        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the Nielsen opt-out page that carries the result extra is
        // handled; other request codes, including the Quantcast one, fall through.
        if (requestCode == REQUEST_CODE_NIELSEN_OPT_OUT && resultCode == Activity.RESULT_OK &&
                data != null && data.hasExtra(EXTRA_NIELSEN_OPT_OUT_RESULT)) {
            if (_nielsen != null) {
                Log.d("nielsen sdk opt out", data.getStringExtra(EXTRA_NIELSEN_OPT_OUT_RESULT));
                String url = data.getStringExtra(EXTRA_NIELSEN_OPT_OUT_RESULT);
                // The returned string is only passed to userOptOut when it starts with the
                // "nielsenappsdk" prefix; null or other values are ignored.
                if (url != null && url.startsWith("nielsenappsdk")) {
                    _nielsen.userOptOut(url);
                }
            } else {
                // A result can arrive while no SDK instance exists; in that case it is logged and
                // dropped.
                Log.w("nielsen sdk opt out", "Opt out result with no valid sdk.");
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only switches tagged by getView with a SettingType are handled; each toggle's tag names
        // the setting of the row it currently shows.
        if (buttonView.getTag() instanceof AppSettings.SettingType) {
            //noinspection ConstantConditions
            AppSettings.SettingType setting = (AppSettings.SettingType)buttonView.getTag();
            // The map is updated alongside the preference so a later redraw shows the new state; a
            // present key means on.
            if (isChecked) {
                _settingValues.put(setting, "on");
            } else {
                _settingValues.remove(setting);
            }

            // Each on/off type is persisted by its own helper, while PUSH_NOTIFICATIONS goes
            // through the host rather than the preferences file.
            switch (setting) {
                case AUTOPLAY_AUDIO:
                    AudioRssFeed.setAudioAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;
                case AUTOPLAY_VIDEO:
                    VideoRssFeed.setVideoAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;
                case AUTOSTART:
                    AudioPlayer.setAutostartAllowed(_sharedPreferences, isChecked);
                    break;
                case GOOGLE_PRIVACY:
                    GoogleAnalytics.setGoogleAnalyticsEnabled(getActivity(), _sharedPreferences, isChecked);
                    break;
                case PUSH_NOTIFICATIONS:
                    _featureSupport.setPushMessagingEnabled(isChecked);
                    break;
                case REMEMBER_LAST_STREAM:
                    AudioPlayer.setRememberLastStreamEnabled(_sharedPreferences, isChecked);
                    break;
                case WEATHER:
                    WeatherFragment.setWeatherEnabled(_sharedPreferences, isChecked);
                    break;
                // Not handled here.
                default:
                    break;
            }

            // Recorded before broadcasting so the receiver recognises the echo of this change and
            // does not apply it a second time.
            _lastBroadcastType = setting;
            AppSettings.broadcastSettingChange(getActivity(), setting, isChecked);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the three non-toggle types react to a row tap; on/off rows are changed through
        // their switch instead.
        switch (_adapter.getItem(position)) {
            case QUANTCAST_PRIVACY:
                showQuantcastPrivacy();
                break;
            case NIELSEN_OPT_OUT:
                showNielsenOptOut();
                break;
            case PLAYBACK_QUALITY:
                showPlaybackQualityOptions();
                break;
            default:
                break;
        }
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialogFragment, int index) {
        AudioPlayer.StreamQuality quality;
        // Index order follows _playbackQualityOptions: 0 DEFAULT, 1 HIGH, 2 LOW, and any other
        // index also maps to DEFAULT. For example, choosing index 2 stores LOW and shows its short
        // label.
        switch (index) {
            case 1:
                quality = AudioPlayer.StreamQuality.HIGH;
                break;
            case 2:
                quality = AudioPlayer.StreamQuality.LOW;
                break;
            default:
                quality = AudioPlayer.StreamQuality.DEFAULT;
                break;
        }

        AudioPlayer.setStreamQuality(_sharedPreferences, quality);
        _settingValues.put(AppSettings.SettingType.PLAYBACK_QUALITY,
                _playbackQualityValues.get(quality));
        // Redraws the row with the new short label; the switch case needs no redraw because the
        // switch already shows its new state.
        _adapter.notifyDataSetChanged();

        _lastBroadcastType = AppSettings.SettingType.PLAYBACK_QUALITY;
        // The quality is broadcast as its enum name, which the receiver turns back into a value
        // with StreamQuality.valueOf.
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.PLAYBACK_QUALITY, quality.name());
    }

    /**
     * Opens an email chooser addressed to the text shown in _email, with a subject built from the
     * app name and a body holding the app version, OS release, device model and build ID. If the
     * version can't be read, "x.x" is used in its place.
     */
    public void onCreditsClick() {
        //noinspection ConstantConditions
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _email.getText().toString()));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_app_settings_email_subject_format, getString(R.string.app_name)));
        String versionString = getVersionString();
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feature_app_settings_email_message_format,
                versionString != null ? versionString : "x.x",
                Build.VERSION.RELEASE, Build.MODEL, Build.ID));
        // createChooser makes the system show an app picker instead of going straight to a default
        // mail app.
        startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
    }

    private void initializeValues() {
        // Rebuilt from stored values each time the adapter is filled, with its capacity sized to
        // the number of rows.
        _settingValues = new HashMap<AppSettings.SettingType, String>(_adapter.getCount());

        // Only types present in the adapter get entries, so settings the feature doesn't list are
        // never read, and toggles that are off get no entry at all.
        for (int i=0; i < _adapter.getCount(); ++i) {
            AppSettings.SettingType setting = _adapter.getItem(i);
            //noinspection ConstantConditions
            switch (setting) {
                case AUTOPLAY_AUDIO:
                    if (AudioRssFeed.isAudioAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;
                case AUTOPLAY_VIDEO:
                    if (VideoRssFeed.isVideoAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;
                case AUTOSTART:
                    if (AudioPlayer.isAutostartAllowed(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;
                case GOOGLE_PRIVACY:
                    if (GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;
                case PUSH_NOTIFICATIONS:
                    if (_featureSupport.isPushMessagingEnabled()) {
                        _settingValues.put(setting, "on");
                    }
                    break;
                case REMEMBER_LAST_STREAM:
                    if (AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;
                case WEATHER:
                    if (WeatherFragment.isWeatherEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;
                case PLAYBACK_QUALITY:
                    // PLAYBACK_QUALITY always gets its short label; for example, a stored HIGH
                    // shows the high-quality short string.
                    _settingValues.put(setting, _playbackQualityValues.get(
                            AudioPlayer.getStreamQuality(_sharedPreferences)));
                    break;
                case QUANTCAST_PRIVACY:
                    // NOTE: No on/off toggle setting here. Display something instead.
                    _settingValues.put(setting, getString(R.string.feature_app_settings_quantcast_value));
                    break;
                case NIELSEN_OPT_OUT:
                    // NOTE: No on/off toggle setting here. Display something instead.
                    _settingValues.put(setting, getString(R.string.feature_app_settings_nielsen_value));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a formatted version line from the app name, version name, version code and library
     * version. It returns null if the package can't be found, which callers treat as no version.
     */
    private String getVersionString() {
        String version = null;

        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            version = getString(R.string.feature_app_settings_version_format,
                    getString(R.string.app_name), info.versionName, info.versionCode,
                    getString(R.string.wallaby_library_version));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    private void showNielsenOptOut() {
        if (_nielsen != null) {
            String optOutUrl = _nielsen.userOptOutURLString();
            if (!TextUtils.isEmpty(optOutUrl)) {
                FeatureColors c = _feature.getColors();
                // The arguments carry the opt-out URL, the feature colours, the string "nielsen"
                // and the extra name under which the page hands back its result.
                Bundle arguments = WebLinkFragment.createArguments(_nielsen.userOptOutURLString(),
                        c.getBackground(), c.getForeground(), "nielsen", EXTRA_NIELSEN_OPT_OUT_RESULT);
                // Web settings for the opt-out page: pinch zoom without on-screen zoom buttons,
                // and the page fitted to the screen with a wide viewport and a single-column
                // layout. attachToArguments adds them to the same bundle.
                new WebLinkFragment.WebSettingsBundleBuilder()
                        .builtInZoomControls(true)
                        .displayZoomControls(false)
                        .loadWithOverviewMode(true)
                        .useWideViewPort(true)
                        .layoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
                        .attachToArguments(arguments);
                // Start from the parent fragment when nested so the result is delivered there.
                Fragment parent = getParentFragment();
                if (parent != null) {
                    parent.startActivityForResult(FragmentContainerActivity.createIntent(getActivity(),
                            WebLinkFragment.class.getName(), arguments),
                            REQUEST_CODE_NIELSEN_OPT_OUT);
                } else {
                    startActivityForResult(FragmentContainerActivity.createIntent(getActivity(),
                                    WebLinkFragment.class.getName(), arguments),
                            REQUEST_CODE_NIELSEN_OPT_OUT);
                }
            } else {
                // With no opt-out URL, the SDK state and its last error are logged, and the user
                // sees an alert instead of an empty page.
                Log.d("nielsen sdk no url", (AppSdk.isValid() ? "valid " : "not valid") +
                        AppSdk.getLastError());
                AlertDialogFragment.newInstance(R.string.feature_app_settings_nielsen_not_available, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    /**
     * Opens the Quantcast privacy website in WebLinkFragment, hosted by FragmentContainerActivity
     * and using the feature colours; no result is read back for this request.
     */
    private void showQuantcastPrivacy() {
        FeatureColors colors = _feature.getColors();

        startActivityForResult(FragmentContainerActivity.createIntent(getActivity(),
                WebLinkFragment.class.getName(), WebLinkFragment.createArguments(
                        getString(R.string.feature_app_settings_quantcast_website),
                        colors.getBackground(), colors.getForeground())), REQUEST_CODE_QUANTCAST_PRIVACY);
    }

    /**
     * The list dialog is shown on the child fragment manager and reports the chosen index back
     * through onListItemSelected.
     */
    private void showPlaybackQualityOptions() {
        ListDialogFragment list = ListDialogFragment.newInstance(R.string.playback_quality_prompt,
                _playbackQualityOptions, true);
        list.setListDialogFragmentListener(this);
        list.show(getChildFragmentManager(), "list");
    }

    /**
     * Binds views by id on the inflated root; findRequiredView raises an error naming the field if
     * an id is missing. The email and created-by views both call onCreditsClick, and target is
     * final so the click listeners can reach it.
     */
    public static void inject(final AppSettingsFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View emailView = finder.findRequiredView(source, R.id.appSettingsEmail, "field '_email' and method 'onCreditsClick'");
        target._email = (TextView)emailView;
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onCreditsClick();
            }
        });
        target._title = (TextView)finder.findRequiredView(source, R.id.appSettingsTitle, "field '_title'");
        target._logo = finder.findRequiredView(source, R.id.appSettingsLogo, "field '_logo'");
        target._version = (TextView)finder.findRequiredView(source, R.id.appSettingsVersion, "field '_version'");
        View createdByView = finder.findRequiredView(source, R.id.appSettingsCreatedBy,
                "field '_createdBy' and method 'onCreditsClick'");
        target._createdBy = (TextView)createdByView;
        createdByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onCreditsClick();
            }
        });
        target._listView = (ListView)finder.findRequiredView(source, R.id.appSettingsList, "field '_listView'");
    }

    /**
     * Clears every view field that inject sets; call it once the view has been destroyed.
     */
    public static void reset(AppSettingsFragment target) {
        target._email = null;
        target._title = null;
        target._logo = null;
        target._version = null;
        target._createdBy = null;
        target._listView = null;
    }

    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a recognised setting type yields null and is ignored.
            AppSettings.SettingType setting = AppSettings.getSettingTypeFromBroadcast(intent);
            if (setting != null) {
                // A match means this is the echo of the fragment's own broadcast, whose change is
                // already applied. The marker is cleared in both branches, so only one echo is
                // ever skipped.
                if (setting == _lastBroadcastType) {
                    _lastBroadcastType = null;
                } else {
                    _lastBroadcastType = null;

                    String valueAsString;
                    Boolean valueAsBoolean;

                    switch (setting) {
                        case AUTOPLAY_AUDIO:
                        case AUTOPLAY_VIDEO:
                        case AUTOSTART:
                        case GOOGLE_PRIVACY:
                        case PUSH_NOTIFICATIONS:
                        case REMEMBER_LAST_STREAM:
                        case WEATHER:
                            valueAsBoolean = AppSettings.getBooleanValueFromBroadcast(intent);
                            // The null checks guard against a broadcast arriving before the map or
                            // adapter has been built; a missing boolean leaves the row unchanged.
                            if (_settingValues != null && valueAsBoolean != null) {
                                if (valueAsBoolean) {
                                    _settingValues.put(setting, "on");
                                } else {
                                    _settingValues.remove(setting);
                                }
                                if (_adapter != null) {
                                    _adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        case PLAYBACK_QUALITY:
                            valueAsString = AppSettings.getStringValueFromBroadcast(intent);
                            if (_settingValues != null && _playbackQualityValues != null && valueAsString != null) {
                                try {
                                    // The value is an enum name; for example, "LOW" becomes
                                    // StreamQuality.LOW and its short label. An unknown name
                                    // throws IllegalArgumentException, which is logged and leaves
                                    // the row as it was.
                                    AudioPlayer.StreamQuality quality = AudioPlayer.StreamQuality.valueOf(valueAsString);
                                    _settingValues.put(setting, _playbackQualityValues.get(quality));
                                    if (_adapter != null) {
                                        _adapter.notifyDataSetChanged();
                                    }
                                } catch (IllegalArgumentException ignored) {
                                    Log.e(AppSettingsFragment.class.getSimpleName(), "Bad Playback Quality Type: " + valueAsString, ignored);
                                }
                            }
                            break;
                        // Not handled here.
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Holds the views of one row; the Holder is stored as the row view's tag so that recycled
     * views skip the lookup and styling.
     */
    static class Holder {
        TextView   value;
        ImageView arrow;
        TextView description;
        TextView name;
        ColorableSwitch toggle;

        public static Holder get(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            // Returns the holder already tagged on a reused row, or builds and tags a new one, so
            // each row view is styled only once.
            return (view.getTag() instanceof Holder) ? (Holder)view.getTag() : new Holder(view, feature, onCheckedChangeListener);
        }

        private Holder(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            Holder.inject(this, view);
            FeatureColors c = feature.getColors();
            int foregroundColor = c.getForeground();
            name.setTextColor(foregroundColor);
            description.setTextColor(foregroundColor);
            value.setTextColor(c.getHighlight());
            // MULTIPLY tints the arrow image with the foreground colour.
            arrow.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            toggle.setThumbHighlightColor(c.getHighlight());
            toggle.setOnCheckedChangeListener(onCheckedChangeListener);
            // The switch is made unfocusable so the ListView still delivers item clicks for the
            // row; a focusable child would take them.
            toggle.setFocusable(false);
            toggle.setFocusableInTouchMode(false);
            view.setTag(this);
        }

        public static void inject(Holder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.value = (TextView)finder.findRequiredView(source, R.id.settingsItemValue, "field 'value'");
            target.arrow = (ImageView)finder.findRequiredView(source, R.id.settingsItemNextArrow, "field 'arrow'");
            target.description = (TextView)finder.findRequiredView(source, R.id.settingsItemDescription, "field 'description'");
            target.name = (TextView)finder.findRequiredView(source, R.id.settingsItemName, "field 'name'");
            // The switch is looked up by the toggle-layout id and cast to ColorableSwitch.
            target.toggle = (ColorableSwitch)finder.findRequiredView(source, R.id.settingsItemToggleLayout, "field 'toggle'");
        }
    }

    /**
     * Lists the setting types the feature provides, and getView draws each one from
     * _settingValues.
     */
    private class SettingsAdapter extends ArrayAdapter<AppSettings.SettingType> {

        private final LayoutInflater _inflater;

        public SettingsAdapter() {
            //noinspection ConstantConditions
            super(AppSettingsFragment.this.getActivity(), 0);
            _inflater = (LayoutInflater)AppSettingsFragment.this.getActivity().getSystemService(
                    Activity.LAYOUT_INFLATER_SERVICE);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<AppSettings.SettingType> data) {
            // The adapter is always cleared first, so a null list leaves it empty. addAll needs
            // API 11 or later, so older devices add the items one at a time.
            clear();
            if (data != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (AppSettings.SettingType setting : data) {
                        add(setting);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            if (view == null) {
                view = _inflater.inflate(R.layout.settings_list_item, container, false);
            }
            // This fragment is passed as the switch listener, so every toggle reports to
            // onCheckedChanged.
            Holder holder = Holder.get(view, _feature, AppSettingsFragment.this);

            AppSettings.SettingType setting = getItem(position);
            //noinspection ConstantConditions
            holder.name.setText(setting.getNameId());
            holder.description.setText(setting.getDescriptionId());

            // On/off types show only the switch, and other types show their value text and arrow.
            // Visibility is set in both branches because a recycled view may come from the other
            // kind of row.
            if (setting.isOnOff()) {
                holder.arrow.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.VISIBLE);
                // The tag is set before setChecked so that any change notification is attributed
                // to this row's setting, not the one the recycled view showed before.
                holder.toggle.setTag(setting);
                holder.toggle.setChecked(_settingValues.get(setting) != null);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.toggle.setVisibility(View.GONE);
                // For rows that are not toggles, the map value is the label shown, such as the
                // short quality name or the fixed Quantcast or Nielsen text.
                holder.value.setText(_settingValues.get(setting));
            }

            return view;
        }
    }
}
