/*
 * Action bar base activity for call screens: it styles the bar with the header color and keeps the
 * keyboard hidden, but it does not contact VStackClient on creation. Lifecycle handling matches
 * the chat base: AppState.isRefreshing is true while the activity is resumed, and the badge count
 * updates on pause. As a Worker it sleeps in doWork for the overtime tag, then in end dismisses a
 * visible progress dialog and shows the overtime toast.
 */
package com.ralvono.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.ralvono.R;
import com.ralvono.VStackUIOptions;
import com.ralvono.fragment.ProgressDialogFragment;
import com.ralvono.service.NotificationHelper;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.Worker;

public class CusActionbarCallActivity extends AppCompatActivity implements View.OnClickListener, Worker
{
    /**
     * Only work whose args[0] equals this tag triggers the sleep in doWork and the dialog check in
     * end.
     */
    private static String overTimeTag = "over_time";
    /**
     * Static, so one sleep duration is shared by every call screen.
     */
    private static int sleepMillis;
    private ProgressDialogFragment progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar!=null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            // Raw pixel value of 0.5, not converted from dp, so this gives a thinner shadow than
            // the chat base's 10dp.
            actionBar.setElevation(0.5f);
            actionBar.setBackgroundDrawable(new ColorDrawable(VStackUIOptions.getInstance(this).getHeaderColor()));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // True only while a screen built on this class is in the foreground.
        AppState.isRefreshing = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppState.isRefreshing = false;
        NotificationHelper.updateBadgeCount();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the screen at once instead of the default back handling.
        finish();
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void start()
    {
    }

    @Override
    public void doWork(Object ... args)
    {
        // A non-String first argument throws a ClassCastException here.
        if (((String) args[0]).equals(overTimeTag))
        {
            try
            {
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void end(Object[] args)
    {
        if (((String) args[0]).equals(overTimeTag))
        {
            // The null check lets end run safely when no dialog was ever shown; the dialog is
            // dismissed only if the wait expired while it was still visible.
            if (progressDialog != null && progressDialog.isVisible())
            {
                progressDialog.dismiss();
                AzStackUtils.showCenteredToast(getApplicationContext(), getString(R.string.azstack_overtime));
            }
        }
    }
}
