/*
 * Shows a list of choices whose title id, items and cancel flag are stored in the arguments bundle
 * and read back in onCreateDialog, so the dialog can be rebuilt after recreation. A tap reports
 * the item's index in the items array to the listener held in a field, and callers map that index
 * back to their own meaning.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog that lists choices; a tap on one reports its index to the listener.
 */
public class ListDialogFragment extends DialogFragment {
    private static final String ARG_TITLE_ID = "com.quavaren.wallaby.TITLE_ID";
    private static final String ARG_ITEMS = "com.quavaren.wallaby.ITEMS";
    private static final String ARG_SHOW_CANCEL = "com.quavaren.wallaby.SHOW_CANCEL";

    private ListDialogFragmentListener _listener;

    /**
     * A title id of 0 shows no title.
     */
    public static ListDialogFragment newInstance(int titleId, String[] items, boolean showCancel) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        // The array's order fixes the index reported for each row.
        args.putStringArray(ARG_ITEMS, items);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int titleId = args.getInt(ARG_TITLE_ID);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        // A tap on a row also closes the dialog, as simple item lists in an AlertDialog do.
        builder.setItems(args.getStringArray(ARG_ITEMS), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener, a tap only closes the dialog.
                if (_listener != null) {
                    _listener.onListItemSelected(ListDialogFragment.this, which);
                }
            }
        });

        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            // The Cancel button has no listener of its own, so it only closes the dialog and the
            // choice listener is not called.
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        return builder.create();
    }

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialogFragment, int which);
    }
}
