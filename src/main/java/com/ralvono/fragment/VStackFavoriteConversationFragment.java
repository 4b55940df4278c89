/*
 * Shows one list of broadcast lists, public groups and favorite conversations, rebuilt from the
 * local DAOs whenever one of ten local broadcast notifications arrives. onCreate registers the
 * receivers, and most of them only call loadFavoriteConversations. That method hands a key to a
 * BackgroundTask, whose doWork reads three lists into fields and whose end flattens them into
 * items with section headers and feeds the adapter. Clicks and long clicks look up the row in
 * items by position and open the matching chat screen or a delete dialog. The receivers are
 * registered in onCreate and unregistered in onDestroy, so they live through view recreation.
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
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.ConversationEntry;
import com.ralvono.database.model.Conversation;
import com.ralvono.util.Worker;
import com.ralvono.view.dialog.GroupActionDialog;
import com.ralvono.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class VStackFavoriteConversationFragment extends MFragment implements Worker {
	private ListView listView;
	private TextView emptyView;
	/**
	 * Flattened rows backing the list: kind 3 is a section header (count 0 broadcasts, 1 public
	 * groups, 2 favorites), kind 0 a broadcast, kind 1 a public group, kind 2 a favorite
	 * conversation. end replaces the whole list, while the receivers edit or remove entries in
	 * place.
	 */
	List<ConversationEntry> items = new ArrayList<ConversationEntry>();
	/**
	 * Source lists that doWork replaces with fresh DAO results and end reads to build items.
	 */
	private List<Conversation> conversations = new ArrayList<Conversation>();
	private List<ContactGroup> broadcasts = new ArrayList<ContactGroup>();
	List<ContactGroup> publicGroups = new ArrayList<ContactGroup>();
	/**
	 * Created on the first end call and reused afterwards through setFavorites.
	 */
	FavoriteConversationAdapter adapter;

	/**
	 * Kept as fields so onDestroy can unregister the same instances that onCreate registered.
	 */
	private BroadcastReceiver refreshReceiver;
	private BroadcastReceiver listReceiver;
	private BroadcastReceiver broadcastListReceiver;
	private BroadcastReceiver createReceiver;
	private BroadcastReceiver editInfoReceiver;
	private BroadcastReceiver chatGroupReceiver;
	
	private BroadcastReceiver deleteReceiver;
	private BroadcastReceiver groupListReceiver;
	private BroadcastReceiver leaveGroupReceiver;
	private BroadcastReceiver renameReceiver;

	/**
	 * Key handed to BackgroundTask; doWork and end only act when their first argument equals it.
	 */
	private final String GET_SPECIAL_CONVERSATIONS = "get_special_chat";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final IntentFilter createFilter = new IntentFilter(NotificationAction.CREATE_BROADCAST.key);
		createReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getActivity is null once the fragment is detached; the receiver then returns
				// without touching views or DAOs.
				if (getActivity() == null)
					return;
				loadFavoriteConversations();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				createReceiver, createFilter);

		final IntentFilter broadcastListFilter = new IntentFilter(NotificationAction.BROADCAST_LIST.key);
		broadcastListReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() == null)
					return;
				loadFavoriteConversations();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				broadcastListReceiver, broadcastListFilter);

		final IntentFilter editInfoFilter = new IntentFilter(NotificationAction.EDIT_INFO_BROADCAST.key);
		editInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra gives -1, which matches no row unless a group id is -1. Only
				// broadcast rows (kind 0) are checked, and the name is patched in place without a
				// reload from the database.
				int broadcastId = intent.getIntExtra("broadcast_id", -1);
				if(items != null){
					for (ConversationEntry conversation : items) {
						if(conversation.kind == 0 && conversation.group != null){
							if(broadcastId == conversation.group.groupId){
								String name = intent.getStringExtra("name");
								conversation.group.name = name;
								adapter.setFavorites(items);
								break;
							}
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				editInfoReceiver, editInfoFilter);

		final IntentFilter deleteFilter = new IntentFilter(NotificationAction.DELETE_BROADCAST.key);
		deleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() == null)
					return;
				// Values 0 and 1 count as success; any other value, including -1 for a missing
				// extra, shows the error toast. Both paths close the progress dialog opened by the
				// delete confirmation.
				final int r = intent.getIntExtra("r", -1);

				if (r == 0 || r == 1) {
					dismissProgressDialog();
					// The broadcast row is removed from the local store first, so the reload that
					// follows no longer lists it.
					final int broadcast_id = intent.getIntExtra("broadcast_id", 0);
					AppState.contactDao.deleteBroadcast(broadcast_id);
					loadFavoriteConversations();
				} else {
					dismissProgressDialog();
					Toast.makeText(getActivity(), R.string.azstack_delete_broadcast_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				deleteReceiver, deleteFilter);

		final IntentFilter refreshFilter = new IntentFilter(NotificationAction.REFESH_FAVORITE.key);
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() == null)
					return;
				loadFavoriteConversations();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				refreshReceiver, refreshFilter);

		final IntentFilter listFilter = new IntentFilter(NotificationAction.GET_LIST_CONVERSATION.key);
		listReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() == null)
					return;
				loadFavoriteConversations();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				listReceiver, listFilter);

		final IntentFilter groupListFilter = new IntentFilter(NotificationAction.GROUP_LIST.key);
		groupListReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() == null)
					return;
				loadFavoriteConversations();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				groupListReceiver, groupListFilter);

		final IntentFilter chatGroupFilter = new IntentFilter(NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
		chatGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() == null)
					return;
				loadFavoriteConversations();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				chatGroupReceiver, chatGroupFilter);

		final IntentFilter leaveGroupFilter = new IntentFilter(NotificationAction.LEAVE_CHAT_GROUP.key);
		leaveGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() == null)
					return;
				int groupId = intent.getIntExtra("groupId", 0);
				if (items != null) {
					for (ConversationEntry conversation : items) {
						// Only public group rows (kind 1) match. The entry is dropped from both
						// publicGroups and items, and the break is required because removing from
						// items inside the for-each would throw ConcurrentModificationException on
						// the next step.
						if (conversation.kind == 1 && conversation.group != null) {
							if (groupId == conversation.group.groupId) {
								publicGroups.remove(conversation.group);
								items.remove(conversation);
								adapter.setFavorites(items);
								break;
							}
						}
					}
					// The full reload still runs after the in-place removal, so the list ends up
					// matching what the DAO returns.
					loadFavoriteConversations();
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				leaveGroupReceiver, leaveGroupFilter);

		final IntentFilter renameFilter = new IntentFilter(NotificationAction.CHAT_GROUP_RENAME.key);
		renameReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The group id is read from the "broadcast_id" extra and the new name from
				// "groupName"; only kind 1 rows are renamed before the reload.
				int groupId = intent.getIntExtra("broadcast_id", -1);
				if (items != null) {
					for (ConversationEntry conversation : items) {
						if (conversation.kind == 1 && conversation.group != null) {
							if (groupId == conversation.group.groupId) {
								String name = intent.getStringExtra("groupName");
								conversation.group.name = name;
								adapter.setFavorites(items);
								break;
							}
						}
					}
					loadFavoriteConversations();
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				renameReceiver, renameFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params come from the container that
		// receives the view.
		View view = inflater.inflate(R.layout.azstack_fragment_conversation, null);
		listView = (ListView) view.findViewById(R.id.lv_chat);
		emptyView = (TextView) view.findViewById(R.id.tv_no_conversations);
		emptyView.setText(R.string.azstack_no_favorites_chat);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The click position indexes items directly, so the adapter's rows must line up
				// one to one with items.
				ConversationEntry entry = items.get(arg2);
				if(entry.kind == 2){
					Conversation conv = entry.conversation;
					// The value stored in unreadCount picks the screen: 1 opens ChatActivity, 3
					// opens ChatGroupActivity, and any other value does nothing.
					int kind = conv.unreadCount;
					if (kind == 1) {
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						intent.putExtra("userId", conv.peerId);
						intent.putExtra("fullname", conv.icon);
						intent.putExtra("avatar", conv.title);
						startActivity(intent);
					} else if (kind == 3) {
						// start conversation
						Intent intent = new Intent(getActivity(), ChatGroupActivity.class);
						intent.putExtra("userId", conv.peerId);
						intent.putExtra("fullname", conv.icon);
						intent.putExtra("avatar", conv.title);
						startActivity(intent);
					}
				}else if(entry.kind == 0){
					// Broadcast rows open the broadcast screen with mode 3, and public group rows
					// below open the group screen with mode 4.
					Intent intent = new Intent(getActivity(), ChatBroadcastActivity.class);
					intent.putExtra("userId", entry.group.groupId);
					intent.putExtra("fullname", entry.group.name);
					intent.putExtra("mode", 3);
					startActivity(intent);
				}else if(entry.kind == 1){
					Intent intent = new Intent(getActivity(), ChatGroupActivity.class);
					intent.putExtra("userId", entry.group.groupId);
					intent.putExtra("fullname", entry.group.name);
					intent.putExtra("avatar", entry.group.avatarPath);
					intent.putExtra("mode", 4);
					startActivity(intent);
				}else if(entry.kind == 3){
					// section headers: 0 = broadcast lists, 1 = public groups
					if(entry.count == 0){
						// The favorites header (count 2) has no branch here, so tapping it does
						// nothing.
						VStackClient.getInstance().createBroadcastWithPageUser(getActivity());
					}else if(entry.count == 1){
						startActivity(new Intent(getActivity(), PublicGroupListActivity.class));
					}
				}

			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true below consumes every long press, so a long press never also fires
				// the click listener; only broadcast rows with a group show the dialog.
				final ConversationEntry entry = items.get(position);
				if(entry.kind == 0 && entry.group != null){
					// Of the dialog's three callbacks, only onDelete acts; onEdit and
					// onContactInfo are empty.
					GroupActionDialog d = new GroupActionDialog(getActivity(), entry.group.name, new GroupActionDialog.GroupActionListener() {
						@Override
						public void onEdit() {}

						@Override
						public void onDelete() {
							MessageDialog messageDialog = new MessageDialog(getActivity());
							messageDialog.setContent(getString(R.string.azstack_delete_broadcast));
							messageDialog.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {
								@Override
								public void onClick() {
									// The progress dialog stays up until deleteReceiver handles
									// DELETE_BROADCAST. entry is captured as final, so the id sent
									// is that of the row that was pressed even if items has been
									// replaced since.
									showProgressDialog(getString(R.string.azstack_loading));
									ChatPacketSender.deleteBroadcastList(entry.group.groupId);
								}
							});
							messageDialog.setNegativeButton(getString(R.string.azstack_cancel), null);
							messageDialog.show();
						}

						@Override
						public void onContactInfo() {}
					}, 4);
						d.show();
					}
				return true;
			}
		});

		// Local data is shown at once; the receivers registered in onCreate reload the list when
		// later group or broadcast list notifications arrive.
		loadFavoriteConversations();

		ChatPacketSender.getPublicGroupList();
		// Sends the last update value kept in the preferences with the broadcast list request.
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
		// Each of the ten receivers registered in onCreate is unregistered here.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				refreshReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				listReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				broadcastListReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				createReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				editInfoReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				deleteReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				groupListReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				chatGroupReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				leaveGroupReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				renameReceiver);
	}

	final void loadFavoriteConversations() {
		// With no activity there is no context for getString or the adapter, so nothing is loaded.
		if (getActivity() == null)
			return;
		// Every call starts a new BackgroundTask. doWork fills the three source lists and end builds
		// rows from them.
		Object[] param = new Object[] { GET_SPECIAL_CONVERSATIONS };
		new BackgroundTask(this).execute(param);
	}

	@Override
	public void start() {

	}

	@Override
	public void doWork(Object... params) {
		// params[0] must be a String, since a different type would throw ClassCastException; other
		// keys are ignored.
		if (((String) params[0]).equals(GET_SPECIAL_CONVERSATIONS)) {
				// The fields are reassigned to new lists rather than filled, so end sees whichever
				// lists the latest doWork stored.
				broadcasts = AppState.contactDao.getBroadcasts();
				conversations = AppState.messageDao.getFavoriteConversations();
				publicGroups = AppState.contactDao.getPublicGroups();
		}
	}

	@Override
	public void end(Object[] results) {
		// Only results whose first element equals the key are handled, and nothing is built once
		// the fragment has lost its activity.
		if (((String) results[0]).equals(GET_SPECIAL_CONVERSATIONS)) {
			if (getActivity() == null)
				return;

			// A fresh list is built on each call, and the adapter receives the new reference
			// through setFavorites.
			items = new ArrayList<ConversationEntry>();


			// For example, with broadcasts [A, B], publicGroups [P] and conversations [C], the
			// rows become header 0, A, B, header 1, P, header 2, C: seven rows, with P at position
			// 4.
			ConversationEntry e = new ConversationEntry();
			e.label = getString(R.string.azstack_broadcast_title);
			e.kind = 3;
			e.count = 0;
			items.add(e);
			for (ContactGroup item : broadcasts) {
				ConversationEntry ee = new ConversationEntry();
				ee.kind = 0;
				ee.group = item;
				items.add(ee);
			}

			e = new ConversationEntry();
			e.label = getString(R.string.azstack_public_chat_title);
			e.kind = 3;
			e.count = 1;
			items.add(e);
			for (ContactGroup item : publicGroups) {
				ConversationEntry ee = new ConversationEntry();
				ee.kind = 1;
				ee.group = item;
				items.add(ee);
			}

			e = new ConversationEntry();
			e.label = getString(R.string.azstack_favorite_chat_title);
			e.kind = 3;
			e.count = 2;
			items.add(e);

			for (Conversation item : conversations) {
				// Each conversation's remark is set from formatConversationDate applied to its
				// draft field before the row is added.
				item.remark = AzStackUtils.formatConversationDate(item.draft,getActivity());

				ConversationEntry ee = new ConversationEntry();
				ee.kind = 2;
				ee.conversation = item;
				items.add(ee);
			}
			
			if (items.size() > 0) {
				emptyView.setVisibility(View.GONE);
				// The adapter is built once. Later calls push the new list into it and reattach it
				// only if the ListView holds a different adapter.
				if (adapter == null){
					adapter = new FavoriteConversationAdapter(getActivity(), items);
					listView.setAdapter(adapter);
				}else{
					adapter.setFavorites(items);
					if (listView.getAdapter() != adapter)
						listView.setAdapter(adapter);
				}
				
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

}
