/*
 * Shows one banner whose provider decides its content. GOOGLE builds an AdView whose root stays
 * hidden until an ad loads. Any other provider uses a WebView that loads the feature's link, built
 * from a random number and the device's IPv4 address, and treats every navigation inside it as an
 * ad click. loadAd runs on each resume and, with a positive refresh rate, reschedules itself
 * through the handler; onPause removes the pending run, so no loads happen while paused. Clicks
 * are logged to the activity's event tracker and opened either externally or as an in-app web
 * page.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Random;

/**
 * A banner: LIVE_247 shows its link in a web view, GOOGLE an ad view that stays hidden until an ad
 * arrives. The banner reloads every refresh rate seconds; a tap on it opens the ad's link.
 */
public class BannerAdFragment extends Fragment {
    private BannerAd _feature;
    private FeatureSupportInterface _featureSupport;
    private EventTrackerInterface _eventTracker;
    private WebView _webView;
    private AdView _adView;
    /**
     * The handler is bound to the thread that creates the fragment and runs the refresh timer
     * there.
     */
    private final Handler _handler = new Handler();
    private final Runnable _refresh = new Runnable() {
        @Override
        public void run() {
            loadAd();
        }
    };

    public static BannerAdFragment newInstance(BannerAd feature) {
        BannerAdFragment fragment = new BannerAdFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _featureSupport = (FeatureSupportInterface) activity;
        _eventTracker = (EventTrackerInterface) activity;
        // The feature is read in onAttach so that onCreateView can use it.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                _feature.getHeight(getResources().getDisplayMetrics())));
        if (_feature.getAdProvider() == BannerAd.AdProvider.GOOGLE) {
            // The root starts hidden so no empty space shows; onAdLoaded shows it and
            // onAdFailedToLoad hides it again.
            root.setVisibility(View.GONE);
            _adView = new AdView(getActivity());
            _adView.setAdUnitId(_feature.getAdUnit());
            _adView.setAdSize(AdSize.SMART_BANNER);
            _adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    root.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    root.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                    _eventTracker.logEvent(EventTrackerInterface.EventType.AD_CLICK, _feature.getName());
                }
            });
            root.addView(_adView);
        } else {
            _webView = new WebView(getActivity());
            _webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    onAdClick(url);
                    return true;
                }
            });
            root.addView(_webView);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume loads a fresh ad and restarts the refresh cycle that onPause cancelled.
        loadAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        _handler.removeCallbacks(_refresh);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_adView != null) {
            // Only the Google ad view is destroyed here; in the web view case _adView is null.
            _adView.destroy();
        }
    }

    private void loadAd() {
        if (_adView != null) {
            _adView.loadAd(new AdRequest.Builder().build());
        } else {
            // Every load passes a new random value from 0 to Integer.MAX_VALUE - 1 together with
            // the device address to the feature's link builder.
            String link = _feature.getLink(String.valueOf(new Random().nextInt(Integer.MAX_VALUE)), getIpAddress());
            _webView.loadUrl(QuavaRenVolley.rewriteUrl(getActivity(), link));
        }
        // The rate is in seconds; 30 gives 30000 ms. Removing the callback before posting keeps at
        // most one pending refresh, and a rate of 0 or less loads only once per resume.
        if (_feature.getRefreshRate() > 0) {
            _handler.removeCallbacks(_refresh);
            _handler.postDelayed(_refresh, _feature.getRefreshRate() * 1000L);
        }
    }

    private void onAdClick(String url) {
        _eventTracker.logEvent(EventTrackerInterface.EventType.AD_CLICK, _feature.getName());
        // EXTERNAL hands the URL to another app through ACTION_VIEW; any other display type shows
        // it in a WebLinkFragment in the feature's colours.
        if (_feature.getContentDisplayType() == Feature.DetailDisplayType.EXTERNAL) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(_feature, _feature.getContentDisplayType(),
                    WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
        }
    }

    /**
     * The device's first IPv4 address that is not the loopback one.
     */
    private static String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // A 4-byte raw address is IPv4; IPv6 addresses (16 bytes) and loopback are
                    // skipped.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        // Returned when no interface has a matching address or when listing them throws
        // SocketException.
        return "0.0.0.0";
    }
}
