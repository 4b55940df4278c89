/*
 * Shows the user's conversation list, loading it from the local message database through
 * BackgroundTask and keeping it current through local broadcasts. The conversations field is the
 * shared master list: the first load replaces it, scrolling to the end appends older pages fetched
 * on a plain thread and posted back to the main looper, and the receivers patch entries in place,
 * re-sort them and hand the list to the adapter. While keySearch is non-empty the adapter shows a
 * filtered copy instead, so each path that changes the list reruns searchConversation. Receivers
 * are registered in onCreateView and unregistered in onDestroyView and onDestroy. With isForward
 * set to 1, a tap forwards a stored message to the chosen conversation and closes the activity.
 */
package com.ralvono.fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackOptions;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.ChatGroupActivity;
import com.ralvono.activity.ChatRoomActivity;
import com.ralvono.activity.GroupInfoActivity;
import com.ralvono.adapter.ConversationAdapter;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.Worker;
import com.ralvono.view.dialog.GroupActionDialog;
import com.ralvono.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Worker so that BackgroundTask can call doWork and end with the same parameters, the
 * first being one of the task names below.
 */
public class VStackConversationFragment extends MFragment implements Worker {
	/**
	 * Task names passed as the first BackgroundTask parameter; doWork and end dispatch on them
	 * with equals.
	 */
	private static final String GET_CONVERSATIONS = "get_conversations", UPDATE_CONVERSATION = "update_conversation";
	private static final String DELETE_CONVERSATION = "delete_conversation";
	private ListView lvConversations;
	private ConversationAdapter adapter;
	private View vLoadMore;
	private TextView tvNoResult;
	/**
	 * Set when a scroll-triggered local load returns nothing, or from the done extra of a server
	 * list broadcast; while true, scrolling starts no more local loads. doneGetConversations
	 * resets it to false.
	 */
	private boolean isLoadMoreDone = false;
	/**
	 * True while a load-more thread runs, so that repeated onScroll calls do not start a second
	 * one; cleared on the main thread when the load ends or the fragment is detached.
	 */
	private boolean isLoadMore = false;
	/**
	 * Next page number sent to ChatPacketSender.requestConversationsPage; starts at 2 and is
	 * incremented after each request.
	 */
	private int page = 2;
	/**
	 * Read from the fragment arguments; isForward equal to 1 turns taps into forwarding of the
	 * message found by msgForwardId.
	 */
	private int isForward, msgForwardId;
	/**
	 * conversations holds every loaded conversation; searchConversations is the filtered copy
	 * shown while a search key is set.
	 */
	private List<Conversation> conversations = new ArrayList<>(), searchConversations = new ArrayList<>();
	/**
	 * Filled by doGetConversations and adopted as the master list by doneGetConversations.
	 */
	private List<Conversation> loadedConversations;
	/**
	 * Current search text; null or empty means the full list is shown.
	 */
	private String keySearch;
	private BroadcastReceiver updateConversationReceiver, messageSentReceiver, messageDeliveredReceiver;
	private BroadcastReceiver userinfoReceiver, cancelMessageReceiver, conversationReadReceiver, updateInfoReceiver;
	private BroadcastReceiver listConversationReceiver, makeGroupReceiver;
	private BroadcastReceiver appStatusReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Without arguments both values stay 0, so the list opens in normal mode.
		if (bundle != null) {
			isForward = bundle.getInt("isForward", 0);
			msgForwardId = bundle.getInt("msgForwardId", 0);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.azstack_fragment_conversation, null);
		lvConversations = (ListView) rootView.findViewById(R.id.lv_chat);
		// The adapter is a field and outlives the view, so a recreated view gets the existing
		// adapter back at once.
		if (adapter != null) lvConversations.setAdapter(adapter);
		vLoadMore = rootView.findViewById(R.id.v_loading);
		tvNoResult = (TextView) rootView.findViewById(R.id.tv_no_conversations);
		// The custom divider is applied only when CODE_TYPE is 1; Lollipop and later use the
		// themed getDrawable overload, older versions the single-argument one.
		if (VStackOptions.CODE_TYPE == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				lvConversations.setDivider(getResources().getDrawable(R.drawable.emma_dilivery, getActivity().getTheme()));
			} else {
				lvConversations.setDivider(getResources().getDrawable(R.drawable.emma_dilivery));
			}
		}

		initListenerView();

		// Registration happens on each view creation and is paired with the unregister call in
		// onDestroyView.
		registerBroadCastReceiver();

		return rootView;
	}



	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every resume, and selection mode is reset so that returning from
		// another screen shows the plain list.
		getConversations();
		try {
			if (adapter != null) {
				adapter.selectionMode = false;
				adapter.checkedItems = new SparseBooleanArray();
				adapter.notifyDataSetChanged();
			}
		} catch (NullPointerException e) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unRegisterBroadCastReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegisterBroadCastReceiver();
	}

	private void initListenerView() {
		lvConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode a tap toggles the row: a checked row is stored as true, and an
				// unchecked row is deleted from checkedItems rather than stored as false.
				if (adapter.selectionMode) {
					boolean isChecked = adapter.checkedItems.get(position);
					isChecked = !isChecked;
					if (isChecked) {
						adapter.checkedItems.put(position, isChecked);
					} else {
						adapter.checkedItems.delete(position);
					}
					adapter.notifyDataSetChanged();
				} else {
					Conversation conversation = (Conversation) adapter.getItem(position);
					// The unreadCount field is used as the chat type here: 1 opens ChatActivity, 3
					// opens ChatGroupActivity, 2 opens ChatRoomActivity, and any other value opens
					// nothing.
					int type = conversation.unreadCount;
					if (type == 1) {
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						intent.putExtra("userId", conversation.peerId);
						// The icon field is sent as the fullname extra and the title field as the
						// avatar extra; the group branch follows the same mapping.
						intent.putExtra("fullname", conversation.icon);
						intent.putExtra("avatar", conversation.title);
						startActivity(intent);
					} else if (type == 3) {
						ContactGroup contactGroup = null;
						contactGroup = AppState.contactDao.getGroup(conversation.peerId);
						Intent intent = new Intent(getActivity(), ChatGroupActivity.class);
						intent.putExtra("userId", conversation.peerId);
						intent.putExtra("fullname", conversation.icon);
						intent.putExtra("avatar", conversation.title);
						// Mode 4 is added only when the stored group exists and its unread field
						// equals 1.
						if(contactGroup!= null && contactGroup.unread == 1){
							intent.putExtra("mode", 4);
						}
						startActivity(intent);
					} else if (type == 2) {
						Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
						startActivity(intent);
					}

					// In forward mode the chat is opened first, then the message is resent to the
					// tapped peer with the same chat type; the activity finishes even when no
					// message matches msgForwardId.
					if (isForward == 1) {
						IMMessage imMessage = AppState.messageDao.getMessageBySequence(msgForwardId);
						if (imMessage != null) {
							AzStackUtils.saveAndSendMessage(imMessage, conversation.peerId, conversation.unreadCount);
						}
						getActivity().finish();
					}
				}
			}

		});

		lvConversations.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Long presses open no dialog in forward mode, but returning true still consumes
				// them so no click follows.
				if (isForward != 1) {
					final Conversation conversation = (Conversation) adapter.getItem(position);

					new GroupActionDialog(getActivity(), conversation.icon, new GroupActionDialog.GroupActionListener() {

						@Override
						public void onDelete() {
							MessageDialog mdlg = new MessageDialog(getActivity());
							mdlg.setContent(getString(R.string.azstack_delete_conversation));
							mdlg.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {

								@Override
								public void onClick() {
									// The position indexes the adapter's list, which while
									// searching is the filtered one; the search is then rerun to
									// rebuild the filtered list from the changed master list.
									deleteConversation(position);
									if (keySearch != null && keySearch.length() > 0) {
										searchConversation(keySearch);
									}
									adapter.notifyDataSetChanged();
									LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NotificationAction.UPDATE_NOTIFY.key));
								}
							});
							mdlg.setNegativeButton(getString(R.string.azstack_cancel), null);
							mdlg.show();
						}

						@Override
						public void onEdit() {
							// Edit only switches on selection mode; later taps go to the checkbox
							// branch of the click listener until onResume resets it.
							adapter.selectionMode = true;
							adapter.notifyDataSetChanged();
						}

						@Override
						public void onContactInfo() {
							// For chat type 1 the contact's remark is handed to the user listener;
							// any other type opens GroupInfoActivity for the peer.
							if (conversation.unreadCount == 1) {
								AzContact contact = ContactIdCache.getInstance().getContactById(conversation.peerId);
								if (contact != null) {
									VStackClient.getInstance().getUserListener().viewUserInfo(contact.remark);
								}
							} else {
								Intent intent = new Intent(getActivity(), GroupInfoActivity.class);
								intent.putExtra("userId", conversation.peerId);
								startActivity(intent);
							}
						}

					}, conversation.unreadCount).show();
				}
				return true;
			}

		});
		lvConversations.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// Fires when the last row is visible and the list is not at its first row; for
				// example 3 visible rows starting at row 7 of 10 give 7 + 3 >= 10 and trigger a
				// load.
				if (firstVisibleItem > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
					// Paging is off while a search key is set, once loading is done, and while a
					// load is already running.
					if ((keySearch == null || keySearch.length() <= 0) && !isLoadMoreDone && !isLoadMore) {
						isLoadMore = true;
						vLoadMore.setVisibility(View.VISIBLE);

						new Thread(new Runnable() {

							@Override
							public void run() {
								// The draft of the last conversation is the paging cursor; an
								// empty list gives the empty string, the same cursor
								// doGetConversations uses for the first page.
								String draft = "";
								if (conversations.size() > 0) {
									draft = conversations.get(conversations.size() - 1).draft;
								}
								final List<Conversation> loaded = AppState.messageDao.loadConversationsBefore(draft);
								// Results are handed to the main looper because the list, the
								// adapter and the views are only changed there.
								new Handler(Looper.getMainLooper()).post(new Runnable() {

									@Override
									public void run() {
										// If the fragment is detached by then, the flag is cleared
										// so a later scroll can try again.
										if (getActivity() == null) {
											isLoadMore = false;
											return;
										}
										if (loaded != null && loaded.size() > 0) {
											for (int i = 0; i < loaded.size(); i++) {
												Conversation conversation = loaded.get(i);
												// Each row's remark is the display date formatted
												// from its draft value.
												conversation.remark = AzStackUtils.formatConversationDate(conversation.draft, getActivity());
											}
											conversations.addAll(loaded);
											if (adapter == null) {
												adapter = new ConversationAdapter(getActivity(), conversations);
												lvConversations.setAdapter(adapter);
											} else {
												adapter.setConversations(conversations);
											}
											isLoadMoreDone = false;
										} else {
											isLoadMoreDone = true;
										}
										vLoadMore.setVisibility(View.GONE);
										isLoadMore = false;
										// When the local database has nothing older, the next
										// server page is requested and its answer comes back
										// through listConversationReceiver; the first time this
										// sends page 2 and leaves page at 3.
										if (isLoadMoreDone) {
											ChatPacketSender.requestConversationsPage(page++);
										}
									}
								});

							}
						}).start();
					}
				}
			}
		});
	}

	private void registerBroadCastReceiver() {
		IntentFilter filter = new IntentFilter(NotificationAction.UPDATE_CONVERSATION.key);
		updateConversationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts arriving while detached are dropped, since getActivity is needed
				// below.
				if (getActivity() != null) {
					int peerId = intent.getIntExtra("chatId", 0);
					int chatType = intent.getIntExtra("chatType", 0);
					// Chat type 4 is ignored by this receiver.
					if (chatType == 4) {
						return;
					}
					// On a delete notice the conversation is dropped only when the query finds no
					// rows and getUnreadMessages returns none for this peer. The query is capped
					// at 50 rows because only emptiness is checked.
					if (intent.getBooleanExtra("isDelete", false)) {
						MessageDatabase database = AppState.messageDao;
						List<IMMessage> messages = new ArrayList<IMMessage>();
						String[] args = {String.valueOf(AppState.currentUserId), String.valueOf(peerId),
								String.valueOf(peerId), String.valueOf(AppState.currentUserId), "1"};
						Cursor cursor = database.writableDb.rawQuery("SELECT * FROM messages WHERE(from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?) AND is_read =?  ORDER BY created DESC LIMIT 50",
								args);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								do {
									messages.add(MessageDatabase.readMessage(cursor));
								} while (cursor.moveToNext());
							}
							if (!cursor.isClosed()) {
								cursor.close();
							}
						}
						AzStackUtils.prepare();
						if (messages.size() == 0 && AppState.messageDao.getUnreadMessages(peerId).size() == 0) {
							// removeConversation drops the entry from memory through
							// BackgroundTask, while deleteConversation on the DAO removes the
							// stored record.
							removeConversation(peerId);
							AppState.messageDao.deleteConversation(peerId);
						}
					} else {
						// Without the delete flag the stored conversation is read back and merged
						// into the list.
						Conversation conversation = AppState.messageDao.getConversation(peerId, chatType);

						if (conversation != null) {
							boolean isHas = false;
							for (Conversation conv : conversations) {
								// A match on type and unreadCount has its fields copied into the
								// existing object, so the list keeps the same instances the
								// adapter already holds.
								if (conversation.type == conv.type && conversation.unreadCount == conv.unreadCount) {
									conv.remark = AzStackUtils.formatConversationDate(conversation.draft, getActivity());
									conv.status = conversation.status;
									conv.top = conversation.top;
									conv.draft = conversation.draft;
									conv.lastContent = conversation.lastContent;
									conv.icon = conversation.icon;
									conv.createTime = conversation.createTime;
									conv.title = conversation.title;
									conv.setUnreadBadge(conversation.getUnreadBadge());
									conv.count = conversation.count;
									conv.unread = conversation.unread;
									isHas = true;
									break;
								}
							}
							if (!isHas) {
								conversations.add(conversation);
							}
							// Re-sorting moves the updated conversation to its place by time
							// before the list is shown.
							AzStackUtils.sortConversationsByTime(conversations);
							// While searching, searchConversation refreshes both the filtered list
							// and the empty-state text.
							if (keySearch != null && keySearch.length() > 0) {
								searchConversation(keySearch);
							} else {
								if (adapter == null) {
									adapter = new ConversationAdapter(getActivity(), conversations);
									lvConversations.setAdapter(adapter);
								} else {
									adapter.setConversations(conversations);
								}

								if (conversations.size() > 0) {
									tvNoResult.setVisibility(View.GONE);
								} else {
									tvNoResult.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateConversationReceiver, filter);

		filter = new IntentFilter(NotificationAction.MESSAGE_SENT.key);
		messageSentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Sent and delivered notices both go to updateConversation, which stores the state
				// in count: 2 for sent, 3 for delivered.
				int peerId = intent.getIntExtra("userId", -1);
				updateConversation(peerId, 2);
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageSentReceiver, filter);

		filter = new IntentFilter(NotificationAction.MESSAGE_DELIVER.key);
		messageDeliveredReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int peerId = intent.getIntExtra("userId", -1);
				updateConversation(peerId, 3);
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageDeliveredReceiver, filter);

		filter = new IntentFilter(NotificationAction.GET_USER_INFO.key);
		userinfoReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Updates every conversation with this user's id whose icon or title differs from
				// the contact's pinyin or display name, saving it through the DAO; a null on
				// either side also counts as a difference.
				AzContact contact = intent.getParcelableExtra("contact");
				for (int i = 0; i < conversations.size(); i++) {
					Conversation conversation = conversations.get(i);
					if (conversation.peerId > 0
							&& conversation.peerId == contact.userId){
						String pinYin = contact.getPinyin();
						String name = conversation.icon;
						String remake = contact.getDisplayName();
						String title = conversation.title;
						if(pinYin == null|| name == null|| !pinYin.equals(name)
								|| remake == null|| title == null || !remake.equals(title)){
							conversation.title = remake;
							conversation.icon = pinYin;
							adapter.notifyDataSetChanged();
							AppState.messageDao.updateConversation(conversation);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userinfoReceiver, filter);

		filter = new IntentFilter(NotificationAction.CANCEL_MESSAGE.key);
		cancelMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only a conversation whose top field equals the cancelled message id is changed,
				// so older cancelled messages leave the row as it is; count -2 marks the row, and
				// its text becomes the deleted-message string.
				int messageId = intent.getIntExtra("message_id", 0);
				int eId = intent.getIntExtra("userId", 0);
				Conversation conversation = null;
				for (int i = 0; i < conversations.size(); i++) {
					conversation = conversations.get(i);
					if (conversation.peerId == eId && conversation.top == messageId) {
						conversation.count = -2;
						conversation.lastContent = getString(R.string.azstack_msg_deleted_text);
						adapter.notifyDataSetChanged();
						break;

					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cancelMessageReceiver, filter);

		filter = new IntentFilter(NotificationAction.UPDATE_CON_READ.key);
		conversationReadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int eId = intent.getIntExtra("userId", 0);
				// chatType defaults to 1 when the extra is missing, and updateConversationRead
				// needs both peer id and type to match.
				int chatType = intent.getIntExtra("chatType", 1);
				updateConversationRead(eId, chatType);
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(conversationReadReceiver, filter);

		filter = new IntentFilter(NotificationAction.UPDATE_INFO.key);
		updateInfoReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the first conversation with this peer id is renamed, and nothing changes if
				// the contact is not in ContactIdCache; the change is saved through the
				// UPDATE_CONVERSATION task.
				int eId = intent.getIntExtra("userId", 0);
				AzContact contact = ContactIdCache.getInstance().getContactById(eId);
				if (contact != null) {
					for (int i = 0; i < conversations.size(); i++) {
						Conversation conversation = conversations.get(i);
						if (conversation.peerId == eId) {
							conversation.title = contact.getDisplayName();
							conversation.icon = contact.getPinyin();
							adapter.notifyDataSetChanged();
							updateConversation(conversation);
							break;
						}
					}

				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateInfoReceiver, filter);


		filter = new IntentFilter(NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
		makeGroupReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Creating a group triggers a full reload from the database rather than a merge.
				getConversations();
			}

		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(makeGroupReceiver, filter);

		filter = new IntentFilter(NotificationAction.GET_LIST_CONVERSATION.key);
		listConversationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Merges a server page into the master list: an entry with the same peerId and
				// unreadCount is replaced by the incoming object, otherwise it is appended. For
				// example, existing (7, 1) and incoming (7, 1) and (9, 3) give a replaced row for
				// 7 and a new row for 9, then a sort by time.
				int done = intent.getIntExtra("done", 0);
				isLoadMoreDone = done == 1;
				ArrayList<Conversation> convs = intent.getParcelableArrayListExtra("conversations");
				boolean isAdd = true;
				for (Conversation conv : convs) {
					isAdd = true;
					for (Conversation c : conversations) {
						if (c.peerId == conv.peerId && c.unreadCount == conv.unreadCount) {
							// The old object is replaced, not updated, so any fields set only on
							// the old instance, such as remark, are not carried over.
							conversations.set(conversations.indexOf(c), conv);
							isAdd = false;
							break;
						}
					}
					if (isAdd) {
						conversations.add(conv);
					}
				}
				AzStackUtils.sortConversationsByTime(conversations);
				if (conversations.size() > 0) {
					lvConversations.setVisibility(View.VISIBLE);
					tvNoResult.setVisibility(View.GONE);
				} else {
					lvConversations.setVisibility(View.GONE);
					tvNoResult.setVisibility(View.VISIBLE);
				}
				if (keySearch != null && keySearch.length() > 0) {
					searchConversation(keySearch);
				} else {
					if (adapter == null) {
						adapter = new ConversationAdapter(getActivity(), conversations);
						lvConversations.setAdapter(adapter);
					} else {
						adapter.setConversations(conversations);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(listConversationReceiver, filter);

		// The app status receiver is registered but does nothing on receipt.
		appStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context mContext, Intent intent) {
			}
		};
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(appStatusReceiver, new IntentFilter(NotificationAction.APP_STATUS.key));
	}

	/**
	 * Runs from both onDestroyView and onDestroy, unregistering every receiver created in
	 * registerBroadCastReceiver.
	 */
	private void unRegisterBroadCastReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateConversationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageSentReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageDeliveredReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userinfoReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cancelMessageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(conversationReadReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(makeGroupReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listConversationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appStatusReceiver);
	}

	/**
	 * Deletes the conversation at an adapter position: removes entries with the same type from the
	 * master list, tells the server up to the newest message time, clears sticky and saves it,
	 * deletes the stored row and the messages with the peer, and cancels the notification whose id
	 * is the peer id.
	 */
	private void deleteConversation(int position) {
		Conversation conversation = (Conversation) adapter.getItem(position);
		if (conversation != null) {
			for (int i = 0; i < conversations.size(); i++) {
				if (conversations != null && (conversations.size() >= (i + 1))
						&& conversations.get(i).type == conversation.type) {
					conversations.remove(i);
				}
			}
			int peerId = conversation.peerId;

			long timeLastMessage = 0;

			// creation time of the newest message exchanged with this peer
			MessageDatabase database = AppState.messageDao;
			String[] args = {String.valueOf(AppState.currentUserId), String.valueOf(conversation.peerId),
					String.valueOf(conversation.peerId), String.valueOf(AppState.currentUserId)};
			Cursor cursor = database.writableDb.rawQuery("SELECT * FROM messages WHERE(from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?)  ORDER BY created DESC",
					args);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					timeLastMessage = MessageDatabase.readMessage(cursor).time;
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

			int chatType = conversation.unreadCount;

			// A zero time means no message with this peer was found, so no server packet is sent.
			if (timeLastMessage != 0) {
				Packet p = new Packet(PacketType.DELETE_CLOUD_CONVERSATION);
				p.put("chatId", peerId);
				p.put("lastTimeCreated", timeLastMessage);
				// The chat type kept in unreadCount is converted by toLegacyType for the packet.
				p.put("type", ConversationListSyncHandler.toLegacyType(chatType));
				PacketSender.getInstance().send(p);
				// The packet is saved through the DAO after it has been handed to PacketSender.
				AppState.messageDao.savePacket(p);
			}

			BroadcastSender.sendFavoriteRefresh(0, conversation.peerId, 2, conversation.unreadCount);
			// Sticky is cleared and saved before the stored row is deleted below.
			conversation.sticky = 0;
			AppState.messageDao.updateConversationModified(conversation);

			database = AppState.messageDao;
			String[] deleteArgs = {String.valueOf(conversation.type)};
			// The conversation's type field is used as the id of its conversations_v2 row.
			database.writableDb.execSQL("DELETE FROM conversations_v2 WHERE id = ?", deleteArgs);
			AppState.messageDao.deleteMessagesWithUser(conversation.peerId);
			((NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE)).cancel(conversation.peerId);
		}
	}

	/**
	 * @param state
	 *            delivered / sent ...
	 */
	private void updateConversation(int peerId, int state) {
		// Only the first conversation with this peer id is updated, whatever its chat type; state
		// goes into count, which the receivers set to 2 for sent and 3 for delivered.
		for (Conversation conversation : conversations) {
			if (conversation.peerId == peerId) {
				conversation.count = state;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	/**
	 * Clears the unread badge of the first conversation matching both peer id and chat type.
	 */
	private void updateConversationRead(int peerId, int type) {
		for (Conversation conversation : conversations) {
			if (conversation.peerId == peerId && conversation.unreadCount == type) {
				conversation.setUnreadBadge(0);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	/******************************************************************
	 * Load Conversations
	 ******************************************************************/

	private void getConversations() {
		// No load starts while detached, because the results need the activity.
		if (getActivity() != null) {
			new BackgroundTask(this).execute(GET_CONVERSATIONS);
		}
	}

	@Override
	public void start() {

	}

	@Override
	public void doWork(Object... params) {
		String task = (String) params[0];
		if (task.equals(GET_CONVERSATIONS)) {
			doGetConversations();
		} else if (task.equals(UPDATE_CONVERSATION)) {
			doUpdateConversation((Conversation) params[1]);
		} else if (task.equals(DELETE_CONVERSATION)) {
			// The in-memory removal runs in end, on the UI thread.
		}
	}

	@Override
	public void end(Object[] params) {
		String task = (String) params[0];
		if (task.equals(GET_CONVERSATIONS)) {
			doneGetConversations();
		} else if (task.equals(DELETE_CONVERSATION)) {
			doRemoveConversation((Integer) params[1]);
			doneRemoveConversation();
		}
	}

	private void doGetConversations() {
		// The loaded list replaces the list object in doneGetConversations, which also passes it
		// to an existing adapter through setConversations.
		loadedConversations = AppState.messageDao.loadConversationsBefore("");
	}

	private void doneGetConversations() {
		// The master list object is replaced by the loaded one, so loadedConversations must have
		// been set by doGetConversations first.
		conversations = loadedConversations;
		// Reset so that scrolling can page through local history again after a reload.
		isLoadMoreDone = false;
		if (getActivity() != null) {
			if (conversations.size() > 0) {
				tvNoResult.setVisibility(View.GONE);
				lvConversations.setVisibility(View.VISIBLE);
				for (int i = 0; i < conversations.size(); i++) {
					Conversation conversation = conversations.get(i);
					conversation.remark = AzStackUtils.formatConversationDate(conversation.draft, getActivity());
				}
			} else {
				tvNoResult.setVisibility(View.VISIBLE);
				lvConversations.setVisibility(View.GONE);
			}
			if (keySearch != null && keySearch.length() > 0) {
				searchConversation(keySearch);
			} else {
				if (adapter == null) {
					adapter = new ConversationAdapter(getActivity(), conversations);
					lvConversations.setAdapter(adapter);
				} else {
					adapter.setConversations(conversations);
				}
			}
		}
	}

	/******************************************************************
	 * Load Conversations - END
	 ******************************************************************/

	/******************************************************************
	 * SEARCH
	 ******************************************************************/
	public void searchConversation(String key) {
		keySearch = key;
		searchConversations.clear();

		if (key.length() == 0) {
			if (adapter == null) {
				adapter = new ConversationAdapter(getActivity(), conversations);
				lvConversations.setAdapter(adapter);
			} else {
				adapter.setConversations(conversations);
			}
			if (conversations.size() > 0) {
				tvNoResult.setVisibility(View.GONE);
				lvConversations.setVisibility(View.VISIBLE);
			} else {
				tvNoResult.setVisibility(View.VISIBLE);
				lvConversations.setVisibility(View.GONE);
			}

		} else {
			// The filtered list is a new object, and the adapter is pointed at it until the key is
			// cleared.
			searchConversations = AzStackUtils.filterConversations(conversations, key);
			if (adapter == null) {
				adapter = new ConversationAdapter(getActivity(), searchConversations);
				lvConversations.setAdapter(adapter);
			} else {
				adapter.setConversations(searchConversations);
			}
			if (searchConversations.size() > 0) {
				tvNoResult.setVisibility(View.GONE);
				lvConversations.setVisibility(View.VISIBLE);
			} else {
				tvNoResult.setVisibility(View.VISIBLE);
				lvConversations.setVisibility(View.GONE);
			}
		}
	}

	/******************************************************************
	 * SEARCH - END
	 ******************************************************************/

	/******************************************************************
	 * Update Conversation
	 ******************************************************************/

	private void updateConversation(Conversation conversation) {
		// Persists the conversation through BackgroundTask; doWork calls doUpdateConversation with
		// it.
		new BackgroundTask(this).execute(UPDATE_CONVERSATION, conversation);
	}

	private void doUpdateConversation(Conversation conversation) {
		AppState.messageDao.updateConversation(conversation);

	}

	private void doneRemoveConversation() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/******************************************************************
	 * Delete Conversation
	 ******************************************************************/
	private void removeConversation(int peerId) {
		// Runs through BackgroundTask so that end calls doRemoveConversation and then refreshes
		// the adapter.
		new BackgroundTask(this).execute(DELETE_CONVERSATION, peerId);
	}

	/**
	 * Removes only the first entry with this peer id, whatever its chat type.
	 */
	private void doRemoveConversation(int peerId) {
		for (int i = 0; i < conversations.size(); i++) {
			if (peerId == conversations.get(i).peerId) {
				conversations.remove(i);
				break;
			}
		}
	}
	/******************************************************************
	 * Delete Conversation - END
	 ******************************************************************/
}
