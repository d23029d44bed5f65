/*
 * Shows a preroll's companion content in a dialog, loading either an image link through the
 * activity's image loader or a web page into a WebView, and tells a PrerollDialogListener when the
 * dialog closes. newInstance stores the link, the image flag and two colours in the arguments
 * Bundle, and onCreateView reads them back. createColorArguments and setUpCloseButton are
 * package-level so PrerollXappDialogFragment gets the same colour keys and close behaviour. Call
 * setListener before the view is created, because setUpCloseButton captures the listener at that
 * moment.
 */
package com.quavaren.wallaby;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.volley.VolleyProvider;

import xappmedia.sdk.AdView;

/**
 * Shows a preroll's companion, an image or a web page, while the preroll plays. Only the user
 * closing it is reported to the listener.
 */
public class PrerollDialogFragment extends DialogFragment {
    /**
     * Argument keys. The two colour keys are also read by setUpCloseButton for the Xapp dialog,
     * whose arguments hold only those two.
     */
    private static final String ARG_LINK = "com.quavaren.wallaby.LINK";
    private static final String ARG_IS_IMAGE = "com.quavaren.wallaby.IS_IMAGE";
    private static final String ARG_BACKGROUND = "com.quavaren.wallaby.BACKGROUND_COLOR";
    private static final String ARG_FOREGROUND = "com.quavaren.wallaby.FOREGROUND_COLOR";

    public interface PrerollDialogListener {
        void onPrerollDialogClosed();

        /**
         * Only PrerollXappDialogFragment calls this, from onViewCreated. This dialog never does.
         */
        void onXappAdViewReady(AdView adView);
    }

    /**
     * Not kept in the arguments, so it exists only on this instance. Every use checks it for null
     * first.
     */
    private PrerollDialogListener _listener;

    public static PrerollDialogFragment newInstance(String companionLink, boolean isCompanionImage, int backgroundColor, int foregroundColor) {
        final PrerollDialogFragment fragment = new PrerollDialogFragment();
        final Bundle args = createColorArguments(backgroundColor, foregroundColor);
        args.putString(ARG_LINK, companionLink);
        args.putBoolean(ARG_IS_IMAGE, isCompanionImage);
        fragment.setArguments(args);
        return fragment;
    }

    static Bundle createColorArguments(int backgroundColor, int foregroundColor) {
        // A capacity of 4 leaves room for the link and image flag that newInstance adds. The Xapp
        // dialog uses only the two colours.
        final Bundle args = new Bundle(4);
        args.putInt(ARG_BACKGROUND, backgroundColor);
        args.putInt(ARG_FOREGROUND, foregroundColor);
        return args;
    }

    public void setListener(PrerollDialogListener listener) {
        _listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final View view = inflater.inflate(R.layout.fragment_preroll_dialog, container, false);
        final String link = args.getString(ARG_LINK);
        // With a null link, neither companion view is made visible, so only the coloured
        // background and the close button show.
        if (link != null) {
            if (args.getBoolean(ARG_IS_IMAGE)) {
                final NetworkImageView image = (NetworkImageView) view.findViewById(R.id.prerollImage);
                image.setVisibility(View.VISIBLE);
                // The hosting activity must implement VolleyProvider, or this cast throws
                // ClassCastException.
                image.setImageUrl(link, ((VolleyProvider) getActivity()).getImageLoader());
            } else {
                final WebView web = (WebView) view.findViewById(R.id.prerollWebView);
                web.setVisibility(View.VISIBLE);
                web.loadUrl(QuavaRenVolley.rewriteUrl(getActivity(), link));
            }
        }
        // This passes the listener held right now. A setListener call after onCreateView does not
        // reach the close button.
        setUpCloseButton(view, this, _listener);
        return view;
    }

    /**
     * Colours the dialog and makes its close button dismiss it and tell the listener.
     */
    static void setUpCloseButton(View view, final DialogFragment dialog, final PrerollDialogListener listener) {
        final Bundle args = dialog.getArguments();
        // Both colour keys are present whenever the fragment came from either class's newInstance.
        view.setBackgroundColor(args.getInt(ARG_BACKGROUND));
        final Button close = (Button) view.findViewById(R.id.prerollCloseButton);
        close.setTextColor(args.getInt(ARG_FOREGROUND));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not trigger onCancel, so a button close reaches the listener only
                // once, through this call.
                dialog.dismiss();
                if (listener != null) {
                    listener.onPrerollDialogClosed();
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on back press or an outside touch, which cancel the dialog without going through
        // the close button.
        super.onCancel(dialog);
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }
}
