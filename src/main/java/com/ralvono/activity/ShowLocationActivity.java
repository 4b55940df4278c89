package com.ralvono.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralvono.R;

/**
 * Shows the place a location message carries: its title ("address" extra) and its coordinates
 * ("latitude", "longitude" extras, as the location rows pass them).
 */
public class ShowLocationActivity extends CusActionbarActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_show_location);
        getSupportActionBar().setTitle(R.string.azstack_location);
        ((TextView) findViewById(R.id.tv_address)).setText(getIntent().getStringExtra("address"));
        ((TextView) findViewById(R.id.tv_coordinates)).setText(
                getIntent().getStringExtra("latitude") + ", " + getIntent().getStringExtra("longitude"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
