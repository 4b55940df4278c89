package com.ralvono.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.ralvono.VStackClient;

/**
 * Base of the library's fragments: the progress dialog and a click callback subclasses can
 * pass as View.OnClickListener, as CusActionbarActivity gives the activities.
 */
public class MFragment extends Fragment implements View.OnClickListener {
    ProgressDialogFragment progressDialog;

    /**
     * Each call replaces the progressDialog reference, so dismissProgressDialog closes only the
     * latest dialog. Errors while showing are printed and ignored.
     */
    final void showProgressDialog(String message) {
        try {
            progressDialog = ProgressDialogFragment.newInstance(message);
            progressDialog.show(getFragmentManager(), VStackClient.getInstance().getAppName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void dismissProgressDialog() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }
}
