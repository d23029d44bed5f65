/*
 * Shows an AlertDialog with one EditText under a title taken from the arguments, and reports the
 * outcome to the listener given by setListener. OK passes the typed text to onTextDialogComplete.
 * Cancel, and a cancel such as Back that reaches onCancel, both call onTextDialogCancelled. The
 * listener is held only in a field and not in the arguments, so a fragment rebuilt by the
 * framework reports to no one until setListener is called again.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * A dialog asking for a line of text; OK hands the text to the listener, Cancel or Back reports
 * the cancel.
 */
public class TextDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "com.quavaren.wallaby.TITLE";

    /**
     * May stay null; every callback site checks it first.
     */
    private TextDialogFragmentListener _listener;
    /**
     * Set in onCreateDialog; the OK handler reads it when clicked, so it sees the view of the
     * dialog being shown.
     */
    private EditText _text;

    public static TextDialogFragment newInstance(String title) {
        TextDialogFragment fragment = new TextDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(TextDialogFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        _text = new EditText(getActivity());

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setView(_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener the click does nothing beyond the dialog's own
                        // dismissal.
                        if (_listener != null) {
                            _listener.onTextDialogComplete(TextDialogFragment.this, _text.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_listener != null) {
                            _listener.onTextDialogCancelled(TextDialogFragment.this);
                        }
                    }
                })
                .create();
    }

    /**
     * The negative button dismisses rather than cancels, so a single cancel is reported whichever
     * way the user backs out.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (_listener != null) {
            _listener.onTextDialogCancelled(this);
        }
    }

    /**
     * Each callback passes the fragment itself, so one listener can tell several dialogs apart.
     */
    public interface TextDialogFragmentListener {
        void onTextDialogComplete(TextDialogFragment dialog, String message);

        void onTextDialogCancelled(TextDialogFragment dialog);
    }
}
