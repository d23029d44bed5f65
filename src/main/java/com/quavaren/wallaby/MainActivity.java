/*
 * Runs the main screen around an AppConfig that comes either from the saved instance state or from
 * a Volley request started in onStart. Once the config is there, onConfigLoaded sets up analytics,
 * Facebook, the toolbar and menu colours, the menu, and the registration session. On a fresh start
 * it also adds the initial fragments. A menu tap calls the feature's onSelected, which calls back
 * into showFeatureFragment, showFeatureContentFragment or showFeatureDialogFragment, and
 * _isMenuSelection tells the first of these whether to clear the back stack. The config is
 * attached to the intents of this app's detail activities. The media service is bound in onResume
 * and released in onStop, and its live-stream state is passed to analytics.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.quavaren.media.MediaService;
import com.quavaren.registration.GigyaLoyaltyFragment;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonLoyaltyFragment;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.FacebookSessionStatusCallback;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;
import com.quavaren.wallaby.volley.VolleyProvider;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;

/**
 * The launcher. Loads the station's config from the config URL, then shows the home feature, the
 * menu of features, the top and bottom banners and the weather panel, and hosts the features'
 * callbacks. Detail screens open in FragmentContainerActivity or FullscreenFragmentContainerActivity,
 * which get the config with the intent.
 */
public class MainActivity extends AppCompatActivity implements EventTrackerInterface, ShareProvider,
        FeatureSupportInterface, VolleyProvider, RegistrationFeatureProvider, Response.Listener<AppConfig>,
        Response.ErrorListener, AdapterView.OnItemClickListener {
    private AppConfig _appConfig;
    private SharedPreferences _sharedPreferences;
    private Toolbar _toolbar;
    private DrawerLayout _drawerLayout;
    private ActionBarDrawerToggle _drawerToggle;
    private ListView _menu;
    /**
     * Empty until the config loads, and replaced by the config's menu list in onConfigLoaded.
     */
    private ArrayList<Feature> _menuItems = new ArrayList<>(0);
    /**
     * True only while feature.onSelected runs inside onItemClick.
     */
    private boolean _isMenuSelection;
    private final ArrayList<MenuChangeListener> _menuChangeListeners = new ArrayList<>();

    private RequestQueue _requestQueue;
    private CacheImageLoader _imageLoader;
    private AnalyticsUtil _analyticsUtil;
    private FacebookLifecycleHelper _facebookHelper;
    private ShareUtil _shareUtil;
    private RegistrationClient _registrationClient;

    /**
     * Null while unbound; isStreaming treats null as not streaming.
     */
    private MediaService _mediaService;
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder gives direct access to the service object through
            // MediaService.LocalBinder.
            _mediaService = ((MediaService.LocalBinder) service).getService();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        _drawerLayout = (DrawerLayout) findViewById(R.id.mainDrawer);
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.main_menu_open, R.string.main_menu_close);
        _drawerLayout.addDrawerListener(_drawerToggle);
        _menu = (ListView) findViewById(R.id.mainMenu);
        _menu.setOnItemClickListener(this);
        // The same "settings" preferences file that FavoriteManager uses.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Volley is set up before anything can ask for the queue or the image loader.
        initializeVolley();

        // A config saved by onSaveInstanceState is reused, so onStart finds _appConfig set and
        // makes no request.
        if (savedInstanceState != null && savedInstanceState.containsKey("com.quavaren.wallaby.APP_CONFIG")) {
            _appConfig = savedInstanceState.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            onConfigLoaded(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop cancels a load still under way, so it starts again here.
        if (_appConfig == null) {
            AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(getString(R.string.settings_config_url), null, this, this);
            // The tag lets onStop's cancelAll(this) cancel this request.
            request.setTag(this);
            _requestQueue.add(request);
        }
    }

    @Override
    public void onResponse(AppConfig appConfig) {
        _appConfig = appConfig;
        // Activities started without a config read the APIs and toolbar settings from here.
        SharedPreferences.Editor editor = _sharedPreferences.edit()
                .putString("apis", Api.toJsonString(appConfig.getApis()));
        // The toolbar settings go into the same editor, so a single apply writes them together
        // with the APIs.
        ActionBarConfigurator.saveSettings(editor, appConfig.getSettings());
        editor.apply();
        // Null marks a fresh start, so onConfigLoaded adds the initial fragments.
        onConfigLoaded(null);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // _appConfig stays null after a failure, so the next onStart requests the config again.
        findViewById(R.id.mainProgress).setVisibility(View.GONE);
        TextView message = (TextView) findViewById(R.id.mainMessage);
        message.setText(R.string.main_config_load_failed);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * Sets everything going once the config is there. savedInstanceState is null on a fresh start;
     * otherwise the fragment manager has restored the fragments already.
     */
    private void onConfigLoaded(Bundle savedInstanceState) {
        findViewById(R.id.mainProgress).setVisibility(View.GONE);
        findViewById(R.id.mainMessage).setVisibility(View.GONE);
        AppConfig.Settings settings = _appConfig.getSettings();
        // At this point the media service may not be bound yet, and isStreaming is then false.
        _analyticsUtil = new AnalyticsUtil(this, _appConfig, isStreaming());
        _analyticsUtil.initialize(_sharedPreferences, true);

        Facebook facebook = _appConfig.getFacebookApi();
        if (facebook != null) {
            _facebookHelper = new FacebookLifecycleHelper(this, null);
            _facebookHelper.onCreate(savedInstanceState);
            _facebookHelper.setApplicationId(facebook.getApplicationId());
            // The config can arrive after onResume has run, so the helper is resumed here.
            // Otherwise onResume resumes it later.
            if (isResumed()) {
                _facebookHelper.onResume();
            }
        }

        ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
        // A null colour leaves the layout's default in place; the same holds for the other parsed
        // colours below.
        Integer mainColor = ActionBarConfigurator.parseColor(settings.mainColor);
        if (mainColor != null) {
            findViewById(R.id.mainWeather).setBackgroundColor(mainColor);
        }
        Integer mainText = ActionBarConfigurator.parseColor(settings.mainText);
        if (mainText != null) {
            _drawerToggle.getDrawerArrowDrawable().setColor(mainText);
        }
        _menuItems = _appConfig.getMenuItems();
        final Integer menuText = ActionBarConfigurator.parseColor(settings.menuText);
        _menu.setAdapter(new ArrayAdapter<Feature>(this, R.layout.main_menu_item, _menuItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row's text is replaced with the feature's name instead of ArrayAdapter's
                // default text.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                if (menuText != null) {
                    view.setTextColor(menuText);
                }
                return view;
            }
        });
        Integer menuColor = ActionBarConfigurator.parseColor(settings.menuColor);
        if (menuColor != null) {
            _menu.setBackgroundColor(menuColor);
        }

        RegistrationApi registrationApi = _appConfig.getRegistrationApi();
        Registration registration = _appConfig.getRegistrationFeature();
        // A registration client is made only when the config has both the registration API and the
        // registration feature.
        if (registrationApi != null && registration != null) {
            _registrationClient = registrationApi.getClient(this, this, registration);
            _registrationClient.startSession(R.id.mainLogin);
            if (savedInstanceState != null) {
                // Login and club screens come back without their client: the new session shows
                // its own login, and the club screen is made again by the new client.
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment login = fragmentManager.findFragmentById(R.id.mainLogin);
                if (login != null) {
                    transaction.remove(login);
                }
                Fragment content = fragmentManager.findFragmentById(R.id.mainContent);
                if (content instanceof TritonLoyaltyFragment || content instanceof GigyaLoyaltyFragment) {
                    transaction.replace(R.id.mainContent, _registrationClient.getLoyaltyFragment());
                }
                transaction.commitNow();
            }
        }

        // After a restore the fragment manager has already put these fragments back, and adding
        // them again would duplicate them.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (settings.weather) {
                // The weather text uses mainText and falls back to black.
                transaction.add(R.id.mainWeather, WeatherFragment.newInstance(mainText != null ? mainText : Color.BLACK));
            }
            for (Feature banner : _appConfig.getFeaturesOfType(Feature.FeatureType.BANNER_AD)) {
                // Banners with any other display type are not placed in this activity.
                if (banner.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
                    transaction.add(R.id.mainTopBanner, banner.fragmentForContainer(this, this, false));
                } else if (banner.getDisplayType() == Feature.DisplayType.BOTTOM_BANNER) {
                    transaction.add(R.id.mainBottomBanner, banner.fragmentForContainer(this, this, false));
                }
            }
            Feature home = _appConfig.getHomeFeature();
            if (home != null) {
                transaction.add(R.id.mainContent, home.fragmentForContainer(this, this, false));
                // Marks the home feature's menu entry as chosen.
                _menu.setItemChecked(_menuItems.indexOf(home), true);
            }
            transaction.commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Feature feature = _menuItems.get(position);
        _drawerLayout.closeDrawers();
        logEvent(EventType.MENU_CLICK, feature.getName());
        // A menu choice starts afresh: what it shows replaces the content and the back stack.
        _isMenuSelection = true;
        // The flag is set only for the duration of this call, so only a showFeatureFragment made
        // during onSelected sees it as true.
        feature.onSelected(this, this);
        _isMenuSelection = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        _drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the toolbar's home button first, and any other item goes to
        // the superclass.
        return _drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then offers the event to the registration client, and
        // only then falls back to the default.
        if (_drawerLayout.isDrawerOpen(_menu)) {
            _drawerLayout.closeDrawers();
        } else if (_registrationClient == null || !_registrationClient.onBackPressed()) {
            super.onBackPressed();
        }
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
        if (_mediaService == null) {
            // Starting the service before binding keeps it running after onStop unbinds. The null
            // check avoids a second bind while one is held.
            Intent intent = new Intent(this, MediaService.class);
            startService(intent);
            bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_facebookHelper != null) {
            _facebookHelper.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before the config loads nothing is saved, so a recreated activity loads it again.
        if (_appConfig != null) {
            outState.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
        }
        if (_facebookHelper != null) {
            _facebookHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a config request that is still pending; onStart starts it again.
        _requestQueue.cancelAll(this);
        if (_facebookHelper != null) {
            _facebookHelper.onStop();
        }
        if (_analyticsUtil != null) {
            _analyticsUtil.onStop(isStreaming());
        }
        if (_mediaService != null) {
            // Android does not call onServiceDisconnected on an unbind, so the field is cleared
            // here to let onResume bind again.
            unbindService(_mediaServiceConnection);
            _mediaService = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_facebookHelper != null) {
            _facebookHelper.onDestroy();
        }
        // Stops the queue this activity created in initializeVolley.
        _requestQueue.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_facebookHelper != null) {
            _facebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        // As in FragmentContainerActivity: the app's own activities get the config unless the
        // caller gave one.
        ComponentName componentName = intent.getComponent();
        // Only intents addressed to this package's own components get the config.
        if (componentName != null && componentName.getPackageName().equals(getPackageName())) {
            attachAppConfig(intent);
        }
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    private Intent attachAppConfig(Intent intent) {
        // An extra the caller has already set is kept. The config is wrapped in a one-entry Bundle
        // under the same key.
        if (!intent.hasExtra("com.quavaren.wallaby.APP_CONFIG")) {
            Bundle appConfigBundle = new Bundle(1);
            appConfigBundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
            intent.putExtra("com.quavaren.wallaby.APP_CONFIG", appConfigBundle);
        }
        return intent;
    }

    private boolean isStreaming() {
        // Only a playing live stream counts; on-demand playback does not.
        return _mediaService != null && _mediaService.isPlaying() &&
                _mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
    }

    private void initializeVolley() {
        // Each part is created once, so repeated calls keep the same queue and loader.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }

        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Calling initializeVolley here means a caller never gets null, whatever the order of
        // calls.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public CacheImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void logEvent(EventType eventType, String... extraValues) {
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, isStreaming(), extraValues);
        }
    }

    @Override
    public void shareItem(Shareable item) {
        if (_shareUtil == null) {
            // The share helper is made on the first share with the Facebook helper that exists at
            // that time. It needs _appConfig to be loaded.
            _shareUtil = new ShareUtil(this, _facebookHelper, _appConfig.getTwitterApi());
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String customShareOption, ShareUtil.CustomShareHandler handler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _facebookHelper, _appConfig.getTwitterApi());
        }

        _shareUtil.shareItem(item, customShareOption, handler);
    }

    @Override
    public String getStoreUrl() {
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public int getContentAreaHeight() {
        // Returns 0 until the content area has been laid out.
        return findViewById(R.id.mainContent).getHeight();
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A menu choice drops the whole back stack. Any other call pushes this change, so Back
        // returns to the previous content.
        if (_isMenuSelection) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            transaction.addToBackStack(null);
        }
        if (feature instanceof Registration) {
            // The client forgets its login container whenever its loyalty screen closes.
            _registrationClient.startSession(R.id.mainLogin);
        }
        transaction.replace(R.id.mainContent, fragment);
        transaction.commit();
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
        String fragmentClassName = fragment.getClass().getName();
        // Only the fragment's class name and arguments go into the intent, and the container
        // activity builds a new instance from them.
        startActivity(attachAppConfig(detailDisplayType == Feature.DetailDisplayType.FULLSCREEN ?
                FullscreenFragmentContainerActivity.createIntent(this, fragmentClassName, fragment.getArguments()) :
                FragmentContainerActivity.createIntent(this, fragmentClassName, fragment.getArguments())));
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType) {
        // Before the config loads, these lookups return an empty list or null instead of failing.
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
    public void quit() {
        finish();
    }

    @Override
    public FacebookLifecycleHelper getFacebookHelper() {
        return _facebookHelper;
    }

    @Override
    public void facebookSessionOpenForRead(Session session, final FacebookSessionStatusCallback callback) {
        // After passing each state change on, the wrapper unregisters itself whenever the caller's
        // callback asks for removal.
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
        // Requests the publish_actions permission, with the same self-removing wrapper as
        // facebookSessionOpenForRead.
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
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public boolean hasPushMessaging() {
        // Push counts as available through Localytics, or through the application's provider when
        // that provider is not NONE.
        return (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) ||
                ((getApplication() instanceof PushManagerInterface) && (((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushManagerInterface.PushProvider.NONE));
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return (_analyticsUtil != null && _analyticsUtil.isLocalyticsPushEnabled(_sharedPreferences)) ||
                ((getApplication() instanceof PushManagerInterface) && ((PushManagerInterface) getApplication()).isPushMessagingEnabled());
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // Localytics push takes precedence. The application's setting is changed only when
        // analytics has no Localytics push.
        if (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) {
            Localytics.setLocalyticsPushEnabled(_sharedPreferences, enabled);
        } else if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public String getAdvertisingId(boolean obeyTrackingPreference) {
        return getApplication() instanceof AdvertisingIdInterface ?
                ((AdvertisingIdInterface) getApplication()).getAdvertisingId(obeyTrackingPreference) : null;
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener menuChangeListener) {
        _menuChangeListeners.add(menuChangeListener);
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener menuChangeListener) {
        _menuChangeListeners.remove(menuChangeListener);
    }

    @Override
    public void showWebsite(String url, int titleResId, int requestCode) {
        // Needs a loaded config with a registration feature, whose colours style the web page.
        FeatureColors colors = _appConfig.getRegistrationFeature().getColors();
        Bundle args = WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground());
        args.putInt(WebLinkFragment.ARG_TITLE_ID, titleResId);
        // The result comes back through onActivityResult with the given request code.
        startActivityForResult(attachAppConfig(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(), args)), requestCode);
    }

    @Override
    public void loginStarted() {
        _drawerLayout.closeDrawers();
        // The drawer stays locked closed during login and is unlocked in loginFinished, whether or
        // not the login succeeded.
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void loginFinished(boolean success) {
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onSessionStarted(boolean showWelcome) {
        if (showWelcome) {
            // The welcome screen is shown in the same container the session was started in.
            _registrationClient.showWelcome(R.id.mainLogin);
        }
    }

    @Override
    public void onSessionError(String errorMessage) {
        AlertDialogFragment.newInstance(errorMessage, false).show(getSupportFragmentManager(), "alert");
    }
}
