// Stand-in for the Facebook SDK 3.x com.facebook.widget.WebDialog: a dialog showing a www.facebook.com
// dialog page (here the feed dialog) in a web view, the URL going through QuavaRenVolley.rewriteUrl.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Session;
import com.quavaren.volley.QuavaRenVolley;

public class WebDialog extends Dialog {
    private WebDialog(Context context, String url) {
        super(context);
        WebView webView = new WebView(context);
        // Unlike the SDK dialog, nothing watches for the dialog's completion redirect, so no
        // result is reported and the dialog stays open.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(QuavaRenVolley.rewriteUrl(context, url));
        setContentView(webView);
    }

    public static class FeedDialogBuilder {
        private final Context _context;
        private final Uri.Builder _uri = Uri.parse("https://www.facebook.com/dialog/feed").buildUpon();

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            _context = context;
            _uri.appendQueryParameter("app_id", session.getApplicationId())
                .appendQueryParameter("access_token", session.getAccessToken());
            for (String key : parameters.keySet()) {
                if (parameters.get(key) != null) {
                    _uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
                }
            }
        }

        public WebDialog build() {
            return new WebDialog(_context, _uri.build().toString());
        }
    }
}
