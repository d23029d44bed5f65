/*
 * Shows a dialog whose layout holds the AdView a Xapp preroll plays in. It uses
 * PrerollDialogFragment's colour arguments and close button. Once the view tree exists,
 * onViewCreated passes the AdView to the listener. Closing by the button or by cancelling both
 * report onPrerollDialogClosed.
 */
package com.quavaren.wallaby;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import xappmedia.sdk.AdView;

/**
 * Hosts the view a Xapp ad plays in. The listener gets the view once it exists.
 */
public class PrerollXappDialogFragment extends DialogFragment {
    private PrerollDialogFragment.PrerollDialogListener _listener;

    public static PrerollXappDialogFragment newInstance(int backgroundColor, int foregroundColor) {
        final PrerollXappDialogFragment fragment = new PrerollXappDialogFragment();
        // Only the colours are set. There is no link or image flag, because the ad supplies its
        // own content.
        fragment.setArguments(PrerollDialogFragment.createColorArguments(backgroundColor, foregroundColor));
        return fragment;
    }

    public void setListener(PrerollDialogFragment.PrerollDialogListener listener) {
        _listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_preroll_xapp_dialog, container, false);
        // Captures the current listener, so call setListener before the view is created.
        PrerollDialogFragment.setUpCloseButton(view, this, _listener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (_listener != null) {
            // onViewCreated runs after onCreateView returns, so the AdView is already inflated
            // here. With a null listener the AdView is never handed out.
            _listener.onXappAdViewReady((AdView) view.findViewById(R.id.prerollAdView));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling does not pass through the close button's handler, so the listener is told
        // here.
        super.onCancel(dialog);
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }
}
