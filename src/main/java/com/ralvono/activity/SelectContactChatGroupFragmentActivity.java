/*
 * Lets the user pick contacts, either one at a time to open a chat (mode 1) or several (mode 2,
 * the default) to create a new group (action 0) or to invite people to an existing group (action
 * 1). Contacts load in two stages. First, a background task resolves local friends through an id
 * cache and asks the server about unknown usernames. Then a broadcast reply, or an empty pending
 * count, starts a second task that sorts the list and rebuilds the adapter. The adapter's
 * selection map drives updateSuggestions, which copies it into selectedContactMap and the
 * horizontal strip, one change per call. Results of group creation and invites arrive as local
 * broadcasts, which are registered only while the screen is resumed.
 */
package com.ralvono.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackUIOptions;
import com.ralvono.adapter.SelectableContactAdapter;
import com.ralvono.adapter.SelectedContactAdapter;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactCache;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.sephiroth.widget.HListView;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.ViewAnimations;
import com.ralvono.view.dialog.EnterNameDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Taps on entries in the horizontal strip come back through onItemClick(int, int), declared by
 * SelectedContactAdapter.OnContactClickListener.
 */
public class SelectContactChatGroupFragmentActivity extends CusActionbarActivity implements
		SelectedContactAdapter.OnContactClickListener {

	/**
	 * Master list shown when no search is active. syncContacts fills it, the contacts broadcast
	 * extends it, and end for "get_contacts" sorts it.
	 */
	List<AzContact> contacts = new ArrayList<>();
	SelectableContactAdapter contactAdapter;
	HListView selectedListView;
	private SelectedContactAdapter selectedAdapter;
	/**
	 * 1 picks a single contact and starts a chat at once; 2 allows multi-select for a group.
	 */
	int mode;
	private View loadingView;
	private BroadcastReceiver inviteReceiver;
	private BroadcastReceiver makeGroupReceiver;
	private BroadcastReceiver contactsReceiver;
	private BroadcastReceiver chatGroupNotificationReceiver;
	/**
	 * Backing list of the horizontal strip, kept in the same order as selectedContactMap by
	 * updateSuggestions.
	 */
	private List<AzContact> selectedContacts = new ArrayList<>();
	private List<AzContact> localContacts = new ArrayList<>();
	EditText searchEdit;
	private ListView contactListView;
	/**
	 * Lưu thông tin AzContact vào đây và không thay đổi trong quá trình chọn
	 * members
	 */
	private Map<Integer, AzContact> contactsById = new LinkedHashMap<>();

	/**
	 * Các contacts đang được chọn trong adapter, selectedContactMap được đồng
	 * bộ theo đây
	 */
	private Map<Integer, AzContact> suggestions = new LinkedHashMap<>();

	/**
	 * Các contacts đang được chọn cho group chat<br>
	 * KEY: userId
	 */
	Map<Integer, AzContact> selectedContactMap = new LinkedHashMap<>();

	/**
	 * Existing group members from the intent. The contact list refuses to toggle them, and action
	 * 1 invites only ids outside this map.
	 */
	Map<Integer, AzContact> initialMembers = new LinkedHashMap<>();
	/**
	 * Result of the current search. A non-empty value is taken to mean the adapter shows this list
	 * instead of contacts.
	 */
	List<AzContact> filteredContacts = new ArrayList<>();

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azstack_activity_choose_multi_contacts);
		// Without a "mode" extra the screen runs as multi-select.
		mode = getIntent().getIntExtra("mode", 2);
		List<AzContact> members = getIntent().getParcelableArrayListExtra("members");
		// Action 0 creates a group and action 1 invites to groupId; groupId stays -1 when no extra
		// is given.
		action = getIntent().getIntExtra("action", 0);
		groupId = getIntent().getIntExtra("groupId", -1);
		if (members != null) {
			for (AzContact member : members) {
				// The user id equal to AppState.currentUserId is never taken as an initial
				// member; mode 1 refuses the same id on tap.
				if (member.userId != AppState.currentUserId) {
					// Only userId, pinyin, phone number and display name are copied into a new
					// object for the member map.
					AzContact init = new AzContact();
					init.userId = member.userId;
					init.setPinyin(member.getPinyin());
					init.phoneNumber = member.phoneNumber;
					init.displayName = member.getDisplayName();
					initialMembers.put(member.userId, init);
					initialMembers.remove((Integer) AppState.currentUserId);
					suggestions.putAll(initialMembers);
				}
			}
		}
		if (mode == 1) {
			getSupportActionBar().setTitle(R.string.azstack_select_contact);
		} else {
			// Outside mode 1, having initial members means the screen invites people to an
			// existing group.
			if (initialMembers.size() > 0) {
				getSupportActionBar().setTitle(R.string.azstack_invited_members);
			} else {
				getSupportActionBar().setTitle(R.string.azstack_create_group);
			}
		}

		selectedListView = (HListView) findViewById(R.id.lv_selectec_contacts);
		selectedAdapter = new SelectedContactAdapter(this, selectedContacts);
		selectedListView.setAdapter(selectedAdapter);
		searchEdit = (EditText) findViewById(R.id.et_search);
		loadingView = findViewById(R.id.v_loading);
		contactListView = (ListView) findViewById(R.id.lv_contacts);
		// Shows the selected count over the cap of 99, so it starts as 0/99.
		getSupportActionBar().setSubtitle(selectedContactMap.size() + "/" + 99);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
					long id) {
				AzContact contact = contactAdapter.getContact(position);
				if (mode == 2) {
					// The cap is checked only when a row would be added, so deselecting still
					// works at the limit. With 99 selected, tapping a selected row toggles it off
					// and the subtitle drops to 98/99.
					if (contactAdapter.isSelected(position) == false && selectedContactMap.size() >= 99) {
						AzStackUtils.showCenteredToast(
								getBaseContext(),
								getString(R.string.azstack_max_50_members_in_group));
						return;
					}
					// Existing members stay selected; tapping them changes nothing.
					if (initialMembers.containsKey(contact.userId) == false) {
						contactAdapter.toggleSelection(position);
						updateSuggestions();
					}
				} else if (mode == 1) {
					if (contact.userId == AppState.currentUserId ) {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.azstack_cannot_chat_yourself), Toast.LENGTH_LONG).show();
						return;
					}
					// Hands over remark, pinyin and display name, and leaves this activity open.
					VStackClient.getInstance().startChat(SelectContactChatGroupFragmentActivity.this, contact.remark, contact.getPinyin(), contact.getDisplayName());
				}
				// Makes onPrepareOptionsMenu run again, so the send item follows the new selection
				// count.
				invalidateOptionsMenu();
				if (selectedContactMap.size() == 0) {
					ViewAnimations.hideToBottom(selectedListView,SelectContactChatGroupFragmentActivity.this);
				}
				// Clearing the text fires afterTextChanged with an empty keyword, which restores
				// the full list after every pick made from search results.
				if (searchEdit.getText().toString().trim().length() > 0) {
					searchEdit.setText("");
				}
			}

		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String keyword = searchEdit.getText().toString();
				// The adapter exists only after the first task's end, so typing before then is
				// ignored.
				if (contactAdapter == null) {
					return;
				}
				if (keyword.length() == 0) {
					filteredContacts.clear();
					contactAdapter.setContacts(contacts);
				} else {
					// The filtered copy is sorted by name; contacts keeps its own order.
					filteredContacts = AzStackUtils.filterContacts(contacts, keyword.trim());
					AzStackUtils.sortContactsByName(filteredContacts);
					contactAdapter.setContacts(filteredContacts);
				}
			}
		});
		// the second slot receives the result of doWork
		Object[] params = new Object[2];
		// Starts the first loading stage: doWork runs syncContacts and end builds the adapter.
		params[0] = "get_app_contacts";
		new BackgroundTask(this).execute(params);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.azstack_menu_send);
		// set color
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(VStackUIOptions.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
		item.getIcon().setColorFilter(colorFilter);

		// The send item shows only in multi-select and only once at least one contact is picked.
		if (mode != 1) {
			if (selectedContactMap.size() > 0) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		} else if (mode == 1) {
			item.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.azstack_menu_send, menu);
		return true;
	}
	private int action = 0;
	private int groupId;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.azstack_menu_send) {
			// When offline or roaming, nothing is sent and the selection is kept.
			if (!AzStackUtils.isOnlineNotRoaming(getBaseContext())) {
				AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_no_connection));
			} else {
				if (action == 0) {
					if (selectedContactMap != null) {
						// Creating a group needs at least two selected contacts; one or none only
						// shows a hint.
						if (selectedContactMap.size() >= 2) {
							final EnterNameDialog dialog = new EnterNameDialog(this);
							dialog.setNegativeButton(getString(R.string.azstack_cancel));
							dialog.setPositiveButton(getString(R.string.azstack_create_group),
									new EnterNameDialog.ConfirmCallback() {

										@Override
										public void onClick() {
											// Ids are read when the name is confirmed. The reply
											// reaches makeGroupReceiver or
											// chatGroupNotificationReceiver, and both dismiss the
											// progress dialog.
											List<Integer> memberIdList = new ArrayList<>();
											List<AzContact> contacts = new ArrayList<>(selectedContactMap.values());
											for (AzContact contact : contacts) {
												memberIdList.add(contact.userId);
											}
											showProgressResId(R.string.azstack_create_chat_group);
											ChatPacketSender.sendCreateGroup(dialog.getName(), memberIdList);
										}
									});
							dialog.show();
						} else if (selectedContactMap.size() == 1) {
							AzStackUtils.showCenteredToast(getBaseContext(),
									getString(R.string.azstack_please_select_contact));
						} else if (selectedContactMap.size() == 0) {
							AzStackUtils.showCenteredToast(getBaseContext(),
									getString(R.string.azstack_no_selected_contact));
						}
					}
				} else if (action == 1) {
					// Equal sizes are taken to mean nothing beyond the initial members was picked,
					// so the screen closes without a request.
					if (selectedContactMap.size() == initialMembers.size()) {
						finish();
					} else {
						// Only new ids are collected. With initial {5, 7} and selected {5, 7, 9},
						// the invite carries [9].
						Iterator<Integer> it = selectedContactMap.keySet().iterator();
						List<Integer> memberIdList = new ArrayList<Integer>();
						while (it.hasNext()) {
							Integer userId = it.next();
							if (initialMembers.containsKey(userId) == false) {
								memberIdList.add(selectedContactMap.get(userId).userId);
							}
						}
						// No request is sent when every selected id is already a member.
						if (memberIdList.size() > 0) {
							showProgressResId(R.string.azstack_loading);
							AppState.sessionManager.sendInviteToGroup(groupId, memberIdList);
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Super runs first so the touch still reaches the views before the keyboard is hidden.
		boolean res = super.dispatchTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int[] location = new int[2];
			searchEdit.getLocationOnScreen(location);
			// The comparisons are strict, so a touch exactly on the edge of the search box counts
			// as outside and hides the keyboard.
			if (event.getX() > location[0]
					&& event.getX() < location[0] + searchEdit.getWidth()
					&& event.getY() > location[1]
					&& event.getY() < location[1] + searchEdit.getHeight()) {

			} else {
				AzStackUtils.hideKeyboard(this);
			}
		}
		if (contactAdapter != null) {
			// Every touch event clears the highlight field. No redraw is requested, so the change
			// shows on the next redraw.
			contactAdapter.highlightedPosition = -1;
		}
		return res;
	}

	/**
	 * Khi có sự thay đổi trong các contacts được chọn thì gọi phương thức này
	 * để update giao diện + selectedContactMap
	 */
	@SuppressLint("InflateParams")
	final void updateSuggestions() {
		// The field now holds the adapter's own map, so later toggles in the adapter are seen
		// here.
		suggestions = contactAdapter.selectedContacts;
		float cellWidth = getResources().getDimension(R.dimen.azstack_row_size);
		// Spans is the number of row-size cells across the screen and itemW is an equal share. For
		// example, a width of 1080 with a cell of 160 gives 6 spans and itemW 180.
		int spans = (int) (AppState.screenSize.x / cellWidth);
		float itemW = AppState.screenSize.x / spans;
		if (suggestions != null) {

			if (suggestions.size() >= spans) {
			} else {
				int addi_space = spans - suggestions.size();
			}
			/**
			 * first check selected contacts
			 */
			Iterator<Integer> it = selectedContactMap.keySet().iterator();
			// The first pass removes one deselected contact from the map and the strip, then
			// returns.
			while (it.hasNext()) {
				Integer userId = it.next();
				AzContact contact = selectedContactMap.get(userId);
				if (suggestions.containsKey(userId) == false) {
					selectedContactMap.remove(userId);
					// remove view
					for (int i = 0; i < selectedContacts.size(); i++) {
						if (userId == selectedContacts.get(i).userId) {
							selectedContacts.remove(i);
							// The strip selection is reset because removing an entry shifts the
							// positions after it.
							selectedAdapter.selectedPosition = -1;
							selectedAdapter.notifyDataSetChanged();
							break;
						}
					}
					getSupportActionBar().setSubtitle(selectedContactMap.size() + "/" + 99);
					return;
				}
			}
			/**
			 * check if a suggested item is inserted
			 */
			it = suggestions.keySet().iterator();
			// The second pass adds the first contact in suggestions order that is not yet in the
			// map, then returns, so each call applies at most one change.
			while (it.hasNext()) {
				Integer userId = it.next();
				if (selectedContactMap.containsKey(userId)) {
				} else {
					/**
					 * add to view
					 */
					final AzContact finalContact = suggestions.get(userId);
					final View itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.azstack_item_suggestion, null);
					itemView.setLayoutParams(new RelativeLayout.LayoutParams((int) itemW,
							-1));
					itemView.setTag(String.valueOf(finalContact.userId));
					ImageView avatarView = (ImageView) itemView.findViewById(R.id.imv_avatar);
					AzStackUtils.displayContactAvatar(getBaseContext(), finalContact, avatarView);
					TextView nameView = (TextView) itemView.findViewById(R.id.tv_name);
					nameView.setText(finalContact.getPinyin());

					selectedContactMap.put(userId, finalContact);
					selectedContacts.add(finalContact);
					// The strip animates in only when its first entry is added.
					if (selectedContacts.size() == 1) {
						ViewAnimations.showFromTop(selectedListView,SelectContactChatGroupFragmentActivity.this);
					}
					selectedAdapter.notifyDataSetChanged();
					// Scrolls the strip to the newest entry.
					selectedListView.smoothScrollToPosition(selectedListView.getCount() - 1);
					itemView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								int userId = Integer.valueOf((String) itemView.getTag());
								// find contact
								int position = -1;
								if (filteredContacts != null && filteredContacts.size() > 0) {
									for (AzContact contact : filteredContacts) {
										if (contact.userId == userId) {
											position = filteredContacts.indexOf(contact);
											break;
										}
									}
								}
								if (position == -1) {
									contactAdapter.setContacts(contacts);
									if (contacts != null) {
										for (AzContact contact : contacts) {
											if (contact.userId == userId) {
												position = contacts.indexOf(contact);
												break;
											}
										}

									}
								}
								if (position != -1) {
									contactListView.smoothScrollToPosition(position);
									contactAdapter.setHighlightedPosition(position);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
					getSupportActionBar().setSubtitle(selectedContactMap.size() + "/" + 99);
					return;
				}
			}
		}
		// Reached when no difference is found; the subtitle is still refreshed.
		getSupportActionBar().setSubtitle(selectedContactMap.size() + "/" + 99);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The four receivers are registered here and unregistered in onPause, so they are active
		// only while the screen is resumed.
		IntentFilter filter = new IntentFilter(
				NotificationAction.INVITE_CHAT_GROUP.key);
		inviteReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Any group invite broadcast closes the screen.
				finish();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				inviteReceiver, filter);
		//
		IntentFilter filter1 = new IntentFilter(
				NotificationAction.MAKE_NEW_GROUP.key);
		makeGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reason 1 or 2 with a positive groupId closes the screen, and any other reason
				// shows an error. The progress dialog is dismissed in every case, so reason 1 with
				// groupId -1 only dismisses it.
				int reason = intent.getIntExtra("r", 0);
				if (reason == 1) {
					int groupId = intent.getIntExtra("groupId", -1);
					if (groupId > 0) {
						finish();
					}
				} else if (reason == 2) {
					int groupId = intent.getIntExtra("groupId", -1);
					if (groupId > 0) {
						finish();
					}
				} else {
					AzStackUtils.showCenteredToast(getBaseContext(),
							getString(R.string.azstack_error));
				}
				dismissProgressDialog();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				makeGroupReceiver, filter1);
		//
		filter1 = new IntentFilter(
				NotificationAction.LIST_USER_ID_BY_USER_NAME.key);
		contactsReceiver = new BroadcastReceiver() {
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				List<AzContact> azContactList = intent.getParcelableArrayListExtra("contacts");
				// Server-resolved contacts are appended, then the "get_contacts" stage sorts them
				// and rebuilds the adapter.
				contacts.addAll(azContactList);
				loadContacts();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				contactsReceiver, filter1);
		//
		filter1 = new IntentFilter(
				NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
		chatGroupNotificationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, final Intent intent) {
				// Closes the screen whatever groupId the broadcast carries.
				dismissProgressDialog();
				int groupId = intent.getIntExtra("groupId", 0);
				finish();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				chatGroupNotificationReceiver, filter1);

	}

	@Override
	public void onPause() {
		super.onPause();
		// A reply that arrives while paused, such as the username lookup, is not delivered to this
		// screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				inviteReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				makeGroupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				contactsReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				chatGroupNotificationReceiver);
	}

	@Override
	public void onBackPressed() {
		// Going back closes the screen without sending anything.
		finish();
	}

	final void loadContacts() {
		String type = "get_contacts";
		// Passes a one-element array. The "get_contacts" stage reads only slot 0.
		new BackgroundTask(this).execute(type);
	}

	@Override
	public void start() {

	}

	/**
	 * Friends with a known ContactIdCache entry take its userId and go into contacts. Unknown ones
	 * are cached and their usernames sent in one request, which is sent even when the list is
	 * empty. Returns the number of unknown usernames.
	 */
	private int syncContacts() {
		// localContacts is replaced on each call.
		localContacts = AzStackUtils.loadFriendContacts();
		JSONArray usernameList = new JSONArray();
		for (AzContact contact : localContacts) {
			AzContact c = ContactIdCache.getInstance().getContactByAppUserId(contact.remark);
			if (c == null) {
				ContactCache.Holder.getInstance().addContact(contact);
				usernameList.put(contact.remark);
			} else {
				contact.userId = c.userId;
				contacts.add(contact);
			}
		}
		// A single request carries all unknown usernames.
		Packet packet = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
		packet.put("purpose", 4);
		packet.put("appId", VStackClient.getAppId());
		packet.put("usernameList", usernameList);
		PacketSender.getInstance().send(packet);
		return usernameList.length();
	}

	@Override
	public void doWork(Object... values) {
		String type = (String) values[0];
		// The "get_contacts" stage does no work here; all of its steps run in end.
		if (type.equals("get_contacts")) {
		} else if (type.equals("get_app_contacts")) {
			int pendingCount = syncContacts();
			// The pending count goes into slot 1, where end reads it.
			values[1] = pendingCount;
		}
	}

	@Override
	public void end(Object[] values) {
		String type = (String) values[0];
		if (type.equals("get_contacts")) {
			AzContact selfContact = null;
			Iterator<AzContact> iterator = contacts
					.iterator();
			while (iterator.hasNext()) {
				AzContact contact = iterator.next();
				// Contacts with userId 1 are kept out of contactsById. The last one met is removed
				// from contacts after the loop, so the list is not changed while it is being
				// iterated.
				if (contact.userId == 1) {
					// remove
					selfContact = contact;
				} else {
					contactsById.put(contact.userId, contact);
				}
			}
			if (selfContact != null) {
				contacts.remove(selfContact);
			}
			// Sorting here also brings the broadcast-appended contacts into name order.
			AzStackUtils.sortContactsByName(contacts);
			contactAdapter = new SelectableContactAdapter(SelectContactChatGroupFragmentActivity.this, contacts, mode);
			contactAdapter.setMemberContacts(this.initialMembers);
			// Current selections are copied into the new adapter so they survive the rebuild.
			contactAdapter.selectedContacts.putAll(selectedContactMap);
			contactListView.setAdapter(contactAdapter);
			//
			for (int i = 0; i < this.initialMembers.size(); i++) {
				updateSuggestions();
			}
			//
			loadingView.setVisibility(View.GONE);
		} else if (type.equals("get_app_contacts")) {
			int pendingCount = (Integer) values[1];

			// This first adapter shows contacts unsorted and starts with no copied selections.
			contactAdapter = new SelectableContactAdapter(this, contacts, mode);
			contactAdapter.setMemberContacts(this.initialMembers);
			contactListView.setAdapter(contactAdapter);
			//
			for (int i = 0; i < this.initialMembers.size(); i++) {
				updateSuggestions();
			}
			//
			loadingView.setVisibility(View.GONE);
			// with pending usernames the list is reloaded when the server answers
			if (pendingCount == 0)
				loadContacts();
		}
	}

	@Override
	public void onItemClick(int userId, int position) {
		// Tapping a different strip entry selects it, then highlights its row in the contact list
		// and scrolls to that row.
		if (position != selectedAdapter.selectedPosition) {
			selectedAdapter.selectedPosition = position;
			selectedAdapter.notifyDataSetChanged();
			//
			int pos = -1;
			// The row index is taken from the list the adapter shows.
			List<AzContact> shown = (filteredContacts != null && filteredContacts.size() > 0) ? filteredContacts : contacts;
			// If the id is not found, pos stays -1 and nothing is highlighted.
			for (int i = 0; i < shown.size(); i++) {
				if (userId == shown.get(i).userId) {
					pos = i;
					break;
				}
			}
			if (pos >= 0) {
				contactAdapter.setHighlightedPosition(pos);
				contactListView.smoothScrollToPosition(pos);
			}
		} else {
			// Tapping the same entry again clears both the strip selection and the list highlight,
			// and redraws both.
			selectedAdapter.selectedPosition = -1;
			selectedAdapter.notifyDataSetChanged();
			contactAdapter.highlightedPosition = -1;
			contactAdapter.notifyDataSetChanged();
		}
	}

}
