/*
 * Shows one list that merges broadcast lists, public chat groups and favorite conversations, each
 * section led by a header row. Ten local broadcast receivers registered in onCreate react to
 * changes mostly by calling loadData, and onDestroy unregisters the same ten. loadData starts a
 * BackgroundTask with this fragment as the Worker. doWork fills the broadcasts, publicGroups and
 * favorites fields from the DAOs, and end turns those fields into the items list and hands it to
 * the adapter. Click and long-click listeners look up rows by position in items and act on each
 * entry's kind.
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
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.ChatBroadcastActivity;
import com.ralvono.activity.ChatGroupActivity;
import com.ralvono.activity.PublicGroupListActivity;
import com.ralvono.adapter.FavoriteConversationAdapter;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.ConversationEntry;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.Worker;
import com.ralvono.view.dialog.GroupActionDialog;
import com.ralvono.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class VFavoriteConversationFragmentLiveSupport extends MFragment implements Worker {

    /**
     * Key passed to BackgroundTask by loadData; doWork and end check it and do nothing for any
     * other key.
     */
    private static final String taskKey = "get_special_chat";

    private ListView listView;

    private TextView emptyView;

    FavoriteConversationAdapter adapter;

    /**
     * Rows in display order. The adapter and both list listeners use the same positions, so this
     * list and the adapter's data must be replaced together, as end does.
     */
    List<ConversationEntry> items = new ArrayList<ConversationEntry>();

    /**
     * These three lists are written by doWork and read only by end when it rebuilds items.
     */
    private List<Conversation> favorites = new ArrayList<Conversation>();
    private List<ContactGroup> broadcasts = new ArrayList<ContactGroup>();
    List<ContactGroup> publicGroups = new ArrayList<ContactGroup>();
    private List<ConversationEntry> pinnedItems = new ArrayList<ConversationEntry>();

    private BroadcastReceiver createBroadcastReceiver;
    private BroadcastReceiver broadcastListReceiver;
    private BroadcastReceiver editInfoReceiver;
    private BroadcastReceiver deleteReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver listReceiver;
    private BroadcastReceiver groupListReceiver;
    private BroadcastReceiver chatGroupNotifyReceiver;
    private BroadcastReceiver leaveGroupReceiver;
    private BroadcastReceiver renameGroupReceiver;
    private boolean hasPinnedItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating a broadcast list has no in-place update; the receiver reloads everything. The
        // getActivity check skips events that arrive while the fragment is detached, since
        // loadData and the dialogs need a Context.
        IntentFilter createBroadcastFilter = new IntentFilter(NotificationAction.CREATE_BROADCAST.key);
        createBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    VFavoriteConversationFragmentLiveSupport.this.loadData();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(createBroadcastReceiver, createBroadcastFilter);

        IntentFilter broadcastListFilter = new IntentFilter(NotificationAction.BROADCAST_LIST.key);
        broadcastListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    VFavoriteConversationFragmentLiveSupport.this.loadData();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastListReceiver, broadcastListFilter);

        IntentFilter editInfoFilter = new IntentFilter(NotificationAction.EDIT_INFO_BROADCAST.key);
        editInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Renames a broadcast-list row (kind 0) in place without reloading. Only the first
                // row whose group id matches is changed.
                int groupId = intent.getIntExtra("broadcast_id", -1);
                if (items == null) {
                    return;
                }
                for (ConversationEntry entry : items) {
                    if (entry.kind == 0 && entry.group != null && groupId == entry.group.groupId) {
                        String name = intent.getStringExtra("name");
                        entry.group.name = name;
                        adapter.setFavorites(items);
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editInfoReceiver, editInfoFilter);

        IntentFilter deleteFilter = new IntentFilter(NotificationAction.DELETE_BROADCAST.key);
        deleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    // A result of 0 or 1 removes the broadcast from the local database and
                    // reloads. Any other value, including the default -1 when the extra is
                    // missing, leaves the data as it is and shows an error toast.
                    int r = intent.getIntExtra("r", -1);
                    if (r == 0 || r == 1) {
                        // The progress dialog shown when the delete was requested is dismissed
                        // on both the success and the error path.
                        VFavoriteConversationFragmentLiveSupport.this.dismissProgressDialog();
                        int broadcastId = intent.getIntExtra("broadcast_id", 0);
                        AppState.contactDao.deleteBroadcast(broadcastId);
                        VFavoriteConversationFragmentLiveSupport.this.loadData();
                    } else {
                        VFavoriteConversationFragmentLiveSupport.this.dismissProgressDialog();
                        Toast.makeText(getActivity(), R.string.azstack_delete_broadcast_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteReceiver, deleteFilter);

        // Refresh, conversation-list, group-list and group-notification events are handled the
        // same way: each one triggers a full reload.
        IntentFilter refreshFilter = new IntentFilter(NotificationAction.REFESH_FAVORITE.key);
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    VFavoriteConversationFragmentLiveSupport.this.loadData();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, refreshFilter);

        IntentFilter listFilter = new IntentFilter(NotificationAction.GET_LIST_CONVERSATION.key);
        listReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    VFavoriteConversationFragmentLiveSupport.this.loadData();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(listReceiver, listFilter);

        IntentFilter groupListFilter = new IntentFilter(NotificationAction.GROUP_LIST.key);
        groupListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    VFavoriteConversationFragmentLiveSupport.this.loadData();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupListReceiver, groupListFilter);

        IntentFilter notifyFilter = new IntentFilter(NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
        chatGroupNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    VFavoriteConversationFragmentLiveSupport.this.loadData();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatGroupNotifyReceiver, notifyFilter);

        IntentFilter leaveFilter = new IntentFilter(NotificationAction.LEAVE_CHAT_GROUP.key);
        leaveGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    // Drops the left public group (kind 1) from the list at once, so the row
                    // disappears before the reload finishes.
                    int groupId = intent.getIntExtra("groupId", 0);

                    if (items == null) {
                        return;
                    }
                    for (ConversationEntry entry : items) {
                        if (entry.kind == 1 && entry.group != null && groupId == entry.group.groupId) {
                            // Removing inside the for-each loop works only because the loop breaks
                            // right after. Continuing to iterate would throw
                            // ConcurrentModificationException.
                            items.remove(entry);
                            adapter.setFavorites(items);
                            break;
                        }
                    }
                    // The reload runs even when no row matched, so the list still reaches the
                    // database state.
                    loadData();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(leaveGroupReceiver, leaveFilter);

        IntentFilter renameFilter = new IntentFilter(NotificationAction.CHAT_GROUP_RENAME.key);
        renameGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The group id is read from the "broadcast_id" extra, but only kind 1 public-group
                // rows are matched, using the "groupName" extra as the new name.
                int groupId = intent.getIntExtra("broadcast_id", -1);
                if (items == null) {
                    return;
                }

                for (ConversationEntry entry : items) {
                    if (entry.kind == 1 && entry.group != null && groupId == entry.group.groupId) {
                        String newName = intent.getStringExtra("groupName");
                        entry.group.name = newName;
                        adapter.setFavorites(items);
                        break;
                    }
                }
                // The in-place rename updates the screen at once. The reload that follows replaces
                // items with fresh rows from the DAOs.
                loadData();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(renameGroupReceiver, renameFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.azstack_fragment_conversation, null);
        listView = (ListView) view.findViewById(R.id.lv_chat);
        // When the view is recreated but the fragment is kept, the existing adapter is attached
        // again, so old rows show until end delivers new ones.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        emptyView = (TextView) view.findViewById(R.id.tv_no_conversations);
        emptyView.setText(R.string.azstack_no_favorites_chat);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row handling depends on entry.kind: 2 is a favorite conversation, 0 a broadcast
                // list, 1 a public group, and 3 a section header whose count tells which header it
                // is.
                ConversationEntry entry = items.get(position);
                if (entry.kind == 2) {
                    Conversation conversation = entry.conversation;

                    // Favorite conversations open ChatActivity when unreadCount is 1 and
                    // ChatGroupActivity when it is 3. Any other value opens nothing.
                    if (conversation.unreadCount == 1) {
                        Intent i = new Intent(getActivity(), ChatActivity.class);
                        i.putExtra("userId", conversation.peerId);
                        i.putExtra("fullname", conversation.icon);
                        i.putExtra("avatar", conversation.title);
                        startActivity(i);
                    } else if (conversation.unreadCount == 3) {
                        Intent i = new Intent(getActivity(), ChatGroupActivity.class);
                        i.putExtra("userId", conversation.peerId);
                        i.putExtra("fullname", conversation.icon);
                        i.putExtra("avatar", conversation.title);
                        startActivity(i);
                    }
                } else if (entry.kind == 0) {
                    Intent intent = new Intent(getActivity(), ChatBroadcastActivity.class);
                    intent.putExtra("userId", entry.group.groupId);
                    intent.putExtra("fullname", entry.group.name);
                    intent.putExtra("mode", 3);
                    startActivity(intent);
                } else if (entry.kind == 1) {
                    Intent intent = new Intent(getActivity(), ChatGroupActivity.class);
                    intent.putExtra("userId", entry.group.groupId);
                    intent.putExtra("fullname", entry.group.name);
                    intent.putExtra("avatar", entry.group.avatarPath);
                    intent.putExtra("mode", 4);
                    startActivity(intent);
                } else if (entry.kind == 3) {
                    if (entry.count == 0) {
                        VStackClient.getInstance().createBroadcastWithPageUser(getActivity());
                    } else if (entry.count == 1) {
                        startActivity(new Intent(getActivity(), PublicGroupListActivity.class));
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ConversationEntry entry = items.get(position);
                // Only broadcast-list rows get the action dialog. Its edit and contact-info
                // callbacks are empty, so delete is the only action that does something.
                if (entry.kind == 0 && entry.group != null) {
                    GroupActionDialog dialog = new GroupActionDialog(getActivity(), entry.group.name, new GroupActionDialog.GroupActionListener() {
                        @Override
                        public void onEdit() {
                        }

                        @Override
                        public void onDelete() {
                            MessageDialog dialog = new MessageDialog(getActivity());
                            dialog.setContent(getString(R.string.azstack_delete_broadcast));
                            dialog.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {
                                @Override
                                public void onClick() {
                                    // The progress dialog stays up until deleteReceiver gets the
                                    // delete result and dismisses it.
                                    showProgressDialog(getString(R.string.azstack_loading));
                                    ChatPacketSender.deleteBroadcastList(entry.group.groupId);
                                }
                            });
                            dialog.setNegativeButton(getString(R.string.azstack_cancel), null);
                            dialog.show();
                        }

                        @Override
                        public void onContactInfo() {
                        }
                    }, 4);
                    dialog.show();
                }
                // Returning true for every row consumes the long press, so the normal click
                // listener does not also fire.
                return true;
            }
        });

        // Shows what the local database already holds. The two requests then ask the server for
        // fresh data, and their replies come back through the registered receivers, which reload
        // the list.
        loadData();
        ChatPacketSender.getPublicGroupList();
        // Passes the last stored update time for the broadcast list, so the server can limit its
        // reply to changes since then.
        ChatPacketSender.requestBroadcastList(PreferenceUtil.getLong("com.azstack.last_update_broadcast_list"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered here. Any receiver left registered
        // would keep this fragment reachable and call loadData on it after it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastListReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(createBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupListReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatGroupNotifyReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(leaveGroupReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(renameGroupReceiver);
    }

    /**
     * Skipped when detached, because end needs getActivity for strings and the adapter. Each call
     * starts a new task, so quick events can run several loads, and the last end to finish decides
     * the list.
     */
    final void loadData() {
        if (getActivity() != null) {
            new BackgroundTask(VFavoriteConversationFragmentLiveSupport.this).execute(taskKey);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void doWork(Object... params) {
        // params[0] is the key that loadData passes to execute.
        String taskKey = (String) params[0];
        if (taskKey.equals(VFavoriteConversationFragmentLiveSupport.taskKey)) {
            // Replaces the three field lists as a whole rather than changing them, so end always
            // reads a complete result from one doWork run.
            broadcasts = AppState.contactDao.getBroadcasts();
            favorites = AppState.messageDao.getFavoriteConversations();
            publicGroups = AppState.contactDao.getPublicGroups();
        }
    }

    @Override
    public void end(Object[] params) {
        String taskKey = (String) params[0];
        if (taskKey.equals(VFavoriteConversationFragmentLiveSupport.taskKey) && getActivity() != null) {
            // A new list is built instead of clearing the old one, so the adapter keeps valid data
            // until setFavorites or the new adapter takes the new list.
            items = new ArrayList<ConversationEntry>();
            // Section order is broadcast header, broadcast lists, public-group header, public
            // groups, favorites header, favorite conversations. For example, 2 broadcasts, 1
            // public group and 3 favorites give 3 + 2 + 1 + 3 = 9 rows, with the public-group
            // header at position 3.
            ConversationEntry broadcast = new ConversationEntry();
            broadcast.label = getString(R.string.azstack_broadcast_title);
            broadcast.kind = 3;
            broadcast.count = 0;
            items.add(broadcast);

            // ADD BROADCAST
            for (ContactGroup group : broadcasts) {
                ConversationEntry entry = new ConversationEntry();
                entry.kind = 0;
                entry.group = group;
                items.add(entry);
            }

            //add chat group
            ConversationEntry chatGroupEntry = new ConversationEntry();
            chatGroupEntry.label = getString(R.string.azstack_public_chat_title);
            chatGroupEntry.kind = 3;
            chatGroupEntry.count = 1;
            items.add(chatGroupEntry);
            for (ContactGroup group : publicGroups) {
                ConversationEntry entry = new ConversationEntry();
                entry.kind = 1;
                entry.group = group;
                items.add(entry);
            }

            // ADD FAVORITE CONTACT
            ConversationEntry favoriteEntry = new ConversationEntry();
            favoriteEntry.label = getString(R.string.azstack_favorite_chat_title);
            favoriteEntry.kind = 3;
            favoriteEntry.count = 2;
            items.add(favoriteEntry);
            for (Conversation favorite : favorites) {
                // Sets remark on each favorite conversation to the date text that
                // formatConversationDate builds from its draft field, using the activity as
                // context.
                String remark = AzStackUtils.formatConversationDate(favorite.draft, getActivity());
                favorite.remark = remark;
                ConversationEntry entry = new ConversationEntry();
                entry.kind = 2;
                entry.conversation = favorite;
                items.add(entry);
            }

            // PINNED CHAT AT THE BEGINING OF LIST
            if (hasPinnedItems) {
                items.addAll(0, pinnedItems);
            }

            // The adapter is created on the first load that reaches this point. Later loads pass
            // the new list to the existing adapter instead of making a new one.
            if (items.size() > 0) {
                emptyView.setVisibility(View.GONE);
                if (adapter == null) {
                    adapter = new FavoriteConversationAdapter(getActivity(), items);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setFavorites(items);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

}
