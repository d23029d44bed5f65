/*
 * Shows an audio feed screen. It unpacks a feed feature, its items and a starting index from a
 * nested intent bundle, adds a player fragment and a scroller fragment, and links each one to the
 * other. App settings come from a parceled AppConfig when one is present, and otherwise from the
 * "settings" shared preferences. These settings decide which share APIs exist, whether casting is
 * offered, and the toolbar and cast button colors. One cast consumer shows the cast menu item only
 * while casting is enabled and a route is available, and the activity also serves a lazily built
 * Volley queue, image loader, sharing and analytics to its fragments.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.google.android.libraries.cast.companionlibrary.cast.BaseCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.GoogleCast;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.cast.ColorableMediaRouteActionProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;
import com.quavaren.wallaby.volley.VolleyProvider;

import java.util.ArrayList;
import java.util.List;

public class AudioFeedActivity extends AppCompatActivity implements EventTrackerInterface, ShareProvider, VolleyProvider {
    /**
     * EXTRA_ITEMS names both the outer bundle extra and the item list inside it, and
     * EXTRA_APP_CONFIG likewise names both a bundle extra and the AppConfig inside it.
     */
    private static final String EXTRA_ITEMS = "com.quavaren.wallaby.Items";
    private static final String EXTRA_FEATURE = "com.quavaren.wallaby.Feature";
    private static final String EXTRA_SELECTED = "com.quavaren.wallaby.SelectedIndex";
    private static final String EXTRA_APP_CONFIG = "com.quavaren.wallaby.APP_CONFIG";

    private Toolbar _toolbar;
    private Facebook _facebook;
    private Twitter _twitter;
    private FacebookLifecycleHelper _facebookHelper;
    /**
     * Stays 0 until configureActionBar finds a color, and is applied to the cast button when the
     * options menu is built.
     */
    private int _castMenuColor = 0;
    /**
     * Set only by initializeApis when a Google Cast API is configured; the consumer combines it
     * with route availability.
     */
    private boolean _isCastingEnabled = false;
    private QuavarenCastManager _castManager;
    private MenuItem _castMenuItem;
    /**
     * Called by the cast manager and also directly from onStart and onCreateOptionsMenu; it does
     * nothing until the cast menu item exists.
     */
    private VideoCastConsumer _castConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            if (_castMenuItem != null) {
                _castMenuItem.setVisible(_isCastingEnabled && castPresent);
            }
        }
    };

    private SharedPreferences _sharedPreferences;
    private ShareUtil _shareUtil;
    private AppConfig _appConfig;
    private AnalyticsUtil _analyticsUtil;
    private RequestQueue _requestQueue;
    private CacheImageLoader _imageLoader;

    /**
     * Packs all three values into one nested bundle, which onCreate unpacks. No AppConfig is added
     * here, so onCreate falls back to shared preferences unless the caller also adds a bundle
     * under EXTRA_APP_CONFIG.
     */
    public static Intent createIntent(Context context, AudioRssFeed feature, ArrayList<FeedItem> items, int position) {
        Intent intent = new Intent(context, AudioFeedActivity.class);
        Bundle bundle = new Bundle(3);
        bundle.putParcelable(EXTRA_FEATURE, feature);
        bundle.putParcelableArrayList(EXTRA_ITEMS, items);
        bundle.putInt(EXTRA_SELECTED, position);
        intent.putExtra(EXTRA_ITEMS, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_feed);
        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra(EXTRA_ITEMS);
        // The class loader is set before each read so the custom Parcelable types can be rebuilt
        // from the bundle.
        bundle.setClassLoader(AudioRssFeed.class.getClassLoader());

        AudioRssFeed feature = bundle.getParcelable(EXTRA_FEATURE);
        bundle.setClassLoader(FeedItem.class.getClassLoader());
        ArrayList<FeedItem> items = bundle.getParcelableArrayList(EXTRA_ITEMS);
        int selectedIndex = bundle.getInt(EXTRA_SELECTED, 0);

        // These must be included
        if (feature == null || items == null || items.size()  == 0) {
            finishWithError();
            return;
        }
        // An index past the end is clamped to the last item, e.g. 7 with 5 items becomes 4; a
        // negative index is not changed here.
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }

        // Preferences and Volley come first because the analytics, API fallback and toolbar steps
        // below read them.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        initializeVolley();

        // A recreated activity takes the AppConfig saved in onSaveInstanceState and not the one in
        // the intent.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable(EXTRA_APP_CONFIG);
        } else {
            Bundle extras = intent.getBundleExtra(EXTRA_APP_CONFIG);
            if (extras != null) {
                extras.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = extras.getParcelable(EXTRA_APP_CONFIG);
            }
        }

        _analyticsUtil = new AnalyticsUtil(this, _appConfig, false);
        _analyticsUtil.initialize(_sharedPreferences, false);
        // initializeApis must run before the Facebook check below, because it sets _facebook.
        // initializeCasting must run before onStart and onCreateOptionsMenu, because both use
        // _castManager.
        initializeApis();
        initializeCasting();

        if (_facebook != null) {
            _facebookHelper = new FacebookLifecycleHelper(this, null);
            _facebookHelper.onCreate(savedInstanceState);
            _facebookHelper.setApplicationId(_facebook.getApplicationId());
        }

        configureActionBar();

        View mainView = findViewById(R.id.audioFeedMainView);
        // Without a usable background color the main view falls back to white.
        mainView.setBackgroundColor(FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE));

        FragmentManager fragmentManager = getSupportFragmentManager();
        AudioFeedPlayerFragment player = (AudioFeedPlayerFragment)fragmentManager.findFragmentById(R.id.audioFeedActivityPlayerContainer);
        AudioFeedScrollerFragment scroller = (AudioFeedScrollerFragment)fragmentManager.findFragmentById(R.id.AudioFeedActivityScrollerContainer);
        // Fragments restored by the fragment manager after recreation are found by id and reused,
        // so this transaction adds only the ones that are missing.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (player == null) {
            player = AudioFeedPlayerFragment.newInstance(feature, items, selectedIndex, true);
            transaction.add(R.id.audioFeedActivityPlayerContainer, player);
        }
        if (scroller == null) {
            scroller = AudioFeedScrollerFragment.newInstance(feature.getColors());
            transaction.add(R.id.AudioFeedActivityScrollerContainer, scroller);
        }
        transaction.commit();
        // The links are set on every create, because restored fragment instances start without
        // these references.
        player.setScrollerFragment(scroller);
        scroller.setPlayerFragment(player);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the cast item's visibility on each start, since routes may have changed while
        // the activity was stopped.
        _castConsumer.onCastAvailabilityChanged(_castManager.isAnyRouteAvailable());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_facebookHelper !=  null) {
            _facebookHelper.onResume();
        }

        _analyticsUtil.onResume(_sharedPreferences);
        // The cast UI counter goes up here and down in onPause, keeping the two calls paired.
        _castManager.incrementUiCounter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_facebookHelper !=  null) {
            _facebookHelper.onPause();
        }

        _castManager.decrementUiCounter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the AppConfig so that onCreate can restore it without the intent extra.
        outState.putParcelable(EXTRA_APP_CONFIG, _appConfig);

        if (_facebookHelper != null) {
            _facebookHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_facebookHelper !=  null) {
            _facebookHelper.onStop();
        }

        _analyticsUtil.onStop(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cast manager is not set up when onCreate finished with an error
        if (_castManager != null) {
            _castManager.removeVideoCastConsumer(_castConsumer);
        }

        if (_facebookHelper != null) {
            _facebookHelper.onDestroy();
        }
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
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);

        if (menu.findItem(R.id.media_route_menu_item) != null) {
            // The cast manager turns the menu entry into its route button. The returned item is
            // the one the consumer shows and hides, and its provider is cast to the colorable type
            // to take _castMenuColor.
            _castMenuItem = _castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            ColorableMediaRouteActionProvider provider = (ColorableMediaRouteActionProvider)MenuItemCompat.getActionProvider(_castMenuItem);
            provider.setColor(_castMenuColor);
            _castConsumer.onCastAvailabilityChanged(_castManager.isAnyRouteAvailable());
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events go first to the cast manager with a volume step of 0.05; only events it does
        // not consume reach the default handling.
        return _castManager.onDispatchVolumeKeyEvent(event, 0.05d) || super.dispatchKeyEvent(event);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Builds the queue and loader on first use, so a fragment asking during super.onCreate
        // still gets them before onCreate reaches its own initializeVolley call.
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
        // ShareUtil is built on the first share and keeps the Facebook helper and Twitter API set
        // during onCreate; both may be null.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _facebookHelper, _twitter);
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String customShareOption, ShareUtil.CustomShareHandler customShareHandler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _facebookHelper, _twitter);
        }

        _shareUtil.shareItem(item, customShareOption, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        // Without an AppConfig no store URL is known, so null is returned.
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType event, String... extras) {
        // Analytics is null when onCreate ended early, and events are then dropped.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(event, false, extras);
        }
    }

    /**
     * Shows the error toast and then closes the activity.
     */
    private void finishWithError() {
        Toast.makeText(this, R.string.audio_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Takes the APIs from AppConfig first, otherwise parses the JSON list stored under "apis",
     * where a later entry of the same type replaces an earlier one. With neither source it returns
     * and casting stays disabled. Finding a Google Cast API enables casting and rebuilds the
     * options menu so the cast button can appear.
     */
    private void initializeApis() {
        GoogleCast googleCastApi = null;
        if (_appConfig != null) {
            _facebook = _appConfig.getFacebookApi();
            _twitter = _appConfig.getTwitterApi();
            googleCastApi =  (GoogleCast)_appConfig.getApiOfType(Api.ApiType.GOOGLE_CAST);
        } else if (_sharedPreferences.contains("apis")) {
            List<Api> apis = Api.fromJsonString(_sharedPreferences.getString("apis", ""));

            for(Api api : apis) {
                if (api instanceof  Facebook) {
                    _facebook = (Facebook)api;
                } else if (api instanceof Twitter) {
                    _twitter = (Twitter)api;
                } else if (api instanceof GoogleCast) {
                    googleCastApi = (GoogleCast)api;
                }
            }
        } else {
            return;
        }

        if (googleCastApi != null) {
            _isCastingEnabled = true;
            this.invalidateOptionsMenu();
        }
    }

    private void configureActionBar() {
        if (_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
            try {
                // The stored text is prefixed with "#" and parsed, e.g. "FF0000" becomes opaque
                // red; a value that cannot be parsed leaves the color at 0.
                _castMenuColor = Color.parseColor("#" + settings.mainText);
            } catch (IllegalArgumentException e) {}
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
            if (_sharedPreferences.contains("main_text")) {
                // Preferences already hold this color as an int, so it is read directly.
                _castMenuColor = _sharedPreferences.getInt("main_text", 0);
            }
        }
    }

    private void initializeVolley() {
        // Each object is created only once; later calls keep the existing queue and loader.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }

        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }
    }

    private void initializeCasting() {
        // Checks Play services, registers the consumer with the shared cast manager (onDestroy
        // removes it) and tries to resume an earlier cast session.
        BaseCastManager.checkGooglePlayServices(this);
        _castManager = QuavarenCastManager.getInstance();
        _castManager.addVideoCastConsumer(_castConsumer);
        _castManager.reconnectSessionIfPossible();
    }
}
