/*
 * Shows the public chat groups in a list, opens a group chat when a row is tapped, and keeps the
 * list current through local broadcasts. onResume loads the groups through a BackgroundTask whose
 * doWork and end callbacks dispatch on the GET_GROUPS mode string: doWork reads the groups from
 * AppState.contactDao into the shared groups field, then end binds them to the adapter and toggles
 * the empty-state view. The receivers are registered in onResume and unregistered in onPause and
 * onDestroy, so broadcasts only reach the fragment while it is resumed.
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
import com.ralvono.adapter.GroupListAdapter;
import com.ralvono.activity.ChatGroupActivity;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AppState;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.Worker;

import java.util.ArrayList;
import java.util.List;

public class VStackChannelListFragment extends MFragment implements Worker{
	private ListView lvGroup;
	private View tvNoResult;

	/**
	 * Shared by the load step, the adapter and the rename receiver; each load replaces it with a
	 * new list from the DAO.
	 */
	private List<ContactGroup> groups = new ArrayList<ContactGroup>();
	/**
	 * Created lazily on the first completed load and kept across view recreation.
	 */
	private GroupListAdapter groupAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.azstack_activity_group_list, null);
		
		lvGroup = (ListView)v.findViewById(R.id.groups);
		// When the view is rebuilt after an earlier load, the existing adapter is reattached so
		// rows appear before the next load completes.
		if (groupAdapter != null) lvGroup.setAdapter(groupAdapter);
		tvNoResult = v.findViewById(R.id.tv_no_result);
		
		setListenerView();
		// Requested on every view creation; refreshed data is picked up by the GROUP_LIST
		// receiver, which reloads the list.
		ChatPacketSender.getPublicGroupList();
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		getGroups();
		registerReceiver();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	private void setListenerView() {
		lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position indexes the adapter's current list, which doneGetGroups and the rename
				// receiver keep in step with groups.
				ContactGroup group = groupAdapter.getGroup(position);
				Intent intent = new Intent(VStackChannelListFragment.this.getActivity(), ChatGroupActivity.class);
				intent.putExtra("userId", group.groupId);
				// Mode 4 matches the value given to GroupListAdapter and the new-group receiver.
				intent.putExtra("mode", 4);
				startActivity(intent);
			}
		});
	}
	
	private BroadcastReceiver makeGroupReceiver;
	private BroadcastReceiver groupListReceiver;
	private BroadcastReceiver renameChatGroupNotify;
	private void registerReceiver(){
		IntentFilter intentFilter = new IntentFilter(NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
		makeGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				VStackChannelListFragment.this.dismissProgressDialog();
				
				// A missing extra yields groupId 0, which is still passed on to the chat screen.
				int groupId = intent.getIntExtra("groupId", 0);
				
				Intent chatIntent = new Intent(VStackChannelListFragment.this.getActivity(), ChatGroupActivity.class);
				chatIntent.putExtra("userId", groupId);
				chatIntent.putExtra("mode", 4);
				startActivity(chatIntent);
				
				// Closes the host activity, so the user returns from the new chat past this list
				// rather than to it.
				VStackChannelListFragment.this.getActivity().finish();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(makeGroupReceiver, intentFilter);
		
		intentFilter = new IntentFilter(NotificationAction.GROUP_LIST.key);
		groupListReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				getGroups();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupListReceiver, intentFilter);

		intentFilter = new IntentFilter(NotificationAction.CHAT_GROUP_RENAME_NOTIFICATION.key);
		renameChatGroupNotify = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The default of -1 makes the loop match nothing unless a group actually has id
				// -1.
				int groupId = intent.getIntExtra("groupId", -1);
				if (groups == null) {
					return;
				}
				for (ContactGroup group : groups) {
					if (groupId == group.groupId) {
						// Renames the entry in place and pushes the same list back so the adapter
						// redraws; break stops at the first match.
						group.name = intent.getStringExtra("groupName");
						
						groupAdapter.setGroups(groups);
						break;
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(renameChatGroupNotify, intentFilter);
	}
	
	private void unregisterReceiver(){
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(makeGroupReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupListReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(renameChatGroupNotify);
	}

	private final String GET_GROUPS = "get_groups";

	private void getGroups() {
		new BackgroundTask(this).execute(GET_GROUPS);
	}

	private void doGetGroups() {
		groups = AppState.contactDao.getPublicChatGroups();
	}

	/**
	 * Runs after doWork has replaced groups, so the adapter always receives the freshly loaded
	 * list.
	 */
	private void doneGetGroups() {
		if (this.groupAdapter == null) {
			this.groupAdapter = new GroupListAdapter(getActivity(), this.groups, 4);
			lvGroup.setAdapter(groupAdapter);
		} else {
			groupAdapter.setGroups(this.groups);
		}

		// An empty result hides the list and shows the no-result view; any other result reverses
		// that.
		if (groups.size() == 0) {
			tvNoResult.setVisibility(View.VISIBLE);
			lvGroup.setVisibility(View.GONE);
		}else{
			tvNoResult.setVisibility(View.GONE);
			lvGroup.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void start() {

	}

	@Override
	public void doWork(Object... object) {
		// The mode is the first argument given to execute; unknown modes fall through and do
		// nothing.
		String mode = (String) object[0];

		if (mode.equals(GET_GROUPS)) {
			doGetGroups();
		}
	}

	@Override
	public void end(Object[] object) {
		String mode = (String) object[0];

		if (mode.equals(GET_GROUPS)) {
			doneGetGroups();
		}
	}
}
