/*
 * Builds a ProgressDialog whose message, given as a string resource id, and indeterminate flag are
 * both kept in the fragment's arguments bundle and read back each time the dialog is created.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with a message.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE_ID = "com.quavaren.wallaby.MESSAGE_ID";
    private static final String ARG_INDETERMINATE = "com.quavaren.wallaby.INDETERMINATE";

    /**
     * The id is resolved with getString only when the dialog is created, so it must name a string
     * resource.
     */
    public static ProgressDialogFragment newInstance(int messageId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes into the bundle made by newInstance, so call it on an instance from there and before
     * the dialog is created. Left unset, the flag reads as false and the dialog is determinate.
     */
    public void setIndeterminate(boolean indeterminate) {
        getArguments().putBoolean(ARG_INDETERMINATE, indeterminate);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(getArguments().getBoolean(ARG_INDETERMINATE));
        dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE_ID)));
        return dialog;
    }
}
