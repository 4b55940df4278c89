/*
 * Lists the sticker sets the server returns and keeps each set's downloaded flag current. onCreate
 * registers three local broadcast receivers, sends a LIST_STICKER_PACKET through PacketSender and
 * shows the loading view. The LIST_STICKER broadcast carrying "list_sticker" then fills the list,
 * or shows the empty text. DONE_LOAD_STICKER and DONE_DELETE_STICKER broadcasts, which
 * StickerDetailActivity sends, flip isDownloaded on the set with the matching id and hand the list
 * back to the adapter.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.adapter.StickerSetAdapter;
import com.ralvono.database.model.StickerSet;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.util.NotificationAction;

import java.util.List;

public class StickerListActivity extends CusActionbarActivity {

    /*
     * UI
     */
    ListView stickerListView;
    View loadingView;
    /**
     * A new adapter is created each time a list arrives; the done receivers refresh it through
     * setStickerSets.
     */
    StickerSetAdapter adapter;
    /*
     * Data
     */
    List<StickerSet> stickers;
    /*
     * Receiver
     */
    private BroadcastReceiver listReceiver;
    private BroadcastReceiver doneLoadReceiver;
    private BroadcastReceiver doneDeleteReceiver;
    TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_list_sticker);
        getSupportActionBar().setTitle(R.string.azstack_sticker_detail_title);
        stickerListView = (ListView) findViewById(R.id.lv_stickers);
        loadingView = findViewById(R.id.v_loading);
        emptyText = (TextView) findViewById(R.id.tv_no_sticker);

        // Register listener
        IntentFilter iff = new IntentFilter(NotificationAction.LIST_STICKER.key);
        // Each list broadcast replaces stickers and the adapter. A null or empty list hides the
        // ListView and shows emptyText instead.
        listReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadingView.setVisibility(View.GONE);
                stickers = intent.getParcelableArrayListExtra("list_sticker");
                if (stickers != null && stickers.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                    adapter = new StickerSetAdapter(StickerListActivity.this, stickers);
                    stickerListView.setAdapter(adapter);
                    stickerListView.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    stickerListView.setVisibility(View.GONE);
                }

            }
        };
        // The receivers are registered before the request packet is sent at the end of onCreate,
        // so the list broadcast already has a receiver when the reply comes.
        LocalBroadcastManager.getInstance(StickerListActivity.this).registerReceiver(listReceiver, iff);

        IntentFilter iff2 = new IntentFilter(NotificationAction.DONE_LOAD_STICKER.key);
        doneLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id defaults to 0 if the extra is missing. Only the first set with that id is
                // changed, and stickers must already hold a list from listReceiver.
                int stickerId = intent.getIntExtra("id", 0);
                for (int i = 0; i < stickers.size(); i++) {
                    if (stickers.get(i).id == stickerId) {
                        stickers.get(i).isDownloaded = true;
                        adapter.setStickerSets(stickers);
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(StickerListActivity.this).registerReceiver(doneLoadReceiver, iff2);

        IntentFilter iff3 = new IntentFilter(NotificationAction.DONE_DELETE_STICKER.key);
        doneDeleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This mirrors doneLoadReceiver but clears isDownloaded for the matching id.
                int stickerId = intent.getIntExtra("id", 0);
                for (int i = 0; i < stickers.size(); i++) {
                    if (stickers.get(i).id == stickerId) {
                        stickers.get(i).isDownloaded = false;
                        adapter.setStickerSets(stickers);
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(StickerListActivity.this).registerReceiver(doneDeleteReceiver, iff3);

        // Requests the list. Both the ListView and emptyText stay hidden behind loadingView until
        // listReceiver handles the reply.
        Packet stickerPacket = new Packet(PacketType.LIST_STICKER_PACKET);
        PacketSender.getInstance().send(stickerPacket);
        emptyText.setVisibility(View.GONE);
        stickerListView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The receivers are unregistered after super.onBackPressed; onDestroy unregisters the same
        // three again.
        LocalBroadcastManager.getInstance(StickerListActivity.this).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(StickerListActivity.this).unregisterReceiver(doneLoadReceiver);
        LocalBroadcastManager.getInstance(StickerListActivity.this).unregisterReceiver(doneDeleteReceiver);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(StickerListActivity.this).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(StickerListActivity.this).unregisterReceiver(doneLoadReceiver);
        LocalBroadcastManager.getInstance(StickerListActivity.this).unregisterReceiver(doneDeleteReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow is handled as back, which also unregisters the receivers.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
