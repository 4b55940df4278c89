/*
 * Loads VStackRecentFragment into the v_contain container of the shared container layout, and
 * makes the action bar's home button act as back.
 */
package com.ralvono.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralvono.R;
import com.ralvono.fragment.VStackRecentFragment;

/**
 * Hosts the call history, VStackClient.viewCallHistory.
 */
public class RecentActivity extends CusActionbarActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_contain);
        getSupportFragmentManager().beginTransaction().add(R.id.v_contain, new VStackRecentFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home runs onBackPressed and still passes the item to super, whose result is returned.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
