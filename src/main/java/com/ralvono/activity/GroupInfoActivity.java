/*
 * Shows and manages the info screen of a chat group, a broadcast list (mode 3) or a channel (mode
 * 4). onCreate wires the views and the click handlers. onResume registers the local broadcast
 * receivers, loads the stored group and asks the session manager for fresh info, and onPause
 * unregisters those receivers. Loading goes through BackgroundTask: doWork reads the group from
 * AppState.contactDao, and end fills the name, avatar, sorted member list, count and button
 * states. The fields group and members are replaced on each load and read by every handler and
 * receiver, so most handlers need a load to have set group first.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackOptions;
import com.ralvono.VStackUIOptions;
import com.ralvono.adapter.MemberListAdapter;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.listener.VStackGroupListener;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.view.ExpandableHeightListView;
import com.ralvono.view.dialog.EnterNameDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides the activity callbacks, start, doWork and end take the action string that loadGroupInfo
 * hands to BackgroundTask.execute, and only infoRequestAction is acted on.
 */
public class GroupInfoActivity extends CusActionbarActivity {
    /**
     * Read from the "userId" extra, defaulting to 0. It is the id used in every request and in
     * every receiver's group check.
     */
    int groupId;
    /**
     * Read from the "mode" extra, defaulting to -1. A value of 3 selects broadcast handling, 4
     * selects channel handling, and any other value means an ordinary group.
     */
    int mode;
    /**
     * Stays null until doWork first loads it. It is reassigned by doWork and by the leave-group
     * and remove-member receivers.
     */
    ContactGroup group;
    /**
     * Starts empty. Each load replaces it with group.getContacts() and then with the sorted list.
     * The add-member screens receive it as a parcelable list, and the owner handover scans it.
     */
    List<AzContact> members = new ArrayList<>();
    /**
     * Created on the first load that has members and reused after that through setMembers.
     */
    MemberListAdapter memberAdapter;

    /**
     * Key that loadGroupInfo passes to BackgroundTask. doWork and end compare it to decide whether
     * to load the group.
     */
    private final String infoRequestAction = "get_group_info";

    /**
     * New instances are created and registered in every onResume and removed in onPause, so
     * receivers only fire while the screen is in the foreground.
     */
    private BroadcastReceiver groupInfoReceiver,
            presenceReceiver,
            leaveChatGroupReceiver, renameReceiver, editInfoReceiver, renameNotificationReceiver, removeMemberReceiver;

    private BroadcastReceiver inviteReceiver;
    private View infoView, editButton;
    private ExpandableHeightListView memberList;
    private ImageView avatarView;
    private TextView memberCountView, messageButton, addMemberButton, leaveButton;
    TextView nameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CODE_TYPE 0 uses one layout with a fixed header color. CODE_TYPE 1 uses another layout
        // with the header color from VStackUIOptions.
        if(VStackOptions.CODE_TYPE == 0){
            setContentView(R.layout.azstack_activity_group_info);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xff3598dc));
        } else if(VStackOptions.CODE_TYPE == 1){
            setContentView(R.layout.emma_activity_group_info);
            VStackUIOptions options = VStackUIOptions.getInstance(this);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(options.getHeaderColor()));
        }
        // The id arrives under the "userId" key, the same key this screen uses when it opens
        // ChatGroupActivity.
        groupId = getIntent().getIntExtra("userId", 0);
        mode = getIntent().getIntExtra("mode", -1);
        // The title depends only on mode: broadcast info for 3, channel info for 4, group info
        // otherwise.
        if(mode == 3){
            getSupportActionBar().setTitle(R.string.azstack_broadcast_info_menu);
        } else if(mode == 4){
            getSupportActionBar().setTitle(R.string.azstack_channel_info);
        } else getSupportActionBar().setTitle(R.string.azstack_group_info_menu);

        infoView = (View) findViewById(R.id.v_info);
        memberList = (ExpandableHeightListView) findViewById(R.id.lv_member);
        memberList.setExpanded(true);
        avatarView = (ImageView) findViewById(R.id.imv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        memberCountView = (TextView) findViewById(R.id.tv_num_member);
        messageButton = (TextView) findViewById(R.id.btn_message);
        editButton = findViewById(R.id.btn_edit);
        addMemberButton = (TextView) findViewById(R.id.btn_add_member);
        leaveButton = (TextView) findViewById(R.id.btn_leave_group);
        // In broadcast mode the leave button is hidden. Channels and groups differ only in the
        // button's label.
        if(mode == 3)
        {
            leaveButton.setVisibility(View.GONE);
            leaveButton.setText(getString(R.string.azstack_btn_delete_broadcast));
        } else if(mode == 4){
            leaveButton.setText(getString(R.string.azstack_leave_channel));
        } else {
            leaveButton.setText(getString(R.string.azstack_leave_group_menu));
        }

        // A long press opens a one-item menu and then a confirmation dialog. Only OK in the
        // confirmation sends a request. The row position i indexes memberAdapter.members, so the
        // adapter's list must be in display order.
        memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Declared final so the nested dialog listeners can read the chosen member.
                final AzContact contact = memberAdapter.members.get(i);
                if(mode == 3){
                    // Broadcast mode needs no owner check: any member except the
                    // AppState.currentUserId user can be removed while the group is normal.
                    // Returning false leaves the long press unconsumed.
                    if(contact.userId == AppState.currentUserId || !group.isNormal()) return false;
                    final String item = getString(R.string.azstack_remove_from_broadcast);
                    final String message = getString(R.string.azstack_delete_member_broadcast_confirm);
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                    String[] items = new String[]{item};
                    // The list has a single entry at index 0. The menu dialog is dismissed
                    // whichever way it closes.
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if(item == 0){
                                AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                                builder.setMessage(message);
                                builder.setNegativeButton(R.string.azstack_cancel, null);
                                builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // The progress dialog stays up until a receiver dismisses
                                        // it: removeMemberReceiver for broadcasts,
                                        // leaveChatGroupReceiver for groups and channels.
                                        showProgressResId(R.string.azstack_loading);
                                        if(mode != 3){
                                            // A member is removed with the same LEAVE_CHAT_GROUP
                                            // packet used for leaving, with leaveUser naming the
                                            // member being removed.
                                            Packet packet = new Packet(PacketType.LEAVE_CHAT_GROUP);
                                            packet.put("group", Integer.valueOf(groupId));
                                            packet.put("leaveUser", Integer.valueOf(contact.userId));
                                            // Pre-increment: the shared
                                            // AppState.localMessageId counter advances first,
                                            // so every request carries a new msgId.
                                            packet.put("msgId", Integer.valueOf(++AppState.localMessageId));
                                            PacketSender.getInstance().send(packet);
                                            System.out.print("sendRequestLeaveGroupForMember: " + packet.toString() + "\n");
                                        } else if(mode == 3){
                                            // Broadcast removal sends a one-element list of user
                                            // ids to sendBroadcastEdit with the name slot null.
                                            // The rename path uses the same call the other way
                                            // round, with a name and a null list.
                                            List<Integer> removedUsers = new ArrayList<>();
                                            removedUsers.add(Integer.valueOf(contact.userId));
                                            AppState.sessionManager.sendBroadcastEdit(groupId, null, null,
                                                    removedUsers, ++AppState.localMessageId);
                                        }
                                    }
                                });
                                builder.create().show();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if(mode == 4){
                    // Channel members can be removed only by the owner and only while the group is
                    // normal. The AppState.currentUserId user can never be removed. Otherwise
                    // false leaves the press unconsumed.
                    if(group.ownerId == AppState.currentUserId && contact.userId != AppState.currentUserId && group.isNormal()){
                        // Channel removal uses the same two-dialog flow as broadcasts, with
                        // channel wording.
                        final String item = getString(R.string.azstack_remove_from_channel);
                        final String message = getString(R.string.azstack_delete_member_channel);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                        String[] items = new String[]{item};
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if(item == 0){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                                    builder.setMessage(message);
                                    builder.setNegativeButton(R.string.azstack_cancel, null);
                                    builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            showProgressResId(R.string.azstack_loading);
                                            if(mode != 3){
                                                // The server response arrives as a LEAVE_CHAT_GROUP
                                                // broadcast, and leaveChatGroupReceiver then reloads
                                                // the list and closes the progress dialog.
                                                Packet packet = new Packet(PacketType.LEAVE_CHAT_GROUP);
                                                packet.put("group", Integer.valueOf(groupId));
                                                packet.put("leaveUser", Integer.valueOf(contact.userId));
                                                packet.put("msgId", Integer.valueOf(++AppState.localMessageId));
                                                PacketSender.getInstance().send(packet);
                                                System.out.print("sendRequestLeaveGroupForMember: " + packet.toString() + "\n");
                                            } else if(mode == 3){
                                                List<Integer> removedUsers = new ArrayList<>();
                                                removedUsers.add(Integer.valueOf(contact.userId));
                                                AppState.sessionManager.sendBroadcastEdit(groupId, null, null,
                                                        removedUsers, ++AppState.localMessageId);
                                            }
                                        }
                                    });
                                    builder.create().show();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else return false;
                } else {
                    // Same rule as for channels: owner only, group normal, never the
                    // AppState.currentUserId user.
                    if(group.ownerId == AppState.currentUserId && contact.userId != AppState.currentUserId && group.isNormal()){
                        // Ordinary groups repeat the channel flow with group wording.
                        final String item = getString(R.string.azstack_remove_from_group);
                        final String message = getString(R.string.azstack_delete_member_confirm);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                        String[] items = new String[]{item};
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if(item == 0){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                                    builder.setMessage(message);
                                    builder.setNegativeButton(R.string.azstack_cancel, null);
                                    builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            showProgressResId(R.string.azstack_loading);
                                            if(mode != 3){
                                                // Same packet as for channels: the group id, the
                                                // removed member's id and a newly incremented msgId.
                                                Packet packet = new Packet(PacketType.LEAVE_CHAT_GROUP);
                                                packet.put("group", Integer.valueOf(groupId));
                                                packet.put("leaveUser", Integer.valueOf(contact.userId));
                                                packet.put("msgId", Integer.valueOf(++AppState.localMessageId));
                                                PacketSender.getInstance().send(packet);
                                                System.out.print("sendRequestLeaveGroupForMember: " + packet.toString() + "\n");
                                            } else if(mode == 3){
                                                List<Integer> removedUsers = new ArrayList<>();
                                                removedUsers.add(Integer.valueOf(contact.userId));
                                                AppState.sessionManager.sendBroadcastEdit(groupId, null, null,
                                                        removedUsers, ++AppState.localMessageId);
                                            }
                                        }
                                    });
                                    builder.create().show();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else return false;
                }
                // Reached only after a menu was shown. Returning true consumes the long press so
                // no click follows.
                return true;
            }
        });

        // A tap passes the member's remark to the registered user listener. Any exception is
        // printed and dropped, so a failing tap does nothing visible.
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    AzContact contact = memberAdapter.members.get(i);
                    VStackClient.getInstance().getUserListener().viewUserInfo(contact.remark);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In broadcast mode this button just goes back. Otherwise it opens
                // ChatGroupActivity with the id in "userId", adding mode 4 only for channels.
                if(mode == 3){
                    onBackPressed();
                } else {
                    Intent intent = new Intent(getBaseContext(), ChatGroupActivity.class);
                    intent.putExtra("userId", groupId);
                    if(mode == 4) intent.putExtra("mode", 4);
                    startActivity(intent);
                }

            }
        });

        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the user is not a normal member, adding is refused with a toast.
                if(!group.isNormal()){
                    AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
                } else {
                    // A registered VStackGroupListener takes over adding members entirely. Without
                    // one, a built-in picker is chosen from the SDK id, which counts as 0 when
                    // options are null.
                    VStackGroupListener groupListener = VStackClient.getInstance().getGroupListener();
                    if(groupListener != null){
                        groupListener.onAddUsersToGroup(groupId);
                    } else {
						VStackOptions options = VStackClient.getInstance().getOptions();
						int sdkId = 0;
						if(options != null){
							sdkId = options.getSdkId();
						}
                        // With SDK id 0, SelectContactChatGroupActivity is always opened with
                        // action 1, whatever the mode. Otherwise SelectContactPageActivity gets
                        // action 3, 4 or 1 to match the mode. Every branch uses request code 7,
                        // which onActivityResult does not handle.
                        if(sdkId == 0){
                            Intent intent = new Intent(getBaseContext(), SelectContactChatGroupActivity.class);
                            // The cast needs members to be an ArrayList of Parcelable elements at
                            // this moment, including after a load replaces it.
                            intent.putParcelableArrayListExtra("members", (ArrayList<? extends Parcelable>) members);
                            intent.putExtra("groupId", group.groupId);
                            intent.putExtra("action", 1);
                            startActivityForResult(intent, 7);
                        } else {
                            if(mode == 3){
                                Intent intent = new Intent(getBaseContext(), SelectContactPageActivity.class);
                                intent.putParcelableArrayListExtra("members", (ArrayList<? extends Parcelable>) members);
                                intent.putExtra("groupId", group.groupId);
                                intent.putExtra("action", 3);
                                intent.putExtra("mode", 3);
                                startActivityForResult(intent, 7);
                            } else if(mode == 4){
                                Intent intent = new Intent(getBaseContext(), SelectContactPageActivity.class);
                                intent.putParcelableArrayListExtra("members", (ArrayList<? extends Parcelable>) members);
                                intent.putExtra("groupId", group.groupId);
                                intent.putExtra("mode", 4);
                                intent.putExtra("action", 4);
                                startActivityForResult(intent, 7);
                            } else {
                                Intent intent = new Intent(getBaseContext(), SelectContactPageActivity.class);
                                intent.putParcelableArrayListExtra("members", (ArrayList<? extends Parcelable>) members);
                                intent.putExtra("groupId", group.groupId);
                                intent.putExtra("action", 1);
                                startActivityForResult(intent, 7);
                            }
                        }
                    }
                }
            }
        });

        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user who is no longer a normal member gets a mode-specific toast, and nothing
                // is sent.
                if(!group.isNormal()){
                    if(mode == 4) AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_channel));
                    else AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_not_member_of_group));
                } else if(mode == 4){
                    final String message = getString(R.string.azstack_leave_channel_confirm);
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.azstack_cancel, null);
                    builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // An owner who is the only member leaves with 0. An owner with others
                            // picks a successor. A non-owner passes -1, which leaveGroup does not
                            // use on the member path.
                            if(group.ownerId == AppState.currentUserId){
                                if(members.size() == 1){
                                    leaveGroup(0);
                                    return;
                                }
                                // the owner hands the group over to another member
                                AzContact max = members.get(0);
                                for (AzContact c: members){
                                    if(max.timestamp < c.timestamp || max.userId == AppState.currentUserId)
                                        max = c;
                                }
                                leaveGroup(max.userId);
                            } else leaveGroup(-1);
                        }
                    });
                    builder.create().show();
                } else {
                    final String message = getString(R.string.azstack_leave_group_confirm);
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.azstack_cancel, null);
                    builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The group branch repeats the channel logic exactly, with group
                            // wording in the confirmation.
                            if(group.ownerId == AppState.currentUserId){
                                if(members.size() == 1){
                                    leaveGroup(0);
                                    return;
                                }
                                // the owner hands the group over to another member
                                AzContact max = members.get(0);
                                for (AzContact c: members){
                                    if(max.timestamp < c.timestamp || max.userId == AppState.currentUserId)
                                        max = c;
                                }
                                leaveGroup(max.userId);
                            } else leaveGroup(-1);
                        }
                    });
                    builder.create().show();
                }
            }
        });

        // The inline edit button is always hidden. Renaming stays reachable through the
        // action_edit menu item, which calls the same editGroupName.
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editGroupName();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //group info
        IntentFilter infoFilter = new IntentFilter(
                NotificationAction.GROUP_INFO.key);
        // Reacts only to GROUP_INFO broadcasts for this id. A missing extra gives -1, which
        // matches no group.
        groupInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int groupId = intent.getIntExtra("groupId", -1);
                // The local groupId shadows the field, which is why the field is reached through
                // GroupInfoActivity.this.
                if(groupId == GroupInfoActivity.this.groupId){
                    loadGroupInfo();
                }
            }
        };
        // LocalBroadcastManager keeps one instance per application, so registering through the
        // base context and unregistering through this in onPause reach the same manager.
        LocalBroadcastManager.getInstance(GroupInfoActivity.this.getBaseContext()).registerReceiver(
                groupInfoReceiver, infoFilter);

        IntentFilter filter = new IntentFilter(NotificationAction.PRESENCE.key);
        presenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the matching member is updated, and only when ContactIdCache knows the user.
                // Sequence comes from the "status" extra and timestamp from the cache.
                int userId = intent.getIntExtra("userId", 0);
                int sequence = intent.getIntExtra("status", 0);
                // members can be null after a load where group.getContacts() returned null.
                if(members == null) return;
                for(AzContact c : members){
                    if(c.userId == userId){
                        AzContact dbContact = ContactIdCache.Holder.getInstance().getContactById(userId);
                        if(dbContact != null){
                            c.sequence = sequence;
                            c.timestamp = dbContact.timestamp;
                            memberAdapter.setMembers(members);
                        }
                        // Stops at the first member with a matching id, so a duplicate entry
                        // further down is not updated.
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                presenceReceiver, filter);

        IntentFilter leaveGroupFilter = new IntentFilter(
                NotificationAction.LEAVE_CHAT_GROUP.key);
        leaveChatGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts skip this receiver, because their changes arrive through
                // removeMemberReceiver. The group is re-read from the DAO, and a group that is no
                // longer normal closes the screen.
                if(mode == 3) return;
                group = AppState.contactDao.getGroup(groupId);
                if(group != null){
                    if(!group.isNormal()){
                        finish();
                    } else {
                        loadGroupInfo();
                        dismissProgressDialog();
                        // A "finish_chat" value of 1 marks the user's own successful leave: a
                        // toast is shown and the screen closes. A missing extra gives -1, which
                        // keeps the screen open.
                        final int finishChat = intent.getIntExtra("finish_chat", -1);
                        if (finishChat == 1) {
                            AzStackUtils.showCenteredToast(AppState.appContext,
                                    AppState.appContext.getString(R.string.azstack_leave_group_successfully));
                            finish();
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                leaveChatGroupReceiver, leaveGroupFilter);

        IntentFilter renameFilter = new IntentFilter(
                NotificationAction.CHAT_GROUP_RENAME.key);
        renameReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The progress dialog is dismissed before the id check, so a rename result for any
                // group closes it.
                dismissProgressDialog();
                final int groupId = intent
                        .getIntExtra("groupId", -1);
                if (groupId == group.groupId) {
                    // A missing "r" extra defaults to 1 and counts as a failure. Only 0 is
                    // success, and the name is then updated locally without a reload.
                    final int result = intent.getIntExtra("r",
                            1);
                    if (result == 0) {
                        final String groupName = intent.getStringExtra("groupName");
                        group.name = groupName;
                        nameView.setText(groupName);
						if(mode == 4){
							AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string. azstack_rename_channel_successfull));
						} else AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string. azstack_rename_group_successfull));
                    } else {
						if(mode == 4){
							AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string. azstack_rename_channel_fail));
						} else AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string. azstack_rename_group_fail));
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                renameReceiver, renameFilter);

        IntentFilter renameNotificationFilter = new IntentFilter(
                NotificationAction.CHAT_GROUP_RENAME_NOTIFICATION.key);
        // Rename notices from elsewhere update the name silently, with no progress dialog or toast
        // involved.
        renameNotificationReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final int groupId = intent
                        .getIntExtra("groupId", -1);
                if (groupId == group.groupId) {
                    final String groupName = intent.getStringExtra("groupName");
                    group.name = groupName;
                    nameView.setText(groupName);
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                renameNotificationReceiver, renameNotificationFilter);

        IntentFilter editInfoFilter = new IntentFilter(
                NotificationAction.EDIT_INFO_BROADCAST.key);
        // Broadcast renames report through EDIT_INFO_BROADCAST, with the id in "broadcast_id" and
        // the new name in "name". The "r" extra follows the same rule: only 0 is success.
        editInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgressDialog();
                final int groupId = intent.getIntExtra("broadcast_id", -1);
                if (groupId == group.groupId) {
                    final int result = intent.getIntExtra("r", 1);
                    if (result == 0) {
                        final String groupName = intent.getStringExtra("name");
                        group.name = groupName;
                        nameView.setText(groupName);
                        AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string. azstack_rename_broadcast_successfull));
                    } else {
                        AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string. azstack_rename_broadcast_fail));
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                editInfoReceiver, editInfoFilter);

        IntentFilter removeMemberFilter = new IntentFilter(
                NotificationAction.REMOVE_MEMBER_BROADCAST.key);
        // Mirrors leaveChatGroupReceiver for broadcasts only, re-reading through getBroadcast
        // instead of getGroup.
        removeMemberReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mode != 3) return;
                group = AppState.contactDao.getBroadcast(groupId);
                if(group != null){
                    if(!group.isNormal()){
                        finish();
                    } else {
                        loadGroupInfo();
                        dismissProgressDialog();
                        final int finishChat = intent.getIntExtra("finish_chat", -1);
                        if (finishChat == 1) {
                            AzStackUtils.showCenteredToast(AppState.appContext,
                                    AppState.appContext.getString(R.string.azstack_leave_broadcast_successfully));
                            finish();
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                removeMemberReceiver, removeMemberFilter);

        IntentFilter inviteFilter = new IntentFilter(
                NotificationAction.INVITE_CHAT_GROUP_NOTIFY.key);
        // Any invite notification reloads the screen, with no check on the group id.
        inviteReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadGroupInfo();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                inviteReceiver, inviteFilter);
        // Shows the stored group right away, then asks the session manager for fresh info. A
        // matching GROUP_INFO broadcast triggers another load.
        loadGroupInfo();

        AppState.sessionManager.requestGroupInfo(groupId);

        AzStackUtils.hideKeyboard(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removes all eight receivers registered in onResume. Broadcasts sent while paused are not
        // replayed, but onResume's load picks up whatever the DAO then holds.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveChatGroupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renameNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(editInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeMemberReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 8 is handled. A returned "userId" greater than 1 is passed to
        // leaveGroup as the new owner, while -1, 0 and 1 are ignored. Code 7 from the add-member
        // screens falls to default.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8:
                    final int userId = data.getIntExtra("userId", -1);
                    if (userId > 1) {
                        leaveGroup(userId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit item is only ever made visible, for the owner, and is never hidden here, so the
        // menu XML sets its default. invalidateOptionsMenu in end re-runs this check after each
        // load.
        final MenuItem menuItem = menu.findItem(R.id.action_edit);
        if(group != null && group.ownerId == AppState.currentUserId){
            menuItem.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Home acts as back. Every item, including unknown ones, returns true, marking it as
        // handled.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if(id == R.id.action_edit){
            editGroupName();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflates the group-info context menu for any view registered for one. No item selection
        // is handled in this class.
        getMenuInflater().inflate(R.menu.azstack_menu_context_group_info, menu);
    }

    /**
     * For groups and channels only the owner can rename, and only while a normal member, so in any
     * other case nothing happens. Broadcasts open the dialog with no owner or state check.
     */
    final void editGroupName(){
        if(mode != 3){
            if(group.ownerId == AppState.currentUserId && group.isNormal()){
				if(mode == 4) showRenameDialog(R.string.azstack_rename_channel, R.string.azstack_enter_name_channel);
				else showRenameDialog(R.string.azstack_rename_group, R.string.azstack_enter_group_name);
            }
        } else if(mode == 3){
            showRenameDialog(R.string.azstack_rename_broadcast, R.string.azstack_enter_name_broadcast);
        }
    }

    /**
     * Each call starts a new task, so repeated broadcasts can run several loads. Each load's end
     * overwrites the members and views.
     */
    final void loadGroupInfo(){
        (new BackgroundTask(GroupInfoActivity.this)).execute(infoRequestAction);
    }

    /**
     * userId is 0 for a sole owner, a successor's id, or -1 from a non-owner. Owners go through
     * leaveGroupAsAdmin with that id, and others go through leaveGroupAsMember, which ignores it.
     */
    private void leaveGroup(int userId){
        showProgressResId(R.string.azstack_loading);
        if(group.ownerId == AppState.currentUserId){
            AppState.sessionManager.leaveGroupAsAdmin(groupId, userId);
        } else {
            AppState.sessionManager.leaveGroupAsMember(groupId);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void doWork(Object... parameters) {
        // parameters[0] must be a String. Broadcasts are read with getBroadcast and all other
        // modes with getGroup. If the DAO returns null, group becomes null.
        final String action = (String) parameters[0];
        if(action.equals(infoRequestAction)){
            if (mode == 3){
                group = AppState.contactDao.getBroadcast(groupId);
            } else {
                group = AppState.contactDao.getGroup(groupId);
            }
        }
    }

    /**
     * Prefills the current name and puts the cursor at its end, which requires group.name to be
     * non-null here.
     */
    private void showRenameDialog(final int titleRes, int hint){
        final EnterNameDialog dialog = new EnterNameDialog(GroupInfoActivity.this);
        dialog.setTitle(titleRes);
        dialog.setHint(hint);
        dialog.defaultName = group.name;
        dialog.nameInput.setText(group.name);
        dialog.nameInput.setSelection(group.name.length());
        dialog.setNegativeButton(getString(R.string.azstack_cancel));
        dialog.setPositiveButton(getString(R.string.azstack_ok), new EnterNameDialog.ConfirmCallback() {
            @Override
            public void onClick() {
                // Offline or roaming shows a toast and sends nothing. An unchanged name sends
                // nothing and shows no progress. Otherwise broadcasts use sendBroadcastEdit with
                // the name and no removed list, and groups and channels send CHAT_GROUP_RENAME
                // with a new msgId.
                if(AzStackUtils.isOnlineNotRoaming(getBaseContext())){
                    String name = dialog.getName();
                    if(!name.equals(group.name)){
                        if(mode == 3){
                            AppState.sessionManager.sendBroadcastEdit(groupId, name, null,
                                    null, ++AppState.localMessageId);
                        } else {
                            Packet packet = new Packet(PacketType.CHAT_GROUP_RENAME);
                            packet.put("group", Integer.valueOf(groupId));
                            packet.put("name", name);
                            packet.put("msgId", Integer.valueOf(++AppState.localMessageId));
                            PacketSender.getInstance().send(packet);
                            System.out.print("sendRequestRenameGroup: " + packet.toString() + "\n");
                        }
                        // The progress dialog reuses the rename title as its text.
                        // editInfoReceiver or renameReceiver dismisses it when the result arrives.
                        showProgressResId(titleRes);
                    }
                } else AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_no_connection));
            }
        });
        dialog.show();
    }

    @Override
    public void end(Object[] parameters) {
        final String action = (String) parameters[0];
        if(action.equals(infoRequestAction) && group != null){
            members = group.getContacts();
            if(group == null){
                infoView.setVisibility(View.GONE);
                showProgressResId(R.string.azstack_loading);
            } else {
                if(group.name != null) nameView.setText(group.name);
                // Rebuilds the options menu so onPrepareOptionsMenu can show the edit item to the
                // owner.
                invalidateOptionsMenu();
                AzStackUtils.displayChatAvatarInitials(getBaseContext(), group, avatarView);
                if(members != null){
                    for(AzContact c : members){
                        // Presence comes from ContactIdCache, not the group record. Members missing
                        // from the cache show sequence 0 and keep the timestamp from getContacts.
                        AzContact dbContact = ContactIdCache.Holder.getInstance().getContactById(c.userId);
                        if(dbContact != null){
                            c.sequence = dbContact.sequence;
                            c.timestamp = dbContact.timestamp;
                        } else c.sequence = 0;
                    }

                    // The list is sorted by name and the owner is then moved to the front. The
                    // loop breaks right after changing the list, so its iterator is never advanced
                    // past the change.
                    members = AzStackUtils.sortContactsByName(members);
                    // the owner is shown first
                    for(AzContact c : members){
                        if(c.userId == group.ownerId){
                            members.remove(c);
                            members.add(0, c);
                            break;
                        }
                    }

                    if(memberAdapter == null){
                        // The owner id is given to the adapter only at creation. Later loads pass
                        // just the member list.
                        memberAdapter = new MemberListAdapter(getBaseContext(), members, group.ownerId);
                        memberList.setAdapter(memberAdapter);
                    } else {
                        memberAdapter.setMembers(members);
                    }


                }
                // A null list counts as 0. Singular wording covers 0 and 1, for example "0 member"
                // and "1 member", and plural starts at 2, for example "3 members".
                int memberCount = members != null ? members.size() : 0;
                if(memberCount > 1){
                    memberCountView.setText(memberCount + " " + getString(R.string.azstack_members));
                } else memberCountView.setText(memberCount + " " + getString(R.string.azstack_member));

                // Non-members get both action buttons disabled and greyed out. Members get them
                // enabled, with colors that depend on CODE_TYPE.
                if(!group.isNormal()){
                    leaveButton.setEnabled(false);
                    leaveButton.setTextColor(getResources().getColor(R.color.azstack_app_disable));
                    addMemberButton.setEnabled(false);
                    addMemberButton.setTextColor(getResources().getColor(R.color.azstack_app_disable));
                } else {
                    leaveButton.setEnabled(true);
                    addMemberButton.setEnabled(true);
                    if(VStackOptions.CODE_TYPE == 1) {
                        leaveButton.setTextColor(getResources().getColor(R.color.azstack_green));
                        addMemberButton.setTextColor(getResources().getColor(R.color.azstack_app_color));
                    } else{
                        leaveButton.setTextColor(getResources().getColor(R.color.azstack_white));
                        addMemberButton.setTextColor(getResources().getColor(R.color.azstack_white));
                    }
                }
                // Closes any progress dialog left by loading or an earlier request, then shows the
                // info block.
                dismissProgressDialog();
                infoView.setVisibility(View.VISIBLE);
            }
        }
    }

}
