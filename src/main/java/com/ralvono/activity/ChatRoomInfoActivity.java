/*
 * Screen that lists a chat room's members and listens for room join and leave events. The room id
 * and name come from the ChatRoomState singleton when it holds a room, and otherwise from the
 * launching intent's extras. The member list is the list object held by ChatRoomState, handed
 * straight to the adapter. Five local broadcast receivers are registered in onCreate and released
 * together by unregisterReceivers, which runs on back press and on destroy.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralvono.R;
import com.ralvono.adapter.ContactAdapter;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.NotificationAction;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomInfoActivity extends CusActionbarActivity
{
  ContactAdapter memberAdapter;
  /**
   * Starts empty but is replaced in onCreate by the contacts list held by ChatRoomState.
   */
  List<AzContact> members = new ArrayList<>();
  private LinearLayout joinRoomButton;
  private BroadcastReceiver joinRoomReceiver;
  private BroadcastReceiver joinRoomResponseReceiver;
  private BroadcastReceiver roomInfoReceiver;
  private BroadcastReceiver leaveRoomReceiver;
  private BroadcastReceiver leaveRoomResponseReceiver;
  /**
   * Read by the leave-room confirmation callback to name the room to leave.
   */
  int roomId;
  private String roomName;
  ListView groupListView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.azstack_activity_group_list);
    Bundle extras = getIntent().getExtras();
    if (ChatRoomState.Holder.getInstance().room != null)
    {
      this.roomId = ChatRoomState.Holder.getInstance().room.id;
      this.roomName = ChatRoomState.Holder.getInstance().room.name;
    }
    else
    {
      // With no room in ChatRoomState, the id falls back to 0 when the extra is missing. The
      // extras bundle itself must be present, because getInt is called on it directly.
      this.roomId = extras.getInt("room", 0);
      this.roomName = extras.getString("room_name");
    }
    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#f9f9f9"));
    ActionBar actionBar = getSupportActionBar();
    actionBar.setBackgroundDrawable(colorDrawable);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setTitle(this.roomName);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    // The progress dialog is dismissed a few lines later in the same call, right after the list
    // view is looked up.
    showProgressResId(R.string.azstack_loading);
    ((RelativeLayout)findViewById(R.id.layout_list)).setBackgroundColor(getResources().getColor(R.color.azstack_white));
    this.groupListView = ((ListView)findViewById(R.id.groups));
    dismissProgressDialog();
    // Assigns the shared list reference from ChatRoomState rather than building a new list.
    this.members = ChatRoomState.Holder.getInstance().contacts;
    this.memberAdapter = new ContactAdapter(this, this.members);
    this.groupListView.setAdapter(this.memberAdapter);
    this.joinRoomButton = ((LinearLayout)findViewById(R.id.btn_join_room));
    // The join button starts hidden (GONE), with its click listener already attached below.
    this.joinRoomButton.setVisibility(View.GONE);
    this.joinRoomButton.setOnClickListener(new JoinRoomClickListener(this));
    this.groupListView.setOnItemClickListener(new MemberItemClickListener(this));
    // Five local receivers are registered here. Each must be released in unregisterReceivers,
    // which runs from onBackPressed, from the leave-room response and from onDestroy.
    IntentFilter intentFilter = new IntentFilter(NotificationAction.JOIN_ROOM.key);
    this.joinRoomReceiver = new JoinRoomReceiver(this);
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.joinRoomReceiver, intentFilter);
    intentFilter = new IntentFilter(NotificationAction.JOIN_ROOM_INFO.key);
    this.roomInfoReceiver = new RoomInfoReceiver(this);
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.roomInfoReceiver, intentFilter);
    intentFilter = new IntentFilter(NotificationAction.JOIN_ROOM_RESPONE.key);
    this.joinRoomResponseReceiver = new JoinRoomResponseReceiver(this);
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.joinRoomResponseReceiver, intentFilter);
    intentFilter = new IntentFilter(NotificationAction.LEAVE_ROOM.key);
    this.leaveRoomReceiver = new LeaveRoomReceiver(this);
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.leaveRoomReceiver, intentFilter);
    intentFilter = new IntentFilter(NotificationAction.LEAVE_ROOM_RESPONSE.key);
    this.leaveRoomResponseReceiver = new LeaveRoomResponseReceiver(this);
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.leaveRoomResponseReceiver, intentFilter);
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    // Receivers are released after the superclass handles back, and again in onDestroy, so
    // unregisterReceivers can run twice for one screen.
    super.onBackPressed();
    unregisterReceivers();
  }

  @Override
  public void onDestroy()
  {
    unregisterReceivers();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returns true without inflating any menu items.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The home (up) arrow is treated like the back key, which also releases the receivers; the
    // call still falls through to the superclass.
    if (item.getItemId() == android.R.id.home)
      onBackPressed();
    return super.onOptionsItemSelected(item);
  }

  final void unregisterReceivers()
  {
    // Releases the same five receivers that onCreate registered, one per field.
    LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(this.joinRoomReceiver);
    LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(this.joinRoomResponseReceiver);
    LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(this.roomInfoReceiver);
    LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(this.leaveRoomReceiver);
    LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(this.leaveRoomResponseReceiver);
  }
}
