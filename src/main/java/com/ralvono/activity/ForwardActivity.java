/*
 * Hosts a conversation fragment in forward mode so the user can choose where to send an existing
 * message. The message id comes from the intent and is passed to the fragment with an isForward
 * flag of 1, and the fragment is added to the v_contain container.
 */
package com.ralvono.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ralvono.R;
import com.ralvono.fragment.VStackConversationFragment;

public class ForwardActivity extends CusActionbarActivity
{
    private int msgForwardId;
    private int forwardId;
    private String forwardName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.azstack_activity_contain);
        getSupportActionBar().setTitle(R.string.azstack_forward);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Defaults to -1 when the caller gives no message id, and that value is passed to the
        // fragment as-is.
        msgForwardId = getIntent().getIntExtra("msgForwardId", -1);
        forwardId = getIntent().getIntExtra("forwardId", 0);
        forwardName = getIntent().getStringExtra("forwardName");
        VStackConversationFragment fragment = new VStackConversationFragment();
        Bundle bundle = new Bundle();
        // The fragment receives the forward flag as the int 1, along with the message id.
        bundle.putInt("isForward", 1);
        bundle.putInt("msgForwardId", msgForwardId);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.v_contain, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Zải quyết trường hợp người dùng click vào icon Back ỏ trên action bar
        switch (item.getItemId())
        {
            // The up arrow goes through onBackPressed, which in the base class finishes the
            // activity.
            case android.R.id.home:
                // Sử dụng onBackPressed để có thể tận dụng luôn :)
                onBackPressed();
        }

        // Returns true for every item, so menu selections never reach the default handling.
        return true;
    }
}
