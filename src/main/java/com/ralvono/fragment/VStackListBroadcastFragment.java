/*
 * Shows the stored broadcast lists in a ListView and keeps them in step with local broadcasts.
 * onCreate registers four LocalBroadcastManager receivers: create, list and successful delete
 * events reload through loadBroadcasts, while an edit renames the entry in memory. loadBroadcasts
 * runs doWork on a BackgroundTask to read the DAO, then end fills or updates the adapter or shows
 * the empty view. onCreateView asks the session manager for the list and wires a tap to open the
 * chat and a long press to a delete confirmation. The broadcasts field is shared by the worker,
 * the receivers and end, and onDestroy unregisters every receiver.
 */
package com.ralvono.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.ralvono.VStackOptions;
import com.ralvono.activity.ChatBroadcastActivity;
import com.ralvono.adapter.BroadcastListAdapter;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AppState;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.Worker;
import com.ralvono.view.dialog.GroupActionDialog;
import com.ralvono.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class VStackListBroadcastFragment extends MFragment implements Worker {

    /**
     * Kept as fields so onDestroy can unregister the same instances that onCreate registered.
     */
    private BroadcastReceiver broadcastListReceiver, editInfoReceiver, createBroadcastReceiver,
            deleteBroadcastReceiver;
    private ListView broadcastListView;
    /**
     * Created by end on the first non-empty load, so it stays null while the list has never had
     * entries; onCreateView reattaches it when the view is recreated.
     */
    BroadcastListAdapter adapter;
    private TextView emptyView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register create broadcast receiver.
        IntentFilter createBroadcastIntentFilter = new IntentFilter(NotificationAction.CREATE_BROADCAST.key);
        createBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After the fragment detaches, getActivity returns null and the reload is skipped.
                if (getActivity() != null) {
                    loadBroadcasts();
                }
            }
        };
        // Registered in onCreate, so events keep arriving while the fragment is paused, until
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(createBroadcastReceiver, createBroadcastIntentFilter);
        // Register receiver broadcast list.
        IntentFilter broadcastListIntentFilter = new IntentFilter(NotificationAction.BROADCAST_LIST.key);
        broadcastListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) loadBroadcasts();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastListReceiver, broadcastListIntentFilter);

        // Register receiver edit info broadcast.
        IntentFilter editInfoIntentFilter = new IntentFilter(NotificationAction.EDIT_INFO_BROADCAST.key);
        editInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Renames only the first broadcast whose groupId matches, in memory, and hands the
                // whole list back to the adapter rather than reloading from the database.
                int broadcastId = intent.getIntExtra("broadcast_id", -1);
                if (broadcasts != null) {
                    for (ContactGroup broadcast : broadcasts) {
                        if (broadcastId == broadcast.groupId) {
                            broadcast.name = intent.getStringExtra("name");
                            adapter.setConversations(broadcasts);
                            break;
                        }
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editInfoReceiver, editInfoIntentFilter);

        // Register delete broadcast receiver.
        IntentFilter deleteBroadcastIntentFilter = new IntentFilter(NotificationAction.DELETE_BROADCAST.key);
        deleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    // An r of 0 or 1 both count as success: the row is deleted from the local DAO
                    // and the list reloaded. Any other value, including a missing r (-1), shows
                    // the error toast; a missing broadcast_id defaults to 0.
                    int r = intent.getIntExtra("r", -1);
                    int broadcastId = intent.getIntExtra("broadcast_id", 0);
                    if (r == 0 || r == 1) {
                        AppState.contactDao.deleteBroadcast(broadcastId);
                        loadBroadcasts();
                    } else {
                        // Error.
                        Toast.makeText(getActivity(), R.string.azstack_delete_broadcast_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteBroadcastReceiver, deleteBroadcastIntentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the conversation layout, giving its empty text view broadcast-specific wording.
        View view = inflater.inflate(R.layout.azstack_fragment_conversation, null);
        broadcastListView = (ListView) view.findViewById(R.id.lv_chat);
        // When the view is recreated, the adapter from an earlier load survives and is attached
        // again.
        if (adapter != null) broadcastListView.setAdapter(adapter);
        emptyView = (TextView) view.findViewById(R.id.tv_no_conversations);
        emptyView.setText(R.string.azstack_no_chanel_chat);
        // Hidden until end decides from the loaded size whether the list is empty.
        emptyView.setVisibility(View.GONE);
        // The custom divider applies only when CODE_TYPE equals 1; API 21 and up use the
        // theme-aware getDrawable overload, and older versions use the single-argument one.
        if(VStackOptions.CODE_TYPE == 1) {
            if (Build.VERSION.SDK_INT >= 21) {
                broadcastListView.setDivider(getResources().getDrawable(R.drawable.emma_dilivery, getActivity().getTheme()));
            } else {
                broadcastListView.setDivider(getResources().getDrawable(R.drawable.emma_dilivery));
            }
        }
        // The stored value under the broadcast-list key goes with the request, which is sent each
        // time the view is created.
        long lastUpdateFavoriteList = PreferenceUtil.getLong("com.azstack.last_update_broadcast_list");
        AppState.sessionManager.requestBroadcastList(lastUpdateFavoriteList);
        broadcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ContactGroup contactGroup = adapter.getConversation(position);
                Intent intent = new Intent(getActivity(), ChatBroadcastActivity.class);
                // The broadcast's groupId travels under the userId extra, with mode fixed at 3,
                // for ChatBroadcastActivity to read.
                intent.putExtra("userId", contactGroup.groupId);
                intent.putExtra("fullname", contactGroup.name);
                intent.putExtra("mode", 3);
                startActivity(intent);
            }
        });
        broadcastListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ContactGroup broadcast = adapter.getConversation(position);
                // Only onDelete has behaviour; the info and edit actions are empty.
                GroupActionDialog dialog = new GroupActionDialog(getActivity(), broadcast.name, new GroupActionDialog.GroupActionListener() {
                    @Override
                    public void onContactInfo() {

                    }

                    @Override
                    public void onEdit() {

                    }

                    @Override
                    public void onDelete() {
                        final MessageDialog messageDialog = new MessageDialog(getActivity());
                        messageDialog.setContent(getString(R.string.azstack_delete_broadcast));
                        // OK sends the delete request by groupId; the local row is removed only
                        // when the DELETE_BROADCAST receiver gets a success code.
                        messageDialog.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {
                            @Override
                            public void onClick() {
                                adapter.notifyDataSetChanged();
                                AppState.sessionManager.deleteBroadcastList(broadcast.groupId);
                            }
                        });
                        messageDialog.setNegativeButton(getString(R.string.azstack_cancel), null);
                        messageDialog.show();
                    }
                }, 4);
                dialog.show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made while the fragment was hidden appear.
        loadBroadcasts();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastListReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(createBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteBroadcastReceiver);
    }

    /**
     * The tag given to BackgroundTask comes back as input[0] in doWork and output[0] in end,
     * selecting which branch runs.
     */
    private final String getTag = "get_broadcasts";

    private final String deleteTag = "delete_broadcast";

    /**
     * Replaced wholesale by doWork on the get path, then read by end and by the receivers.
     */
    List<ContactGroup> broadcasts = new ArrayList<>();

    /**
     * Does nothing when detached; otherwise starts a BackgroundTask with this fragment as its
     * worker and the get tag.
     */
    final void loadBroadcasts() {
        if (getActivity() != null) {
            getActivity();
            new BackgroundTask(this).execute(getTag);
        }
    }


    @Override
    public void start() {

    }

    @Override
    public void doWork(Object... input) {
        // The delete branch also expects the broadcast id as an Integer in input[1].
        String tag = (String) input[0];
        if (tag.equals(getTag)) {
            broadcasts = AppState.contactDao.getBroadcasts();
        } else if (tag.equals(deleteTag)) {
            // The cast unboxes, so a non-Integer second input throws; only the first matching
            // entry is removed.
            int broadcastId = (int) input[1];
            for (int i = 0; i < broadcasts.size(); i++) {
                if (broadcastId == broadcasts.get(i).groupId) {
                    broadcasts.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public void end(Object[] output) {
        // Branches on the same tag as doWork.
        String tag = (String) output[0];
        if (tag.equals(getTag)) {
            if (getActivity() != null) {
                // For example, three loaded broadcasts hide the empty view and create or update
                // the adapter; zero show the empty view and still pass the empty list to an
                // existing adapter so old rows disappear.
                if (broadcasts.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    if (adapter == null) {
                        adapter = new BroadcastListAdapter(getActivity(), broadcasts);
                        broadcastListView.setAdapter(adapter);
                    } else {
                        adapter.setConversations(broadcasts);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    if (adapter != null) {
                        adapter.setConversations(broadcasts);
                    }
                }
            }
        } else if (tag.equals(deleteTag)) {
            // doWork already removed the entry from the shared list, so only a redraw is needed.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
