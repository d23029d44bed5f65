/*
 * Hosts one fragment, named by class in the launching intent, under a toolbar, and gives it shared
 * services: a Volley queue and image loader, analytics, sharing, feature and API lookups from
 * AppConfig, push settings, Facebook session calls and a cast button. onCreate gets AppConfig from
 * saved state or from a bundle in the intent, then runs initializeApis, initializeCasting and
 * configureActionBar in that order. Lifecycle callbacks forward to the Facebook helper and
 * analytics, bind the media service from onResume to onStop, and count visible UI for the cast
 * manager. Activities started from hosted fragments get AppConfig attached to their intents.
 */
package com.quavaren.wallaby;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.libraries.cast.companionlibrary.cast.BaseCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.quavaren.media.MediaService;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.FacebookSessionStatusCallback;
import com.quavaren.wallaby.api.GoogleCast;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.cast.ColorableMediaRouteActionProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;
import com.quavaren.wallaby.volley.VolleyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity wrapper for a fragment.
 */
public class FragmentContainerActivity extends AppCompatActivity implements EventTrackerInterface, ShareProvider,
        FeatureSupportInterface, VolleyProvider {
    /**
     * Null when neither saved state nor the launching intent carried a config; lookups below then
     * return empty results, and setup falls back to SharedPreferences.
     */
    private AppConfig _appConfig;
    private Toolbar _toolbar;
    private AnalyticsUtil _analyticsUtil;
    private MenuItem _castMenuItem;
    private Facebook _facebook;
    private Twitter _twitter;
    private ShareUtil _shareUtil;
    private FacebookLifecycleHelper _facebookHelper;

    private SharedPreferences _sharedPreferences;
    /**
     * Color handed to the cast button's action provider; stays 0 unless configureActionBar finds
     * one in settings or preferences.
     */
    private int _castMenuColor = 0;
    /**
     * Set only by initializeApis when a GoogleCast API is found; while false the cast item stays
     * hidden whatever routes exist.
     */
    private boolean _isCastingEnabled = false;
    private QuavarenCastManager _castManager;
    /**
     * Shows the cast item only when casting is enabled and a route is present; onStart and
     * onCreateOptionsMenu also call this by hand so the item matches current availability.
     */
    private VideoCastConsumer _castConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            if (_castMenuItem != null) {
                _castMenuItem.setVisible(_isCastingEnabled && castPresent);
            }
        }
    };

    private MediaService _mediaService;
    /**
     * True from a successful bindService in onResume until onStop unbinds; it stops a pause and
     * resume without onStop from binding a second time.
     */
    private boolean _isMediaServiceBound;
    /**
     * _mediaService is non-null only while bound and connected. isStreaming() relies on it being
     * reset to null.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _mediaService = ((MediaService.LocalBinder)service).getService();
        }
    };

    private RequestQueue _requestQueue;
    private CacheImageLoader _imageLoader;

    /**
     * fragmentClassName must be the fully qualified name of a Fragment subclass with a public
     * no-argument constructor, since onCreate instantiates it by reflection. args may be null.
     * AppConfig is not added here; onCreate looks for it as a separate bundle extra.
     */
    public static Intent createIntent(Context context, String fragmentClassName, Bundle args) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", fragmentClassName);
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        // These preferences hold the fallback API list and toolbar color that are used when no
        // AppConfig is available.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Must run before configureActionBar, which passes _imageLoader into toolbar setup.
        initializeVolley();

        // On restore, AppConfig comes from onSaveInstanceState and the fragment manager recreates
        // the hosted fragment, so no fragment is added in this branch.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            // The media service is bound only in onResume, so _mediaService is still null and
            // isStreaming() is false here.
            _analyticsUtil = new AnalyticsUtil(this, _appConfig, isStreaming());
            _analyticsUtil.initialize(_sharedPreferences, false);
            initializeApis();
            initializeCasting();
            configureActionBar();
            if (_facebook != null) {
                _facebookHelper = new FacebookLifecycleHelper(this, null);
                _facebookHelper.onCreate(savedInstanceState);
                _facebookHelper.setApplicationId(_facebook.getApplicationId());
            }
        } else {
            Intent intent = getIntent();
            // AppConfig arrives wrapped in its own Bundle under the same key, the shape
            // startActivityFromFragment builds.
            Bundle extras = intent.getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
            if (extras != null) {
                // The nested bundle needs the app's class loader before AppConfig can be
                // unparcelled from it.
                extras.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = extras.getParcelable("com.quavaren.wallaby.APP_CONFIG");
                // Without the bundle, _analyticsUtil stays null and initializeApis and
                // configureActionBar fall back to SharedPreferences.
                _analyticsUtil = new AnalyticsUtil(this, _appConfig, isStreaming());
                _analyticsUtil.initialize(_sharedPreferences, false);
            }
            initializeApis();
            initializeCasting();
            configureActionBar();
            if (_facebook != null) {
                _facebookHelper = new FacebookLifecycleHelper(this, null);
                _facebookHelper.onCreate(null);
                _facebookHelper.setApplicationId(_facebook.getApplicationId());
            }

            // A missing class name fails at once instead of showing an empty container.
            if (!intent.hasExtra("com.quavaren.wallaby.fragmentClass")) {
                throw new RuntimeException("Missing fragment class name.");
            }

            try {
                Class<? extends Fragment> fragmentClass = Class.forName(intent.getStringExtra("com.quavaren.wallaby.fragmentClass")).asSubclass(Fragment.class);
                Fragment fragment = fragmentClass.newInstance();
                // Arguments get the fragmentInContainer flag so the fragment can tell it is hosted
                // here; with no arguments it gets neither arguments nor the flag.
                if (intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs") != null) {
                    Bundle args = intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
                    args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                    fragment.setArguments(args);
                }

                // Added with no back-stack entry, so Back with no feature fragments on top
                // finishes the activity.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentContainerContainer, fragment)
                        .commit();
            } catch (InstantiationException exception) {
                throw new RuntimeException("Failed to instantiate fragment", exception);
            } catch (IllegalAccessException exception) {
                throw new RuntimeException("Default constructor not public", exception);
            } catch (ClassNotFoundException exception) {
                throw new RuntimeException("Could not find fragment class: "
                        + intent.getStringExtra("com.quavaren.wallaby.fragmentClass"), exception);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // _castManager is set by initializeCasting on both onCreate paths, so it is ready here.
        _castConsumer.onCastAvailabilityChanged(_castManager.isAnyRouteAvailable());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_facebookHelper != null) {
            _facebookHelper.onResume();
        }
        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }
        if (!_isMediaServiceBound) {
            Intent intent = new Intent(this, MediaService.class);
            // Starting the service as well as binding it keeps it running after onStop unbinds.
            // bindService returning false leaves the flag false, so the next onResume tries again.
            startService(intent);
            _isMediaServiceBound = bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Paired with decrementUiCounter in onPause.
        _castManager.incrementUiCounter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_facebookHelper != null) {
            _facebookHelper.onPause();
        }
        _castManager.decrementUiCounter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the restore path in onCreate does not need the intent again.
        outState.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
        if (_facebookHelper != null) {
            _facebookHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only requests tagged with this activity.
        _requestQueue.cancelAll(this);
        if (_facebookHelper != null) {
            _facebookHelper.onStop();
        }
        if (_analyticsUtil != null) {
            // Runs before the unbind below clears _mediaService; after that isStreaming() would
            // always report false.
            _analyticsUtil.onStop(isStreaming());
        }
        if (_isMediaServiceBound) {
            // onServiceDisconnected is not called on an explicit unbind, so the field is cleared
            // by hand; a connection still pending is released too.
            unbindService(_mediaServiceConnection);
            _isMediaServiceBound = false;
            _mediaService = null;
        }
    }

    /**
     * False whenever the service is not connected, so analytics calls before binding or after
     * onStop count as not streaming.
     */
    private boolean isStreaming() {
        return _mediaService != null && _mediaService.isPlaying() &&
                _mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cast manager comes from getInstance(), so the consumer added in initializeCasting is
        // detached here to stop callbacks into this destroyed activity.
        _castManager.removeVideoCastConsumer(_castConsumer);
        if (_facebookHelper != null) {
            _facebookHelper.onDestroy();
        }
        _requestQueue.stop();
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        // This overload always attaches AppConfig, whatever the target and replacing any existing
        // extra, wrapped in a one-entry Bundle the way onCreate reads it.
        Bundle appConfigBundle = new Bundle(1);
        appConfigBundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
        intent.putExtra("com.quavaren.wallaby.APP_CONFIG", appConfigBundle);
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        // This overload adds AppConfig only when absent and only for an explicit component in this
        // app's package; implicit intents, whose component is null, get nothing.
        if (!intent.hasExtra("com.quavaren.wallaby.APP_CONFIG")) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null && componentName.getPackageName().equals(getPackageName())) {
                Bundle appConfigBundle = new Bundle(1);
                appConfigBundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
                intent.putExtra("com.quavaren.wallaby.APP_CONFIG", appConfigBundle);
            }
        }
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_facebookHelper != null) {
            _facebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        // The cast button is wired only when the inflated menu has the media route item; the cast
        // assumes that item declares a ColorableMediaRouteActionProvider.
        if (menu.findItem(R.id.media_route_menu_item) != null) {
            _castMenuItem = _castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            ColorableMediaRouteActionProvider mediaActionProvider = (ColorableMediaRouteActionProvider) MenuItemCompat.getActionProvider(_castMenuItem);
            mediaActionProvider.setColor(_castMenuColor);
            // The item was just created, so its visibility is set from current route availability.
            _castConsumer.onCastAvailabilityChanged(_castManager.isAnyRouteAvailable());
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys go to the cast manager first with a 0.05 volume step; when it handles the
        // event, the normal dispatch is skipped.
        return _castManager.onDispatchVolumeKeyEvent(event, 0.05) ||
                super.dispatchKeyEvent(event);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Fragments restored inside super.onCreate can ask before onCreate reaches
        // initializeVolley, so both getters initialize on demand.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public CacheImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void shareItem(Shareable item) {
        // Built once on first share with the helper and Twitter API set at that moment; later
        // calls reuse it.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _facebookHelper, _twitter);
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String customShareOption, ShareUtil.CustomShareHandler handler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _facebookHelper, _twitter);
        }

        _shareUtil.shareItem(item, customShareOption, handler);
    }

    @Override
    public String getStoreUrl() {
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventTrackerInterface.EventType eventType, String... extraValues) {
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, isStreaming(), extraValues);
        }
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.add(R.id.fragmentContainerContainer, fragment);
        transaction.commit();
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.add(R.id.fragmentContainerContainer, fragment);
        transaction.commit();
    }

    @Override
    public int getContentAreaHeight() {
        // Returns 0 before the container has been laid out.
        return findViewById(R.id.fragmentContainerContainer).getHeight();
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener menuChangeListener) {
        // unsupported
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener menuChangeListener) {
        // unsupported
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType) {
        // An empty list rather than null when there is no config, so callers can iterate without a
        // check.
        return _appConfig == null ? new ArrayList<Feature>(0) : _appConfig.getFeaturesOfType(featureType);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        return _appConfig == null ? new ArrayList<Feature>(0) : _appConfig.getFeaturesWithParent(parentId);
    }

    @Override
    public Api getApiOfType(Api.ApiType apiType) {
        return _appConfig == null ? null : _appConfig.getApiOfType(apiType);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return null;
    }

    @Override
    public boolean hasPushMessaging() {
        // True when analytics offers its own push, or when the application implements
        // PushManagerInterface with a provider other than NONE.
        return (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) ||
                ((getApplication() instanceof PushManagerInterface) && (((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushManagerInterface.PushProvider.NONE));
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return (_analyticsUtil != null && _analyticsUtil.isLocalyticsPushEnabled(_sharedPreferences)) ||
                ((getApplication() instanceof PushManagerInterface) && ((PushManagerInterface)getApplication()).isPushMessagingEnabled());
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // Analytics push takes precedence; if neither analytics push nor a PushManagerInterface
        // application exists, the call does nothing.
        if (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) {
            Localytics.setLocalyticsPushEnabled(_sharedPreferences, enabled);
        } else if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface)getApplication()).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public String getAdvertisingId(boolean obeyTrackingPreference) {
        // Null when the application does not implement AdvertisingIdInterface.
        return getApplication() instanceof AdvertisingIdInterface ?
                ((AdvertisingIdInterface)getApplication()).getAdvertisingId(obeyTrackingPreference) : null;
    }

    @Override
    public FacebookLifecycleHelper getFacebookHelper() {
        return _facebookHelper;
    }

    @Override
    public void facebookSessionOpenForRead(Session session, final FacebookSessionStatusCallback callback) {
        // Forwards each state change to callback, then detaches this wrapper from the session once
        // callback.removeCallback() returns true; otherwise it keeps receiving later changes.
        session.openForRead(new Session.OpenRequest(this).setCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                callback.call(session, state, exception);
                if (callback.removeCallback()) {
                    session.removeCallback(this);
                }
            }
        }));
    }

    @Override
    public void facebookSessionRequestNewPublishPermissions(Session session, final FacebookSessionStatusCallback callback) {
        // Same wrapping as facebookSessionOpenForRead, for a request for the publish_actions
        // permission.
        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, "publish_actions")
                .setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        callback.call(session, state, exception);
                        if (callback.removeCallback()) {
                            session.removeCallback(this);
                        }
                    }
                }));
    }

    @Override
    public void quit() {
        finish();
    }

    /**
     * AppConfig wins; otherwise the JSON list stored under "apis" is used, where a later entry of
     * the same type replaces an earlier one; with neither, all three stay null and casting stays
     * off.
     */
    private void initializeApis() {
        GoogleCast cast = null;

        // Load APIs from AppConfig or SharedPreferences
        if (_appConfig != null) {
            _facebook = _appConfig.getFacebookApi();
            _twitter = _appConfig.getTwitterApi();
            cast = (GoogleCast)_appConfig.getApiOfType(Api.ApiType.GOOGLE_CAST);
        } else if (_sharedPreferences.contains("apis")) {
            List<Api> apis = Api.fromJsonString(_sharedPreferences.getString("apis", ""));

            for (Api api : apis) {
                if (api instanceof Facebook) {
                    _facebook = (Facebook)api;
                } else if (api instanceof Twitter) {
                    _twitter = (Twitter)api;
                } else if (api instanceof GoogleCast) {
                    cast = (GoogleCast)api;
                }
            }
        } else {
            return;
        }

        // Set up Casting, if available
        if (cast != null) {
            _isCastingEnabled = true;
            // Rebuilds the menu so onCreateOptionsMenu sets the cast item's visibility with the
            // new flag.
            invalidateOptionsMenu();
        }
    }

    private void configureActionBar() {
        if (_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
            try {
                // mainText is hex without the '#', e.g. "FF0000" becomes "#FF0000", which parses
                // to red; a malformed value leaves the color at 0.
                _castMenuColor = Color.parseColor("#" + settings.mainText);
            } catch (IllegalArgumentException ignored) {}
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
            if (_sharedPreferences.contains("main_text")) {
                // Preferences already store the color as an int, so no parsing is needed.
                _castMenuColor = _sharedPreferences.getInt("main_text", 0);
            }
        }
    }

    /**
     * Safe to call repeatedly; each field is created only while null.
     */
    private void initializeVolley() {
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }

        if (_imageLoader == null) {
            // The loader shares one image cache across activities but issues requests on this
            // activity's own queue.
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }
    }

    private void initializeCasting() {
        BaseCastManager.checkGooglePlayServices(this);
        _castManager = QuavarenCastManager.getInstance();
        _castManager.addVideoCastConsumer(_castConsumer);
        // Resumes an earlier cast session when the cast manager can, so a running cast keeps its
        // controls.
        _castManager.reconnectSessionIfPossible();
    }
}
