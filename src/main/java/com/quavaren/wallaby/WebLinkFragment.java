/*
 * Builds a WebView with JavaScript on, a horizontal progress bar tinted with the foreground
 * colour, and optional WebSettings from a nested bundle, all read from the fragment's arguments.
 * The first creation loads the URL after passing it through QuavaRenVolley.rewriteUrl; a recreated
 * view restores the saved WebView state instead. Arguments come from createArguments, optionally
 * extended with WebSettingsBundleBuilder.attachToArguments or an ARG_TITLE_ID entry.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quavaren.volley.QuavaRenVolley;

/**
 * Shows a web page. When a result scheme is given, following a link that starts with it ends the
 * activity with the link as the result extra.
 */
public class WebLinkFragment extends Fragment {
    private static final String ARG_URL = "com.quavaren.wallaby.URL";
    private static final String ARG_BACKGROUND = "com.quavaren.wallaby.BACKGROUND_COLOR";
    private static final String ARG_FOREGROUND = "com.quavaren.wallaby.FOREGROUND_COLOR";
    private static final String ARG_RESULT_SCHEME = "com.quavaren.wallaby.RESULT_SCHEME";
    private static final String ARG_RESULT_EXTRA = "com.quavaren.wallaby.RESULT_EXTRA";
    /**
     * Key of a nested Bundle whose keys match those WebSettingsBundleBuilder writes.
     */
    private static final String ARG_WEB_SETTINGS = "com.quavaren.wallaby.WEB_SETTINGS";
    /** A string resource to show as the activity's title. */
    static final String ARG_TITLE_ID = "com.quavaren.wallaby.TITLE_ID";

    /**
     * Kept so onSaveInstanceState can save its page state and history.
     */
    private WebView _webView;

    public static WebLinkFragment newInstance(String url, int backgroundColor, int foregroundColor) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, backgroundColor, foregroundColor));
        return fragment;
    }

    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor) {
        Bundle args = new Bundle(3);
        args.putString(ARG_URL, url);
        args.putInt(ARG_BACKGROUND, backgroundColor);
        args.putInt(ARG_FOREGROUND, foregroundColor);
        return args;
    }

    /**
     * A link starting with resultScheme finishes the activity with RESULT_OK and the link in the
     * extra resultExtra.
     */
    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor, String resultScheme, String resultExtra) {
        // Starts from the three-value arguments and adds the two result keys.
        Bundle args = createArguments(url, backgroundColor, foregroundColor);
        args.putString(ARG_RESULT_SCHEME, resultScheme);
        args.putString(ARG_RESULT_EXTRA, resultExtra);
        return args;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // A missing title id reads as 0, which leaves the activity's title unchanged.
        if (args.getInt(ARG_TITLE_ID) != 0) {
            getActivity().setTitle(args.getInt(ARG_TITLE_ID));
        }
        _webView = new WebView(getActivity());
        _webView.setBackgroundColor(args.getInt(ARG_BACKGROUND));
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        Bundle webSettings = args.getBundle(ARG_WEB_SETTINGS);
        if (webSettings != null) {
            // Each setting falls back to the WebView's current value when its key is absent, so
            // only the settings the builder set are changed.
            settings.setBuiltInZoomControls(webSettings.getBoolean("builtInZoomControls", settings.getBuiltInZoomControls()));
            settings.setDisplayZoomControls(webSettings.getBoolean("displayZoomControls", settings.getDisplayZoomControls()));
            settings.setLoadWithOverviewMode(webSettings.getBoolean("loadWithOverviewMode", settings.getLoadWithOverviewMode()));
            settings.setUseWideViewPort(webSettings.getBoolean("useWideViewPort", settings.getUseWideViewPort()));
            if (webSettings.containsKey("layoutAlgorithm")) {
                // valueOf expects the enum name the builder stored; any other string makes it
                // throw IllegalArgumentException.
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(webSettings.getString("layoutAlgorithm")));
            }
        }
        final ProgressBar progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        // SRC_IN replaces the progress drawable's colour with the foreground colour.
        progress.getProgressDrawable().setColorFilter(args.getInt(ARG_FOREGROUND), PorterDuff.Mode.SRC_IN);
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar stays visible while loading and hides once progress reaches 100.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = args.getString(ARG_RESULT_SCHEME);
                // Only links starting with the result scheme end the activity; returning false
                // lets the WebView load every other link itself.
                if (scheme != null && url.startsWith(scheme) && getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(args.getString(ARG_RESULT_EXTRA), url));
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });
        // A saved state means the fragment is being recreated; restoring it keeps the page and its
        // history instead of loading the URL again.
        if (savedInstanceState != null) {
            _webView.restoreState(savedInstanceState);
        } else {
            _webView.loadUrl(QuavaRenVolley.rewriteUrl(getActivity(), args.getString(ARG_URL)));
        }
        FrameLayout root = new FrameLayout(getActivity());
        root.addView(_webView);
        // The bar is added after the WebView, so it draws over the WebView's top edge.
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // _webView is null if state is saved before onCreateView has run.
        if (_webView != null) {
            _webView.saveState(outState);
        }
    }

    /**
     * Collects WebSettings values into the arguments; settings not given keep the WebView's
     * defaults.
     */
    public static class WebSettingsBundleBuilder {
        private final Bundle _bundle = new Bundle();

        public WebSettingsBundleBuilder builtInZoomControls(boolean enabled) {
            _bundle.putBoolean("builtInZoomControls", enabled);
            return this;
        }

        public WebSettingsBundleBuilder displayZoomControls(boolean enabled) {
            _bundle.putBoolean("displayZoomControls", enabled);
            return this;
        }

        public WebSettingsBundleBuilder loadWithOverviewMode(boolean enabled) {
            _bundle.putBoolean("loadWithOverviewMode", enabled);
            return this;
        }

        public WebSettingsBundleBuilder useWideViewPort(boolean enabled) {
            _bundle.putBoolean("useWideViewPort", enabled);
            return this;
        }

        public WebSettingsBundleBuilder layoutAlgorithm(WebSettings.LayoutAlgorithm algorithm) {
            // Stored by name; onCreateView turns it back into the enum with valueOf.
            _bundle.putString("layoutAlgorithm", algorithm.name());
            return this;
        }

        public void attachToArguments(Bundle arguments) {
            // The settings go under ARG_WEB_SETTINGS, where onCreateView looks for them.
            arguments.putBundle(ARG_WEB_SETTINGS, _bundle);
        }
    }
}
