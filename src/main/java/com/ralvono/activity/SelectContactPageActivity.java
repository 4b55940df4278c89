/*
 * Lets the user pick contacts to chat with, to create a group or broadcast list, or to add members
 * to an existing one, with the behavior chosen by the "mode" and "action" intent extras. Contact
 * pages come from the host app's VStackUserPageListener as local broadcasts. Each page goes to a
 * BackgroundTask whose doWork and end callbacks resolve unknown usernames with a
 * LIST_USERINFO_BY_USERNAME packet and then redraw the list. Two lists are kept, contacts for
 * browsing and searchResults for the name and position search, and hasSearchText decides which one
 * the adapter is given. Selections flow from the list adapter into suggestedContacts, and
 * refreshSuggestions copies them into selectedContactMap and the horizontal chip row. The send
 * menu item turns that selection into a server request, and result broadcasts close the screen on
 * status 0 or show an error toast.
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
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackOptions;
import com.ralvono.VStackUIOptions;
import com.ralvono.adapter.SelectableContactAdapter;
import com.ralvono.adapter.SelectedContactAdapter;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactCache;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.listener.VStackUserPageListener;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.sephiroth.widget.HListView;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.UserInfoRequests;
import com.ralvono.util.ViewAnimations;
import com.ralvono.view.dialog.EnterNameDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SelectContactPageActivity extends CusActionbarActivity implements SelectedContactAdapter.OnContactClickListener {
	/**
	 * Screen mode from the "mode" extra: 1 opens a chat on tap, while 2, 3 and 4 select contacts.
	 * It sets the title in onCreate and the send item's visibility in onPrepareOptionsMenu.
	 */
	int mode;
	int selectionLimit;
	EditText searchNameInput;
	EditText searchPositionInput;
	private RelativeLayout memberLayout;
	
	private View positionLayout;
	private LinearLayout createPublicLayout;
	ImageView createBroadcastCheckbox;
	ImageView createChannelCheckbox;
	private MenuItem sendMenuItem;
	
	/**
	 * Receivers registered in onCreate and unregistered in onDestroy. Each pair must stay matched,
	 * or LocalBroadcastManager keeps holding these inner receivers, and with them this activity,
	 * after it finishes.
	 */
	private BroadcastReceiver inviteChatGroupReceiver;
	private BroadcastReceiver makeNewGroupReceiver;
	private BroadcastReceiver listUserIdReceiver;
	private BroadcastReceiver makeChatGroupNotificationReceiver;
	private BroadcastReceiver getListFriendPageReceiver;
	private BroadcastReceiver searchListFriendPageReceiver;
	private BroadcastReceiver createBroadcastReceiver;
	private BroadcastReceiver addMemberBroadcastReceiver;
	
	ListView contactListView;
	HListView selectedContactsList;
	/**
	 * Created by the first end() branch that has data, so it is null until then.
	 * refreshSuggestions and the click handlers assume it already exists.
	 */
	SelectableContactAdapter contactAdapter;
	private SelectedContactAdapter suggestionAdapter;

	/**
	 * Browsing list, filled from host pages and username lookups while both search fields are
	 * blank. end() removes a userId 1 entry and inserts letter headers before showing it.
	 */
	List<AzContact> contacts = new ArrayList<AzContact>();
	/**
	 * Backing list of the chip row's adapter. refreshSuggestions keeps it in step with
	 * selectedContactMap, with one entry per selected contact.
	 */
	private List<AzContact> selectedList = new ArrayList<AzContact>();
	/**
	 * Search list. searchFriendPage replaces it on page 1, and search pages and lookup replies
	 * append to it while either search field has text.
	 */
	List<AzContact> searchResults = new ArrayList<AzContact>();
	/**
	 * Selection as last read from the adapter. refreshSuggestions reassigns it to
	 * contactAdapter.selectedContacts, so after the first refresh it is the adapter's map rather
	 * than this LinkedHashMap.
	 */
	private Map<Integer, AzContact> suggestedContacts = new LinkedHashMap<Integer, AzContact>();
	/**
	 * Selection shown as chips, keyed by userId. Its insertion order is the member order sent on
	 * create, and its size drives both the send item's visibility and the send branches.
	 */
	Map<Integer, AzContact> selectedContactMap = new LinkedHashMap<Integer, AzContact>();
	/**
	 * Members passed in with the "members" extra, minus the current user. Send compares the
	 * selection against it to find newly invited ids, and end() calls refreshSuggestions once per
	 * entry.
	 */
	Map<Integer, AzContact> initialMembers = new LinkedHashMap<Integer, AzContact>();
	/**
	 * Picks the send branch: 0 creates a group, 1 invites to groupId, 2 creates a broadcast list,
	 * and 3 edits broadcast groupId. 4 creates a typed group when there is no groupId and invites
	 * when there is one.
	 */
	private int action = 0;
	/**
	 * Taken from the "groupId" extra, -1 when the extra is absent.
	 */
	private int groupId;
	
	/* phan trang */
	boolean isFetching = false;
	View loadMoreView;
	private View loadingView;
	private View emptyResultView;
	/**
	 * Page requested from the host listener in onCreate; nothing here changes it from 1.
	 */
	int pageIndex = 1;
	int pendingLoads = 0;

	Handler handler = new Handler();

	// biến cho hàm tìm kiếm
	boolean hasMoreData = false;
	int searchPageIndex = 1;
	boolean isSearchLoaded = false;
	boolean isRefreshing = false;
	long lastRequestTime = 0;
	
	//từ appContacts
	List<AzContact> appContacts = new ArrayList<AzContact>();
	/**
	 * appContacts above and searchAppContacts here are replaced by queueUnknownUsers and
	 * queueUnknownSearchUsers on each page. They hold only the contacts already found in
	 * ContactIdCache, until end() appends them to contacts or searchResults.
	 */
	List<AzContact> searchAppContacts = new ArrayList<AzContact>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.azstack_activity_select_contact_page);
		
		// Defaults to 2 when the extra is absent.
		mode = getIntent().getIntExtra("mode", 2);
		
		List<AzContact> listUsers = getIntent().getParcelableArrayListExtra("members");
		groupId = getIntent().getIntExtra("groupId", -1);
		action = getIntent().getIntExtra("action", 0);
		
		if (listUsers != null && listUsers.size() > 0) {
			for (AzContact contact : listUsers) {
				// Copies only the fields this screen uses into new AzContact objects, skipping the
				// entry whose userId equals AppState.currentUserId. Every initial member is
				// also pre-selected through suggestedContacts.
				if (contact.userId != AppState.currentUserId) {
					AzContact nkc = new AzContact();
					nkc.userId = contact.userId;
					nkc.setPinyin(contact.getPinyin());
					nkc.phoneNumber = contact.phoneNumber;
					nkc.displayName = contact.getDisplayName();
					// The map is keyed by userId, so a userId repeated in the extra keeps only its
					// last copy.
					initialMembers.put(contact.userId, nkc);
					initialMembers.remove(AppState.currentUserId);
					suggestedContacts.putAll(initialMembers);
				}
			}
		}
		
		// The title depends on mode. For modes 2 and 3 it also depends on whether members were
		// passed in, using the add-member title when they were. Any other mode value keeps the
		// layout's default title.
		if (mode == 1) {
			getSupportActionBar().setTitle(R.string.azstack_select_contact);
		}
		else if (mode == 2) {
			if (initialMembers.size() > 0) {
				getSupportActionBar().setTitle(R.string.azstack_add_member);
			}
			else {
				getSupportActionBar().setTitle(R.string.azstack_create_group);
			}
		}
		else if (mode == 3) {
			if (initialMembers.size() > 0) {
				getSupportActionBar().setTitle(R.string.azstack_add_member);
			}
			else {
				getSupportActionBar().setTitle(R.string.azstack_create_broadcast);
			}
		}
		else if (mode == 4) {
			getSupportActionBar().setTitle(R.string.azstack_add_member);
		}
		emptyResultView = findViewById(R.id.tv_no_search);
		searchNameInput = (EditText) findViewById(R.id.et_search_name);
		searchPositionInput = (EditText) findViewById(R.id.et_search_position);
		createPublicLayout = (LinearLayout) findViewById(R.id.view_create_public);
		memberLayout = (RelativeLayout) findViewById(R.id.v_member);
		createBroadcastCheckbox = (ImageView) findViewById(R.id.cb_create_broadcast);
		createChannelCheckbox = (ImageView) findViewById(R.id.cb_create_chanel);
		
		selectedContactsList = (HListView) findViewById(R.id.lv_selectec_contacts);
		suggestionAdapter = new SelectedContactAdapter(this, selectedList);
		selectedContactsList.setAdapter(suggestionAdapter);
		loadingView = findViewById(R.id.v_loading);
		contactListView = (ListView) findViewById(R.id.lv_contacts);
		loadMoreView = findViewById(R.id.tv_load_more);
		positionLayout = findViewById(R.id.v_position);
		// The position search row shows only when sdkId is 1. A null options object counts as
		// sdkId 0.
		VStackOptions options = VStackClient.getInstance().getOptions();
		if ((options != null ? options.getSdkId() : 0) == 1) {
			positionLayout.setVisibility(View.VISIBLE);
		}
		else {
			positionLayout.setVisibility(View.GONE);
		}
		
		contactListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows whose item is not an AzContact are ignored.
				Object contactObject = contactAdapter.getItem(position);
				if (contactObject instanceof AzContact) {
					AzContact contact = (AzContact) contactObject;
					// In mode 1 a tap opens the chat, as in SelectContactChatGroupActivity.
					if (mode == 1) {
						VStackClient.getInstance().startChat(SelectContactPageActivity.this, contact.remark, contact.getPinyin(), contact.getDisplayName());
						return;
					}
					// toggleSelection flips the row's state in the adapter and isSelected then
					// reads the new state, so isChecked is true after a select and false after a
					// deselect.
					contactAdapter.toggleSelection(position);
					boolean isChecked = contactAdapter.isSelected(position);
					int contactId = contact.userId;
					if (isChecked) {
						suggestedContacts.put(contactId,
								contact);
					} else {
						suggestedContacts.remove(contactId);
					}
					// A single tap makes exactly one change, and refreshSuggestions moves one
					// difference per call, so one call here brings the chips in line.
					refreshSuggestions();
					// Send item visibility depends on the selection size.
					invalidateOptionsMenu();
				}
			}

		});

		contactListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int pageSize, int totalItems) {
			}
		});

		searchNameInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Search starts only on the Done action with non-blank text. Returning
						// false otherwise leaves the event to the default handling.
						String searchName = searchNameInput.getText()
								.toString().trim();
						if (searchName.length() == 0
								|| actionId != EditorInfo.IME_ACTION_DONE) {
							return false;
						}

						emptyResultView.setVisibility(View.GONE);
						contactListView.setVisibility(View.GONE);
						// The list is hidden and loadMoreView shown as a loading state until end()
						// receives the search page and swaps them back.
						loadMoreView.setVisibility(View.VISIBLE);

						// A new search always starts at page 1, which also makes searchFriendPage
						// start a fresh searchResults.
						searchPageIndex = 1;
						searchFriendPage(searchPageIndex);

						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(getWindow()
								.getDecorView().getWindowToken(), 0);

						return true;
					}

				});

		searchPositionInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Same as the name field's handler; both fields are always sent together
						// in searchFriendPage.
						String searchPosition = searchPositionInput.getText()
								.toString().trim();
						if (searchPosition.length() == 0
								|| actionId != EditorInfo.IME_ACTION_DONE) {
							return false;
						}

						emptyResultView.setVisibility(View.GONE);
						contactListView.setVisibility(View.GONE);
						loadMoreView.setVisibility(View.VISIBLE);

						searchPageIndex = 1;
						searchFriendPage(searchPageIndex);

						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(getWindow()
								.getDecorView().getWindowToken(), 0);

						return true;
					}

				});

		searchNameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every branch calls requestContacts, which redraws from contacts or searchResults
				// according to hasSearchText. Only isSearchLoaded differs: it is true only when
				// this field is blank and the position field has text.
				String searchName = searchNameInput.getText().toString().trim();

				isSearchLoaded = false;
				if (searchName.length() > 0) { // co text thi dung
														// search
					requestContacts();
				} else {
					if (!searchPositionInput.getText().toString().trim()
							.equals("")) {
						isSearchLoaded = true;
						requestContacts();
					} else {
						isSearchLoaded = false;
						requestContacts();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchPositionInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Mirror of the name watcher with the two fields swapped.
				String searchPosition = searchPositionInput.getText()
						.toString().trim();

				isSearchLoaded = false;
				if (searchPosition.length() > 0) { // co text thi
																	// dung search
					requestContacts();
				} else {
					if (!searchNameInput.getText().toString().trim()
							.equals("")) {
						isSearchLoaded = true;
						requestContacts();
					} else {
						isSearchLoaded = false;
						requestContacts();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		createBroadcastCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The two checkboxes are exclusive. Checking one unchecks the other, and both may
				// be unchecked at once.
				createBroadcastCheckbox.setSelected(!createBroadcastCheckbox.isSelected());
				if (createBroadcastCheckbox.isSelected()) {
					createChannelCheckbox.setSelected(false);
				}
			}
		});
		
		createChannelCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				createChannelCheckbox.setSelected(!createChannelCheckbox.isSelected());
				if (createChannelCheckbox.isSelected()) {
					createBroadcastCheckbox.setSelected(false);
				}
			}
		});

		IntentFilter toast_filter = new IntentFilter(
				NotificationAction.INVITE_CHAT_GROUP.key);
		inviteChatGroupReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Status is read from "r" here, not "status". A nonzero value only dismisses the
				// progress dialog and leaves the screen open with no message.
				dismissProgressDialog();
				int status = intent.getExtras().getInt("r");
				if (status == 0) {
					finish();
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				inviteChatGroupReceiver, toast_filter);
		
		IntentFilter makeGroupFilter = new IntentFilter(
				NotificationAction.MAKE_NEW_GROUP.key);
		makeNewGroupReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				dismissProgressDialog();
				int status = intent.getExtras().getInt("status");
				// A null message becomes empty so the toast drops the dash part. For example,
				// status 5 with message "x" gives "... (5 - x)", and status 5 without a message
				// gives "... (5)". Status 0 only dismisses the dialog.
				String errorMessageKey = intent.getExtras().getString("message");
				if (errorMessageKey == null) {
					errorMessageKey = "";
				}

				if (status != 0) {
					String toast = getString(R.string.azstack_server_error) + ". ("
							+ status
							+ (errorMessageKey.equals("") ? "" : " - " + errorMessageKey) + ")";
					AzStackUtils.showCenteredToast(SelectContactPageActivity.this,
							toast);
				}

			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				makeNewGroupReceiver, makeGroupFilter);
		

		IntentFilter listUserIdFilter = new IntentFilter(
				NotificationAction.LIST_USER_ID_BY_USER_NAME.key);
		listUserIdReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only replies with purpose 4 are handled, which is the value queueUnknownUsers
				// and queueUnknownSearchUsers send.
				if (intent.getExtras().getInt("purpose") != 4) {
					return;
				}
				int status = intent.getExtras().getInt("status");
				if (status == 0) {
					// Resolved contacts go to whichever list hasSearchText picks when the reply
					// arrives. requestContacts then redraws that list with headers and the userId
					// 1 entry removed.
					if (hasSearchText()) {
						searchResults.addAll(intent.<AzContact>getParcelableArrayListExtra("contacts"));
					} else {
						contacts.addAll(intent.<AzContact>getParcelableArrayListExtra("contacts"));
					}
					requestContacts();
				} else {
					// On failure the loading view is hidden but the list is not redrawn.
					dismissProgressDialog();
					loadingView.setVisibility(View.GONE);
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				listUserIdReceiver, listUserIdFilter);
		
		IntentFilter notificationFilter = new IntentFilter(
				NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
		makeChatGroupNotificationReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				int status = intent.getExtras().getInt("status");
				if(status == 0){
					finish();
				} else {
					String toast = getString(R.string.azstack_server_error) + ". ("
						+ status + ")";
					AzStackUtils.showCenteredToast(SelectContactPageActivity.this,
							toast);
				}
			}
			
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(
				makeChatGroupNotificationReceiver, notificationFilter);
		
		IntentFilter getListFilter = new IntentFilter(
				NotificationAction.GET_LIST_FRIEND_PAGE.key);
		getListFriendPageReceiver = new BroadcastReceiver(){
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				int status = intent.getExtras().getInt("status");
				if(status == 0){
					// Each successful host page goes to a BackgroundTask tagged get_app_contacts.
					// A null list or a nonzero status is ignored.
					List<AzContact> listFriend = intent.getParcelableArrayListExtra("contacts");
					if (listFriend != null) {
						loadAppContacts(listFriend);
					}
				}
			}
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(
				getListFriendPageReceiver, getListFilter);
		
		IntentFilter searchListFilter = new IntentFilter(
				NotificationAction.SEARCH_LIST_FRIEND_PAGE.key);
		searchListFriendPageReceiver = new BroadcastReceiver(){
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				int status = intent.getExtras().getInt("status");
				if(status == 0){
					// Search pages take the same path with the search_app_contacts tag.
					List<AzContact> listFriend = intent.getParcelableArrayListExtra("contacts");
					if (listFriend != null) {
						loadSearchAppContacts(listFriend);
					}
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				searchListFriendPageReceiver, searchListFilter);
		
		IntentFilter createBroadcastFilter = new IntentFilter(
				NotificationAction.CREATE_BROADCAST.key);
		createBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				int status = intent.getExtras().getInt("status");
				if(status == 0){
					finish();
				} else {
					String toast = getString(R.string.azstack_server_error) + ". ("
						+ status + ")";
					AzStackUtils.showCenteredToast(SelectContactPageActivity.this,
							toast);
				}
			}
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(
				createBroadcastReceiver, createBroadcastFilter);
		
		IntentFilter addMemberFilter = new IntentFilter(
				NotificationAction.ADD_MEMBER_BROADCAST.key);
		addMemberBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				// Like inviteChatGroupReceiver this reads "r", but here a nonzero value shows the
				// server error toast.
				int status = intent.getExtras().getInt("r");
				if(status == 0){
					finish();
				}
				else {
					String toast = getString(R.string.azstack_server_error) + ". ("
						+ status + ")";
					AzStackUtils.showCenteredToast(SelectContactPageActivity.this,
							toast);
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				addMemberBroadcastReceiver, addMemberFilter);

		// Asks the host app's listener for the first page. Without a listener no page is requested
		// here.
		VStackUserPageListener userPageListener = VStackClient.getInstance()
				.getUserPageListener();
		if (userPageListener != null) {
			userPageListener.getListFriendPage(pageIndex);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs again after each invalidateOptionsMenu from a list tap, so the send item
		// follows the selection size.
		MenuItem item = menu.findItem(R.id.azstack_action_search);
		item.setVisible(true);
		VStackOptions options = VStackClient.getInstance().getOptions();
		int sdkId = options != null ? options.getSdkId() : 0;
		if (sdkId == 0) {
			item.setIcon(R.drawable.azstack_ic_search_white);
		}
		else if (sdkId == 1) {
			item.setVisible(false);
		}
		sendMenuItem = menu.findItem(R.id.azstack_menu_send);
		// MULTIPLY tints the send icon with the configured icon color.
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(VStackUIOptions.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
		sendMenuItem.getIcon().setColorFilter(porterDuffColorFilter);
		// Send visibility: mode 2 needs at least 1 selected contact, mode 3 at least 2 (a single
		// chip hides it), mode 4 always shows it and mode 1 never does. Other modes keep the
		// menu's default.
		if (mode == 2) {
			if (selectedContactMap.size() > 0) {
				sendMenuItem.setVisible(true);
			}
			else {
				sendMenuItem.setVisible(false);
			}
		}
		else if (mode == 1) {
			sendMenuItem.setVisible(false);
		}
		else if (mode == 4) {
			sendMenuItem.setVisible(true);
		}
		else if (mode == 3) {
			if (selectedContactMap.size() > 1) {
				sendMenuItem.setVisible(true);
			}
			else {
				sendMenuItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.azstack_menu_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.azstack_menu_send) {
			// Nothing is sent while offline or roaming; a no-connection toast is shown instead.
			if (AzStackUtils.isOnlineNotRoaming(getBaseContext())) {
				// Action 4 without a group id creates a public group; with one it invites.
				if (action == 0 || action == 4 && groupId == -1) {
					//create group	
					if (selectedContactMap != null) {
						// Two or more selected contacts, or action 4 with any count, ask for a
						// name first. Under action 0, exactly one contact opens a chat with that
						// user instead, and none shows a no-selection toast.
						if (selectedContactMap.size() >= 2 || action == 4) {
							final EnterNameDialog enterNameDialog = new EnterNameDialog(SelectContactPageActivity.this);
							enterNameDialog.setNegativeButton(
									getString(R.string.azstack_cancel));
							enterNameDialog.setPositiveButton(
									getString(R.string.azstack_create_group),
									new EnterNameDialog.ConfirmCallback() {
										@Override
										public void onClick() {
											// Member ids follow selectedContactMap's insertion
											// order, which is the order the chips were added.
											List<Integer> members = new ArrayList<Integer>();
											List<AzContact> selectedList = new ArrayList<AzContact>(selectedContactMap.values());
											for (AzContact contact : selectedList) {
												members.add(contact.userId);
											}
											showProgressResId(R.string.azstack_create_chat_group);
											// action is read when the dialog is confirmed. Only 0
											// and 4 reach this branch, and callbackTag is reset to
											// empty only before a plain group create.
											if (action == 4) {
												ChatPacketSender.sendCreateTypedGroup(enterNameDialog.getName(), members);
											}
											else if (action == 0) {
												UserInfoRequests.callbackTag = "";
												ChatPacketSender.sendCreateGroup(
														enterNameDialog.getName(), members);
											}
										}
									});
							enterNameDialog.show();
						}
						else if (selectedContactMap.size() == 1) {
							List<AzContact> selectedList = new ArrayList<AzContact>(selectedContactMap.values());
							int userId = selectedList.get(0).userId;
							// A userId of 1 or below opens nothing and the screen stays open.
							// end() also drops userId 1 from both lists.
							if (userId > 1) {
								Intent intent = new Intent(SelectContactPageActivity.this, ChatActivity.class);
								intent.putExtra("userId", userId);
								startActivity(intent);
								finish();
							}
						}
						else if (selectedContactMap.size() == 0){
							AzStackUtils.showCenteredToast(getBaseContext(),
									getString(R.string.azstack_no_selected_contact));
						}
					}
				}
				else if (action == 1 || action == 4) {
					// Reached for action 1, and for action 4 with a groupId. Equal sizes count as
					// no change and close the screen. Otherwise the ids that are selected but not
					// in initialMembers are invited: initial {7, 9} with selected {7, 9, 12} sends
					// [12]. If no new id is found, nothing is sent and the screen stays open.
					if (selectedContactMap.size() == initialMembers.size()) {
						finish();
					} 
					else {
						Iterator<Integer> contactIter = selectedContactMap.keySet().iterator();
						List<Integer> invitedMembers = new ArrayList<Integer>();
						while (contactIter.hasNext()) {
							Integer memberId = contactIter.next();
							if (!initialMembers.containsKey(memberId)) {
								invitedMembers.add(selectedContactMap.get(memberId).userId);
							}
						}
						if (invitedMembers.size() > 0) {
							showProgressResId(R.string.azstack_loading);
							AppState.sessionManager.sendInviteToGroup(groupId, invitedMembers);
						}
					}
				}
				else if (action == 2) {
					// A broadcast list needs at least 2 contacts. With 1 a toast is shown, and
					// with 0 nothing happens.
					if (selectedContactMap.size() >= 2) {
						final EnterNameDialog enterNameDialog = new EnterNameDialog(SelectContactPageActivity.this);
						enterNameDialog.setTitle(R.string.azstack_create_broadcast);
						enterNameDialog.setHint(R.string.azstack_enter_name_broadcast);
						enterNameDialog.setNegativeButton(
								getString(R.string.azstack_cancel));
						enterNameDialog.setPositiveButton(
								getString(R.string.azstack_create_broadcast),
								new EnterNameDialog.ConfirmCallback() {
									@Override
									public void onClick() {
										List<Integer> members = new ArrayList<Integer>();
										List<AzContact> selectedList = new ArrayList<AzContact>(selectedContactMap.values());
										for (AzContact contact : selectedList) {
											members.add(contact.userId);
										}
										showProgressResId(R.string.azstack_create_broadcast);
										String name = enterNameDialog.getName();
										Packet packetSend = new Packet(PacketType.CHAT_BROADCAST_CREATE_LIST);
										packetSend.put("members", new JSONArray(members));
										packetSend.put("name", name);
										// localMessageId is raised by the member count and the new
										// value is sent as msgId. For example, 100 with 3 members
										// sends 103 and leaves 103 in AppState.
										AppState.localMessageId += members.size();
										packetSend.put("msgId", AppState.localMessageId);
										PacketSender.getInstance().send(packetSend);
									}
								});
						enterNameDialog.show();
					}
					else if (selectedContactMap.size() == 1) {
						Toast.makeText(this, R.string.azstack_please_select_contact, Toast.LENGTH_SHORT).show();
					}
				}
				else if (action == 3) {
					
					// Uses the same diff as the invite branch, but the shared message id is raised
					// by the number of invited ids before sendBroadcastEdit. createPublicLayout is
					// hidden even when nothing ends up sent.
					createPublicLayout.setVisibility(View.GONE);
					if (selectedContactMap.size() == initialMembers.size()) {
						finish();
					} 
					else {
						Iterator<Integer> contactIter = selectedContactMap.keySet().iterator();
						List<Integer> invitedMembers = new ArrayList<Integer>();
						while (contactIter.hasNext()) {
							Integer memberId = contactIter.next();
							if (!initialMembers.containsKey(memberId)) {
								invitedMembers.add(selectedContactMap.get(memberId).userId);
							}
						}
						if (invitedMembers.size() > 0) {
							AppState.localMessageId += invitedMembers.size();
							showProgressResId(R.string.azstack_loading);
							AppState.sessionManager.sendBroadcastEdit(groupId, null, invitedMembers, null, AppState.localMessageId);
						}
					}
				}
			}
			else {
				AzStackUtils.showCenteredToast(getBaseContext(),
						getString(R.string.azstack_no_connection));
			}

		}
		// Returns true for every item, including ones not handled here.
		return true;
	}

	/**
	 * Moves at most one difference between the adapter's selection and selectedContactMap per
	 * call, then returns. The first selected id no longer in the adapter's map is removed from the
	 * map and the chips; if there is none, the first adapter id not yet selected is added. Callers
	 * with several differences must call it repeatedly. For example, with members 7 and 9 and no
	 * chips, the first call adds 7 and the second adds 9. The return right after remove keeps the
	 * key iterator from advancing past the change.
	 */
	@SuppressLint("InflateParams")
	final void refreshSuggestions() {
		// contactAdapter must already exist. From here on, suggestedContacts is the adapter's own
		// map.
		suggestedContacts = contactAdapter.selectedContacts;
		float widthPx = getResources().getDimension(R.dimen.azstack_row_size);
		if (suggestedContacts != null) {
			Iterator<Integer> iter = selectedContactMap.keySet().iterator();
			while (iter.hasNext()) {
				int id = iter.next();
				selectedContactMap.get(id);

				if (!suggestedContacts.containsKey(id)) {
					selectedContactMap.remove(id);
					int index = -1;
					for (int up = 0; up < selectedList.size(); up++) {
						if (id == selectedList.get(up).userId) {
							index = up;
							break;
						}
					}
					if (index != -1) {
						selectedList.remove(index);
						// Chip selection is cleared because positions after the removed chip shift
						// down by one.
						suggestionAdapter.selectedPosition = -1;
						suggestionAdapter.notifyDataSetChanged();
					}
					return;
				}
			}
			Iterator<Integer> iterContact = suggestedContacts.keySet()
					.iterator();
			while (iterContact.hasNext()) {
				int id = iterContact.next();
				AzContact ct = suggestedContacts.get(id);

				if (!selectedContactMap.containsKey(id)) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View itemView = inflater.inflate(
							R.layout.azstack_item_suggestion, null);
					android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							(int) widthPx, RelativeLayout.LayoutParams.MATCH_PARENT);
					itemView.setLayoutParams(params);
					itemView.setTag(String.valueOf(ct.userId));

					ImageView imvAvatar = (ImageView) itemView
							.findViewById(R.id.imv_avatar);
					AzStackUtils.displayContactAvatar(getBaseContext(), ct, imvAvatar);
					TextView tvName = (TextView) itemView
							.findViewById(R.id.tv_name);
					String name = ct.getPinyin();
					tvName.setText(name);

					// The map and the chip list are updated together so removal can later find the
					// same entry in both.
					selectedContactMap.put(id, ct);
					selectedList.add(ct);
					// The chip row slides in from the top only when the first chip appears.
					if(selectedList.size() == 1){
						ViewAnimations.showFromTop(selectedContactsList, this);
					}
					suggestionAdapter.notifyDataSetChanged();
					selectedContactsList.smoothScrollToPosition(selectedContactsList.getCount() - 1); // xuất hiện item mới thì scroll
					
					itemView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// tìm xem usr trong danh sách nào
							try {
								int userId = Integer.valueOf((String) itemView
										.getTag()); // Set ở đoạn trên là userId
													// chứ ko phải vị trí trong
													// contact
								int currentPosition = -1;

								boolean foundPosition = false; // cờ để quyết
																// định có break
																// ngoài vòng fo
																// ko
								// check trong searchResults trước
								if (searchResults != null
										&& searchResults.size() > 0) {
									for (AzContact item : searchResults) {
										if (item.userId == userId) {
											// trùng ID thì lấy vị trí của item
											// luôn, break khỏi vòng fo
											currentPosition = searchResults
													.indexOf(item);
											foundPosition = true;
											break;
										}
									}
								}

								// Nếu ko trong searchResults thì mới tìm
								// contacts
								if (!foundPosition) {
									contactAdapter.setContacts(contacts);
									if (contacts != null) {
										for (AzContact item : contacts) {
											if (item.userId == userId) {
												// trùng ID thì lấy vị trí của
												// item luôn, break khỏi vòng fo
												currentPosition = contacts
														.indexOf(item);
												foundPosition = true;
												break;
											}
										}
									}
								}

								if (currentPosition != -1) { // tìm ra vị trí
																// của user trong
																// danh sách
																// contacts và
																// auto sroll tới
																// + highlight
									contactListView
											.smoothScrollToPosition(currentPosition);
									contactAdapter
											.setHighlightedPosition(currentPosition);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					return;
				} 
			}
		}
	}

	@Override
	public void onDestroy() {
		// Every receiver registered in onCreate is released here, before the superclass teardown.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				inviteChatGroupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				makeNewGroupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				listUserIdReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				makeChatGroupNotificationReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				getListFriendPageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				searchListFriendPageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				createBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				addMemberBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen without sending anything; the home button in
		// onOptionsItemSelected routes here too.
		finish();
	}
	
	/**
	 * Runs the get_contacts task, whose doWork does nothing; its end redraws the list chosen by
	 * hasSearchText. Text changes, lookup replies and pages with no unknown usernames all redraw
	 * through here.
	 */
	final void requestContacts() {
		Object[] params = { "get_contacts" };
		new BackgroundTask(SelectContactPageActivity.this).execute(params);
	}

	// Asks the host app for a search page; the first page starts a fresh result list
	private void searchFriendPage(int page) {
		if (searchPageIndex == 1) {
			searchResults = new ArrayList<AzContact>();
		}
		// Without a host listener no search is sent, and loadMoreView stays visible.
		if (VStackClient.getInstance().getUserPageListener() != null) {
			VStackClient.getInstance().getUserPageListener()
					.searchListFriendPage(page, searchNameInput.getText().toString().trim(),
							searchPositionInput.getText().toString().trim());
		}
	}

	private void loadAppContacts(List<AzContact> list) {
		// The page list travels in params[1]; doWork swaps it for the count of usernames sent for
		// lookup.
		Object[] params = { "get_app_contacts", list };
		new BackgroundTask(this).execute(params);
	}

	private void loadSearchAppContacts(List<AzContact> list) {
		Object[] params = { "search_app_contacts", list };
		new BackgroundTask(this).execute(params);
	}

	/**
	 * Splits one page of host-app contacts. It skips the contact whose userId equals
	 * AppState.currentUserId and the one whose remark is the current user's own id. Contacts
	 * already in ContactIdCache are kept with their cached userId. The rest are added to
	 * ContactCache and to one LIST_USERINFO_BY_USERNAME request. remark must not be null. Returns
	 * the number of usernames requested, 0 when nothing was sent.
	 */
	private int queueUnknownUsers(List<AzContact> list) {
		appContacts = new ArrayList<AzContact>();

		JSONArray usernameList = new JSONArray();

		for (AzContact contact : list) {
			if (contact.userId != AppState.currentUserId) {
				if (!contact.remark.equals( VStackClient.getInstance()
								.getAzStackUserId())) 
				{
					AzContact contactCached = ContactIdCache.Holder
							.getInstance().getContactByAppUserId(
									contact.remark);
					if (contactCached == null) {
						// Unknown contacts are parked in ContactCache and left out of appContacts.
						// They reach contacts only through listUserIdReceiver once the lookup
						// reply arrives.
						ContactCache.Holder.getInstance().addContact(contact);
						usernameList.put(contact.remark);
					} else {
						contact.userId = contactCached.userId;
						appContacts.add(contact);
					}
				}
			}
		}

		if (usernameList.length() > 0) {
			// send message request userID
			Packet packetSend = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
			// Purpose 4 is the value listUserIdReceiver filters on.
			packetSend.put("purpose", 4);
			packetSend.put("appId", VStackClient.getAppId());
			packetSend.put("usernameList", usernameList);
			PacketSender.getInstance().send(packetSend);
		}
		return usernameList.length();
	}
	
	/**
	 * Same as queueUnknownUsers but collects cached matches in searchAppContacts. Both send
	 * purpose 4, so listUserIdReceiver places replies by hasSearchText rather than by which method
	 * asked.
	 */
	private int queueUnknownSearchUsers(List<AzContact> list) {
		searchAppContacts = new ArrayList<AzContact>();
		JSONArray usernameList = new JSONArray();

		for (AzContact contact : list) {
			if (contact.userId != AppState.currentUserId) {
				if (!contact.remark.equals(VStackClient.getInstance()
								.getAzStackUserId())) {
					AzContact contactCached = ContactIdCache.Holder
							.getInstance().getContactByAppUserId(
									contact.remark);
					if (contactCached == null) {
						ContactCache.Holder.getInstance().addContact(contact);
						usernameList.put(contact.remark);
					} else {
						contact.userId = contactCached.userId;
						searchAppContacts.add(contact);
					}
				}
			}
		}

		if (usernameList.length() > 0) {
			// send message request userID
			Packet packetSend = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
			packetSend.put("purpose", 4);
			packetSend.put("appId", VStackClient.getAppId());
			packetSend.put("usernameList", usernameList);
			PacketSender.getInstance().send(packetSend);
		}
		return usernameList.length();
	}

	@Override
	public void start() {
	}

	/**
	 * Task work picked by the tag in params[0]. get_contacts has no work here, while the two list
	 * tags replace params[1] with an Integer count that end expects to read back.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doWork(Object... params) {
		String tag = (String) params[0];
		if (tag.equals("get_contacts")) {
		} else if (tag.equals("get_app_contacts")) {
			List<AzContact> listTmp = (List<AzContact>) params[1];
			
			params[1] = queueUnknownUsers(listTmp);
			
		} else if (tag.equals("search_app_contacts")) {
			List<AzContact> listTmp = (List<AzContact>) params[1];
			
			params[1] = queueUnknownSearchUsers(listTmp);
			
		}
	}

	@Override
	public void end(Object[] params) {
		String tag = (String) params[0];
		// get_contacts redraws from contacts when the search fields are blank and from
		// searchResults otherwise. In both cases it drops the first userId 1 entry and inserts
		// letter headers before handing the list over.
		if (tag.equals("get_contacts")) {
			if (!hasSearchText()) {
				AzContact todoContact = null;
				Iterator<AzContact> todoContactIter = contacts.iterator();
				while (todoContactIter.hasNext()) {
					AzContact contact = todoContactIter.next();
					if (contact.userId == 1) {
						todoContact = contact;
						break;
					}
				}
				if (todoContact != null) {
					contacts.remove(todoContact);
				}
				AzStackUtils.insertLetterHeaders(contacts);
				// The adapter is built on first use with initialMembers as its member contacts;
				// later calls only swap its list.
				if (contactAdapter == null) {
					contactAdapter = new SelectableContactAdapter(this, contacts, mode);
					contactAdapter.setMemberContacts(initialMembers);
					contactListView.setAdapter(contactAdapter);
				} else {
					contactAdapter.setContacts(contacts);
				}

				// One refreshSuggestions call per initial member, since each call moves only one
				// selection difference into the chips.
				for (int up = 0; up < initialMembers.size(); up++) {
					refreshSuggestions();
				}

				loadingView.setVisibility(View.GONE);
				contactListView.setVisibility(View.VISIBLE);
				emptyResultView.setVisibility(View.GONE);
			} else {
				AzContact todoContact = null;
				Iterator<AzContact> todoContactIter = searchResults
						.iterator();
				while (todoContactIter.hasNext()) {
					AzContact contact = todoContactIter.next();
					if (contact.userId == 1) {
						todoContact = contact;
						break;
					}
				}
				if (todoContact != null) {
					searchResults.remove(todoContact);
				}
				AzStackUtils.insertLetterHeaders(searchResults);
				if (contactAdapter == null) {
					contactAdapter = new SelectableContactAdapter(this, searchResults, mode);
					contactAdapter.setMemberContacts(initialMembers);
					contactListView.setAdapter(contactAdapter);
				} else {
					contactAdapter.setContacts(searchResults);
				}
				for (int up = 0; up < initialMembers.size(); up++) {
					refreshSuggestions();
				}

				// A finished search hides loadMoreView and shows either the list or the
				// empty-result view.
				loadMoreView.setVisibility(View.GONE);

				if (searchResults.size() > 0) {
					contactListView.setVisibility(View.VISIBLE);
					emptyResultView.setVisibility(View.GONE);
				} else {
					contactListView.setVisibility(View.GONE);
					emptyResultView.setVisibility(View.VISIBLE);
				}
			}
		} else if (tag.equals("get_app_contacts")) {
			int usernameListLength = (Integer) params[1];
			
			// Only the contacts already known from ContactIdCache are appended here; the ones sent
			// for lookup arrive later through listUserIdReceiver.
			contacts.addAll(appContacts);
			
			if (contactAdapter == null) {
				contactAdapter = new SelectableContactAdapter(this, contacts, mode);
				contactAdapter.setMemberContacts(initialMembers);
				contactListView.setAdapter(contactAdapter);
			} else {
				contactAdapter.setContacts(contacts);
			}
			for (int up = 0; up < initialMembers.size(); up++) {
				refreshSuggestions();
			}
			loadingView.setVisibility(View.GONE);
			
			// With no lookup pending, requestContacts runs the get_contacts pass now. Otherwise
			// listUserIdReceiver starts it when the reply arrives.
			if(usernameListLength == 0) {
				//request contacts
				requestContacts();
			}
			
		} else if (tag.equals("search_app_contacts")) {
			int usernameListLength = (Integer) params[1];
			
			// Unlike get_app_contacts, this branch never calls requestContacts. Letter headers and
			// the userId 1 removal wait for a lookup reply or a text change.
			searchResults.addAll(searchAppContacts);
			
			if (contactAdapter == null) {
				contactAdapter = new SelectableContactAdapter(this, searchResults, mode);
				contactAdapter.setMemberContacts(initialMembers);
				contactListView.setAdapter(contactAdapter);
			} else {
				contactAdapter.setContacts(searchResults);
			}
			for (int up = 0; up < initialMembers.size(); up++) {
				refreshSuggestions();
			}
			contactListView.setVisibility(View.VISIBLE);
			loadMoreView.setVisibility(View.GONE);
			
			if (searchResults.size() > 0) {
				contactListView.setVisibility(View.VISIBLE);
				emptyResultView.setVisibility(View.GONE);
			} else {
				contactListView.setVisibility(View.GONE);
				emptyResultView.setVisibility(View.VISIBLE);
			}
			
		} 
	}

	@Override
	public final void onItemClick(int contactId, int position) {
		// Tapping the already selected chip clears both the chip selection and the list highlight.
		// Tapping another chip highlights its contact and scrolls to it, looking in the list the
		// adapter shows: searchResults while there is search text, otherwise contacts.
		if (position != suggestionAdapter.selectedPosition) {
			suggestionAdapter.selectedPosition = position;
			suggestionAdapter.notifyDataSetChanged();
			int selectedPosition = -1;
			List<AzContact> shown = hasSearchText() ? searchResults : contacts;
			for (int index = 0; index < shown.size(); index++) {
				if (contactId == shown.get(index).userId) {
					selectedPosition = index;
					break;
				}
			}
			// A chip whose contact is not in the shown list only changes the chip selection, and
			// the list is left unscrolled.
			if (selectedPosition >= 0) {
				contactAdapter.setHighlightedPosition(selectedPosition);
				contactListView.smoothScrollToPosition(selectedPosition);
			}
		} else {
			suggestionAdapter.selectedPosition = -1;
			suggestionAdapter.notifyDataSetChanged();
			contactAdapter.highlightedPosition = -1;
			contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * True when either search field has non-blank text after trimming. It is the switch between
	 * contacts and searchResults for redraws, lookup replies and chip taps.
	 */
	final boolean hasSearchText() {
		String nameText = searchNameInput.getText().toString().trim();
		String positionText = searchPositionInput.getText().toString().trim();
		boolean hasSearchText = nameText.length() > 0 || positionText.length() > 0;
		return hasSearchText;
	}
	
}
