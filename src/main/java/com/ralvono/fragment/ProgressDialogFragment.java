/*
 * The message is kept in the fragment's arguments rather than a field, so onCreateDialog can read
 * it again when the system recreates the fragment.
 */
package com.ralvono.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Spinner dialog with a message, shown by showProgressDialog of the base activity and fragment.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Relies on newInstance: only there are the arguments set that carry the message.
        dialog.setMessage(getArguments().getString("message"));
        // Indeterminate, so the dialog shows a spinner with no progress value.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
