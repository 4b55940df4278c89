/*
 * Base activity that styles the support action bar from the header color in VStackUIOptions, hides
 * the soft keyboard and asks VStackClient to reconnect on creation. While it is resumed,
 * AppState.isRefreshing is true, and the badge count is refreshed on pause. It also implements
 * Worker: doWork sleeps for sleepMillis when its first argument is the overtime tag, and end then
 * dismisses a still-visible progress dialog and shows an overtime toast.
 */
package com.ralvono.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackUIOptions;
import com.ralvono.fragment.ProgressDialogFragment;
import com.ralvono.service.NotificationHelper;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.Worker;

public class CusActionbarActivity extends AppCompatActivity implements View.OnClickListener, Worker
{
    /**
     * Tag that doWork and end check in args[0]; any other tag makes both methods do nothing here,
     * which leaves subclasses free to use their own tags.
     */
    private static String overTimeTag = "over_time";
    /**
     * Milliseconds doWork sleeps for the overtime tag; being static, the value is shared by every
     * instance.
     */
    private static int sleepMillis;
    ProgressDialogFragment progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, even if a text field takes focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            // The elevation is given as 10dp and converted to pixels, so its height matches across
            // screen densities.
            actionBar.setElevation(AzStackUtils.dpToPx(this, 10));

            actionBar.setBackgroundDrawable(new ColorDrawable(VStackUIOptions.getInstance(this).getHeaderColor()));
        }

        // Giúp vStack client luôn dc kết nối
        if (VStackClient.getInstance() != null)
            VStackClient.getInstance().connectIfDiconnect();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is true only between onResume and onPause of an activity built on this class.
        AppState.isRefreshing = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppState.isRefreshing = false;
        // The badge count is recomputed each time the user leaves the screen.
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
        // Back always closes this activity; subclasses such as FileExplorerActivity override this
        // to navigate within their own screens instead.
        finish();
    }

    @Override
    public void onClick(View v)
    {

    }

    public final void showProgressResId(int resId)
    {
        showProgressDialog(getString(resId));
    }

    final void showProgressDialog(String message)
    {
        try
        {
            // Each call builds a new fragment and replaces the stored reference, so
            // dismissProgressDialog only reaches the most recently shown dialog.
            progressDialog = ProgressDialogFragment.newInstance(message);
            // The app name is used as the fragment tag; any exception from showing is printed and
            // swallowed so the activity keeps running.
            progressDialog.show(getSupportFragmentManager(), VStackClient.getInstance().getAppName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected final void dismissProgressDialog()
    {
        try
        {
            // Calling this before any dialog was shown does nothing.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void start()
    {
    }

    @Override
    public void doWork(Object ... args)
    {
        // args[0] must be a String, otherwise the cast throws a ClassCastException.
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
            // Reached after doWork has finished its wait: if the dialog is still showing, the
            // operation ran past the timeout, so it is dismissed and the user is told.
            if (progressDialog.isVisible())
            {
                progressDialog.dismiss();
                AzStackUtils.showCenteredToast(getApplicationContext(), getString(R.string.azstack_overtime));
            }
        }
    }
}
