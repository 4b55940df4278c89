/*
 * Lists chat rooms and opens the chosen one in ChatRoomActivity, keeping one active room in
 * ChatRoomState. onCreateView shows a progress dialog and sends a LIST_ROOM packet; the rooms
 * themselves come from a LOAD_ROOM local broadcast, which closes the dialog and builds a new
 * GroupAdapter. UPDATE_MEMBER_ROOM broadcasts patch matching rooms in the adapter's list. Both
 * receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.ralvono.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvono.R;
import com.ralvono.activity.ChatRoomActivity;
import com.ralvono.adapter.GroupAdapter;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.database.model.AzRoom;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class VStackListRoomFragment extends MFragment {

    /**
     * Set in onCreateView; roomLoadReceiver needs it to be non-null when it attaches the adapter.
     */
    ListView listView;
    /**
     * Replaced by each LOAD_ROOM list and indexed by click position, which matches the adapter
     * because both use the same list.
     */
    List<AzRoom> rooms = new ArrayList<>();
    GroupAdapter adapter;

    private BroadcastReceiver roomLoadReceiver, memberUpdateReceiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables options menu callbacks for this fragment.
        setHasOptionsMenu(true);

        // Room list loaded.
        IntentFilter roomLoadFilter = new IntentFilter(NotificationAction.LOAD_ROOM.key);
        roomLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each load closes the progress dialog opened in onCreateView.
                dismissProgressDialog();
                rooms = intent.getParcelableArrayListExtra("list_room");
                // A fresh adapter is built on every load instead of updating the previous one.
                adapter = new GroupAdapter(getActivity(), rooms);
                listView.setAdapter(adapter);


            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(roomLoadReceiver, roomLoadFilter);

        // Room member update.
        IntentFilter memberUpdateFilter = new IntentFilter(NotificationAction.UPDATE_MEMBER_ROOM.key);
        memberUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing r defaults to 0 and so counts as success. Every room whose id equals
                // the roomId extra gets f set to the type extra. If this arrives before the first
                // load, adapter is null and the exception is caught here.
                int r = intent.getIntExtra("r", 0);
                int action = intent.getIntExtra("type", 0);
                int uid = intent.getIntExtra("roomId", 0);
                if(r==0) { // Store the update type on the matching room.
                    try {
                        for (AzRoom member : adapter.rooms) {
                            if (member.id == uid) {
                                member.f = action;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(memberUpdateReceiver, memberUpdateFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.azstack_fragment_list_room, null);
        listView = (ListView) view.findViewById(R.id.lv_list_room);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AzRoom room = rooms.get(position);
                // With no active room, the conversation starts before the activity opens. The same
                // room (equal id) opens without restarting. A different room needs confirmation
                // first.
                if (ChatRoomState.Holder.getInstance().room == null) {
                    Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
                    intent.putExtra("room", room.id);
                    intent.putExtra("room_name", room.name);
                    // The room is made active on the holder before the activity starts.
                    ChatRoomState.Holder.getInstance().startConversation(room);
                    startActivity(intent);
                } else if (ChatRoomState.Holder.getInstance().room.id == room.id) { // Do nothing to join same group.
                    Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
                    intent.putExtra("room", room.id);
                    intent.putExtra("room_name", room.name);
                    startActivity(intent);
                } else { // Show notification while join to another group.
                    final MessageDialog dialog = new MessageDialog(getActivity());
                    dialog.setContent(getString(R.string.azstack_content_leave_room_and_join_new_room,
                            ChatRoomState.Holder.getInstance().room.name, room.name));
                    dialog.setNegativeButton(getString(R.string.azstack_cancel), new MessageDialog.ClickCallback() {
                        @Override
                        public void onClick() {
                        }
                    });
                    dialog.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
                            intent.putExtra("room", room.id);
                            intent.putExtra("room_name", room.name);
                            // reset runs on the holder before startConversation for the new room,
                            // and only on OK; Cancel leaves the current room active.
                            ChatRoomState.Holder.getInstance().reset();
                            ChatRoomState.Holder.getInstance().startConversation(room);
                            startActivity(intent);
                        }
                    });
                    // The user must choose a button; tapping outside does not dismiss the dialog.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        });
        // The dialog stays up until roomLoadReceiver dismisses it.
        showProgressDialog(getString(R.string.azstack_loading));
        ChatPacketSender sessionManager = AppState.sessionManager;
        // A bare LIST_ROOM packet goes through the PacketSender singleton; the result arrives
        // through the LOAD_ROOM receiver, not as a return value here.
        Packet packet = new Packet(PacketType.LIST_ROOM);
        PacketSender.getInstance().send(packet);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(roomLoadReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(memberUpdateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
