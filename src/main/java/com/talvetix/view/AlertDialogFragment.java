/*
 * Shows a message dialog built only through the newInstance overloads. Each overload funnels into
 * a private one that stores every value in the arguments bundle, so onCreateDialog can rebuild the
 * dialog after recreation. A non-zero resource id takes precedence over the matching string.
 * Button taps go to the listener set by setAlertDialogFragmentListener, which lives in a field and
 * not in the arguments.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message dialog with an OK button and, when asked for, a Cancel button. Title and message are
 * given as strings or string resources.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Each text has two keys, one for a resource id and one for a plain string; onCreateDialog
     * reads the id first.
     */
    private static final String ARG_TITLE = "com.quavaren.wallaby.TITLE";
    private static final String ARG_TITLE_ID = "com.quavaren.wallaby.TITLE_ID";
    private static final String ARG_MESSAGE = "com.quavaren.wallaby.MESSAGE";
    private static final String ARG_MESSAGE_ID = "com.quavaren.wallaby.MESSAGE_ID";
    private static final String ARG_SHOW_CANCEL = "com.quavaren.wallaby.SHOW_CANCEL";

    private AlertDialogFragmentListener _listener;

    public static AlertDialogFragment newInstance(int messageId, boolean showCancel) {
        // With title id 0 and a null title, onCreateDialog falls through to a null title string.
        return newInstance(0, null, messageId, null, showCancel);
    }

    public static AlertDialogFragment newInstance(String message, boolean showCancel) {
        return newInstance(0, null, 0, message, showCancel);
    }

    public static AlertDialogFragment newInstance(int titleId, int messageId, boolean showCancel) {
        return newInstance(titleId, null, messageId, null, showCancel);
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
        return newInstance(0, title, 0, message, showCancel);
    }

    /**
     * 0 means "no resource", since Android never issues 0 as a resource id. For example,
     * newInstance(R.string.x, false) stores titleId 0, title null, messageId R.string.x, message
     * null and showCancel false.
     */
    private static AlertDialogFragment newInstance(int titleId, String title, int messageId, String message, boolean showCancel) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        // All five values are always put, even zero or null ones, so the reads in onCreateDialog
        // see exactly what the caller chose.
        args.putInt(ARG_TITLE_ID, titleId);
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener does not survive recreation; until it is set again, taps only close the dialog.
     */
    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // An id wins when both are present; only the private factory could set both, and no public
        // overload does.
        int titleId = args.getInt(ARG_TITLE_ID);
        if (titleId != 0) {
            builder.setTitle(titleId);
        } else {
            builder.setTitle(args.getString(ARG_TITLE));
        }

        int messageId = args.getInt(ARG_MESSAGE_ID);
        if (messageId != 0) {
            builder.setMessage(messageId);
        } else {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }

        // OK is always shown; the dialog closes itself after the click, and the listener is only
        // told about it.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_listener != null) {
                    _listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
                }
            }
        });

        // Cancel appears only when asked for; cancelling with Back or by touching outside calls
        // neither listener method.
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
                    }
                }
            });
        }

        return builder.create();
    }

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment fragment);

        void onAlertDialogNegativeButton(AlertDialogFragment fragment);
    }
}
