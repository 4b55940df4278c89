/*
 * Lets the user pick contacts, either to open a one-to-one chat (mode 1) or to build a
 * multi-member selection (mode 2), which then creates a new group or invites extra members into an
 * existing one, depending on the action extra. Contacts load in two background passes. The
 * get_app_contacts pass resolves local friend contacts against the id cache and asks the server
 * about unknown usernames. The get_contacts pass runs right away when nothing is unknown, or after
 * the server's reply broadcast, and tidies the list before binding it. Tapping a row toggles it in
 * the adapter, and refreshSuggestions then brings selectedContacts and the strip's selectedList in
 * line with that selection, one change per call. Server outcomes arrive as local broadcasts,
 * listened for only between onResume and onPause, which open the resulting group chat or close the
 * screen.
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
import android.view.ViewGroup;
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
import com.ralvono.util.UserInfoRequests;
import com.ralvono.util.ViewAnimations;
import com.ralvono.view.dialog.EnterNameDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Also serves as the click listener for the horizontal selected-contacts strip, and its start,
 * doWork and end overrides handle BackgroundTask work keyed by the string tag in slot 0.
 */
public class SelectContactChatGroupActivity extends CusActionbarActivity implements SelectedContactAdapter.OnContactClickListener {

    /**
     * Master contact list shown when the search box is empty; it is filled by uploadLocalContacts
     * and the user-id broadcast, and gets letter headers inserted into it.
     */
    List<AzContact> allContacts = new ArrayList<AzContact>();
    /**
     * Backing list of the strip adapter; refreshSuggestions adds and removes entries here in step
     * with selectedContacts.
     */
    private List<AzContact> selectedList = new ArrayList<>();
    /**
     * Friend contacts loaded from the device in uploadLocalContacts.
     */
    private List<AzContact> localContacts = new ArrayList<>();
    /**
     * Search results; cleared when the query becomes empty, so a non-empty list means a filter is
     * active.
     */
    List<AzContact> filteredContacts = new ArrayList<AzContact>();

    private Map<Integer, AzContact> contactsById = new LinkedHashMap<Integer, AzContact>();

    /**
     * Starts as a copy of initialMembers, then is replaced by the adapter's own selection map on
     * each refreshSuggestions call, so afterwards it is that shared map, not a separate copy.
     */
    private Map<Integer, AzContact> invitedContacts = new LinkedHashMap<Integer, AzContact>();
    /**
     * Contacts shown in the strip, keyed by userId; being a LinkedHashMap, it keeps the order in
     * which they were picked, and that order is the one sent when a group is created.
     */
    Map<Integer, AzContact> selectedContacts = new LinkedHashMap<Integer, AzContact>();
    /**
     * Existing members passed in the intent, minus the current user; they cannot be toggled off in
     * the list and are left out of the invite request.
     */
    Map<Integer, AzContact> initialMembers = new LinkedHashMap<Integer, AzContact>();

    private ListView contactListView;
    EditText searchInput;
    HListView selectedListView;
    private View loadingView;

    SelectableContactAdapter contactAdapter;
    private SelectedContactAdapter selectedAdapter;

    /**
     * 1 starts a single chat on tap; 2 (the default) builds a multi-selection.
     */
    int mode;
    private int groupId;

    /**
     * 0 creates a group or a one-to-one chat from the selection; 1 invites the newly picked
     * contacts into groupId.
     */
    private int action = 0;

    /**
     * Reads the intent extras, copies the given members, wires the list, search and strip views,
     * then starts the get_app_contacts pass; the contact adapter stays null until that pass ends,
     * so the listeners below must tolerate a null adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_choose_multi_contacts);

        mode = getIntent().getIntExtra("mode", 2);
        List<AzContact> list = getIntent().getParcelableArrayListExtra("members");
        groupId = getIntent().getIntExtra("groupId", -1);
        action = getIntent().getIntExtra("action", 0);
        if (list != null) {
            for (AzContact contact : list) {
                // Members whose userId equals AppState.currentUserId are skipped. Mode 1 uses
                // the same comparison to show the cannot-chat-with-yourself message.
                if (contact.userId != AppState.currentUserId) {
                    // Only userId, pinyin, phone number and display name are carried into the copy
                    // kept in initialMembers.
                    AzContact member = new AzContact();
                    member.userId = contact.userId;
                    member.setPinyin(contact.getPinyin());
                    member.phoneNumber = contact.phoneNumber;
                    member.displayName = contact.getDisplayName();
                    initialMembers.put(contact.userId, member);
                    initialMembers.remove(AppState.currentUserId);
                    invitedContacts.putAll(initialMembers);
                }
            }
        }

        // Mode 1 gets a plain selection title; otherwise the title tells apart inviting into an
        // existing group (members given) from creating a new one.
        if (mode == 1) {
            this.getSupportActionBar().setTitle(com.ralvono.R.string.azstack_select_contact);
        } else {
            if (initialMembers.size() > 0) {
                this.getSupportActionBar().setTitle(com.ralvono.R.string.azstack_invited_members);
            } else this.getSupportActionBar().setTitle(com.ralvono.R.string.azstack_create_group);
        }

        selectedListView = (HListView) findViewById(R.id.lv_selectec_contacts);
        selectedAdapter = new SelectedContactAdapter(this, selectedList);
        selectedListView.setAdapter(selectedAdapter);

        searchInput = (EditText) findViewById(R.id.et_search);

        loadingView = findViewById(R.id.v_loading);

        contactListView = (ListView) findViewById(R.id.lv_contacts);

        // The subtitle shows the count against the 99-contact cap enforced in the item click
        // handler, e.g. "3/99".
        getSupportActionBar().setSubtitle(selectedContacts.size() + "/99");

        // The row click can only fire once an adapter is set, so contactAdapter is non-null here.
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                AzContact contact = contactAdapter.getContact(position);
                // In mode 2 a new selection is refused once 99 are picked, but deselecting is
                // still allowed at the cap because isSelected is checked first.
                if (mode == 2) {
                    if (!contactAdapter.isSelected(position)
                            && selectedContacts.size() >= 99) {
                        AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_max_50_members_in_group));
                        return;
                    } else {
                        // Initial members stay selected; each accepted tap changes one selection,
                        // which a single refreshSuggestions call is enough to mirror in the strip.
                        if (!initialMembers.containsKey(contact.userId)) {
                            contactAdapter.toggleSelection(position);
                            refreshSuggestions();
                        }
                    }
                } else if (mode == 1) {
                    // The chat is started with the contact's remark, pinyin and display name; this
                    // screen is not finished afterwards.
                    if (contact.userId == AppState.currentUserId) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.azstack_cannot_chat_yourself), Toast.LENGTH_LONG).show();
                        return;
                    }
                    VStackClient.getInstance().startChat(SelectContactChatGroupActivity.this, contact.remark, contact.getPinyin(), contact.getDisplayName());
                }
                // Rebuilding the menu lets onPrepareOptionsMenu show or hide the send item for the
                // new selection count.
                invalidateOptionsMenu();
                if (selectedContacts.size() == 0)
                    ViewAnimations.hideToBottom(selectedListView, SelectContactChatGroupActivity.this);
                // Clearing the query fires afterTextChanged, which resets the list to allContacts.
                if (searchInput.getText().toString().trim().length() > 0)
                    searchInput.setText("");
            }
        });


        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            // Runs on every edit; returns early while contacts are still loading because there is
            // no adapter to update yet.
            @Override
            public void afterTextChanged(Editable text) {
                if (contactAdapter == null)
                    return;
                String query = searchInput.getText().toString();
                // The emptiness test uses the untrimmed text, so a query of only spaces takes the
                // filter branch with an empty trimmed string.
                if (query.length() == 0) {
                    filteredContacts.clear();
                    contactAdapter.setContacts(allContacts);
                } else {
                    // The filtered result gets its own letter headers before it is shown.
                    filteredContacts = AzStackUtils.filterContacts(allContacts, query.trim());
                    AzStackUtils.insertLetterHeaders(filteredContacts);
                    contactAdapter.setContacts(filteredContacts);
                }
            }
        });

        // the second slot receives the result of doWork
        new BackgroundTask(this).execute("get_app_contacts", null);
    }


    /**
     * Tints the send icon with the configured icon colour (multiplied into it) and shows it only
     * in mode 2 with at least one contact picked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.azstack_menu_send);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                VStackUIOptions.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
        item.getIcon().setColorFilter(colorFilter);
        if (mode == 1) {
            item.setVisible(false);
        } else {
            if (selectedContacts.size() > 0) {
                item.setVisible(true);
            } else item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.azstack_menu_send, menu);
        return true;
    }


    /**
     * Home behaves like back; send needs a connection that is not roaming and then acts on the
     * action extra.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.azstack_menu_send) {
            if (!AzStackUtils.isOnlineNotRoaming(getBaseContext())) {
                AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_no_connection));
            } else {
                if (action == 0) {
                    if (selectedContacts != null) {
                        // Two or more picks ask for a group name first; one pick opens a direct
                        // chat; none only shows a toast.
                        if (selectedContacts.size() >= 2) {
                            final EnterNameDialog dialog = new EnterNameDialog(this);
                            dialog.setNegativeButton(getString(R.string.azstack_cancel));
                            dialog.setPositiveButton(getString(R.string.azstack_create_group), new EnterNameDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {
                                    List<Integer> toAdd = new ArrayList<Integer>();
                                    // Ids are gathered in selection order from the LinkedHashMap.
                                    List<AzContact> selected = new ArrayList<AzContact>(selectedContacts.values());
                                    for (AzContact item : selected) {
                                        toAdd.add(item.userId);
                                    }
                                    showProgressResId(R.string.azstack_create_chat_group);
                                    UserInfoRequests.callbackTag = "";
                                    ChatPacketSender.sendCreateGroup(dialog.getName(), toAdd);
                                }
                            });
                            dialog.show();
                        } else if (selectedContacts.size() == 1) {
                            List<AzContact> contacts = new ArrayList<AzContact>(selectedContacts.values());
                            AzContact contact = contacts.get(0);
                            int userId = contact.userId;
                            // User id 1 is never opened as a direct chat; the get_contacts pass
                            // drops the same id from the list.
                            if (userId > 1) {
                                Intent intent = new Intent(SelectContactChatGroupActivity.this, ChatActivity.class);
                                intent.putExtra("userId", userId);
                                startActivity(intent);
                                finish();
                            }
                        } else if (selectedContacts.size() == 0) {
                            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_no_selected_contact));
                        }
                    }
                } else if (action == 1) {
                    // When the sizes match, nothing beyond the starting members was picked, so the
                    // screen simply closes.
                    if (selectedContacts.size() == initialMembers.size()) {
                        finish();
                    } else {
                        // Only ids absent from initialMembers are invited; the INVITE_CHAT_GROUP
                        // broadcast then closes this screen.
                        Iterator<Integer> ids = selectedContacts.keySet().iterator();
                        List<Integer> toAdd = new ArrayList<>();
                        while (ids.hasNext()) {
                            int id_ = ids.next();
                            AzContact contact = selectedContacts.get(id_);
                            if (!initialMembers.containsKey(id_)) {
                                toAdd.add(contact.userId);
                            }
                        }
                        if (toAdd.size() > 0) {
                            this.showProgressResId(R.string.azstack_loading);
                            AppState.sessionManager.sendInviteToGroup(groupId, toAdd);
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * The event is dispatched normally first; afterwards a press that starts outside the search
     * box's bounds hides the keyboard.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean b = super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int[] l = new int[2];
            searchInput.getLocationOnScreen(l);
            if (event.getX() > l[0]
                    && event.getX() < l[0] + searchInput.getWidth()
                    && event.getY() > l[1]
                    && event.getY() < l[1] + searchInput.getHeight())
                ; // touch was in searchInput
            else
                AzStackUtils.hideKeyboard(this);
        }
        // Every touch clears the list highlight index without notifying the adapter, so the change
        // shows on the next redraw.
        if (contactAdapter != null)
            contactAdapter.highlightedPosition = -1;
        return b;
    }


    /**
     * Brings selectedContacts and selectedList in line with the adapter's selection, making at
     * most one change per call. For example, if the adapter selection holds {5, 8} and the strip
     * holds {5}, one call adds 8. If it holds {5} and the strip holds {5, 8}, one call removes 8.
     * Callers that may have several differences call it repeatedly.
     */
    @SuppressLint("InflateParams")
    final void refreshSuggestions() {
        invitedContacts = contactAdapter.selectedContacts;
        // The strip slot width is the screen width divided by how many rows of azstack_row_size
        // fit across it.
        float size = getResources().getDimension(R.dimen.azstack_row_size);
        int maxItems = (int) (AppState.screenSize.x / size);
        float width = AppState.screenSize.x / maxItems;
        if (invitedContacts != null) {
            if (invitedContacts.size() < maxItems) {
                int numItems = invitedContacts.size();
            }

            // Removals are checked first: the first strip contact no longer selected in the
            // adapter is dropped from the map and the list, and the strip's selection is cleared.
            Iterator<Integer> iterator = selectedContacts.keySet().iterator();
            Integer userId;
            while (iterator.hasNext()) {
                userId = iterator.next();
                AzContact contact = selectedContacts.get(userId);
                if (!invitedContacts.containsKey(userId)) {
                    selectedContacts.remove(userId);
                    for (int i = 0; i < selectedList.size(); i++) {
                        if (userId == selectedList.get(i).userId) {
                            selectedList.remove(i);
                            selectedAdapter.selectedPosition = -1;
                            selectedAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    getSupportActionBar().setSubtitle(selectedContacts.size() + "/99");
                    // Returning right after the map removal also stops the key iterator before it
                    // is advanced again over the changed map.
                    return;
                }
            }
            // With nothing to remove, the first adapter selection not yet in the strip is added.
            iterator = invitedContacts.keySet().iterator();
            while (iterator.hasNext()) {
                userId = iterator.next();
                AzContact contact = invitedContacts.get(userId);
                if (!selectedContacts.containsKey(userId)) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View suggestion = inflater.inflate(R.layout.azstack_item_suggestion, null);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, ViewGroup.LayoutParams.MATCH_PARENT);
                    suggestion.setLayoutParams(params);

                    // The userId is stored as a string tag so the click handler below can recover
                    // it from the view alone.
                    suggestion.setTag(String.valueOf(contact.userId));

                    ImageView avatar = (ImageView) suggestion.findViewById(R.id.imv_avatar);
                    AzStackUtils.displayContactAvatar(getBaseContext(), contact, avatar);
                    TextView tvName = (TextView) suggestion.findViewById(R.id.tv_name);
                    tvName.setText(contact.getPinyin());

                    selectedContacts.put(userId, contact);
                    selectedList.add(contact);
                    // The strip animates into view when it gains its first contact; the item click
                    // handler hides it again when the selection empties.
                    if (selectedList.size() == 1) {
                        ViewAnimations.showFromTop(selectedListView, this);
                    }
                    selectedAdapter.notifyDataSetChanged();
                    selectedListView.smoothScrollToPosition(selectedListView.getCount() - 1);

                    // Tapping the suggestion scrolls the main list to that contact and highlights
                    // it.
                    suggestion.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                int userId = Integer.valueOf((String) view.getTag());
                                int index = -1;
                                // The contact is sought in the active search results first, by
                                // userId.
                                if (filteredContacts != null && filteredContacts.size() > 0) {
                                    for (AzContact contact : filteredContacts) {
                                        if (contact.userId == userId) {
                                            index = filteredContacts.indexOf(contact);
                                            break;
                                        }
                                    }
                                }
                                // If the contact is not among the search results, the adapter is
                                // switched back to the full list and the index is taken from
                                // allContacts, so it matches what is shown.
                                if (index == -1) {
                                    contactAdapter.setContacts(allContacts);
                                    if (allContacts != null) {
                                        for (AzContact contact : allContacts) {
                                            if (contact.userId == userId) {
                                                index = allContacts.indexOf(contact);
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (index != -1) {
                                    contactListView.smoothScrollToPosition(index);
                                    contactAdapter.setHighlightedPosition(index);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    getSupportActionBar().setSubtitle(selectedContacts.size() + "/99");
                    return;
                }
            }
        }
        getSupportActionBar().setSubtitle(selectedContacts.size() + "/99");
    }

    /**
     * Each of these receivers is created and registered in onResume and unregistered in onPause,
     * so broadcasts are handled only while the screen is in the foreground.
     */
    private BroadcastReceiver inviteChatGroupReceiver, makeNewGroupReceiver, listUserIdReceiver,
            chatGroupNotificationReceiver;

    @Override
    public void onResume() {
        super.onResume();

        // An INVITE_CHAT_GROUP broadcast closes the screen.
        IntentFilter invite = new IntentFilter(NotificationAction.INVITE_CHAT_GROUP.key);
        inviteChatGroupReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteChatGroupReceiver, invite);


        IntentFilter newGroup = new IntentFilter(NotificationAction.MAKE_NEW_GROUP.key);
        makeNewGroupReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Result codes 1 and 2 both open the new group when a positive groupId comes with
                // them; any other code shows an error.
                int r = intent.getIntExtra("r", 0);
                if (r == 1) {
                    int groupId = intent.getIntExtra("groupId", -1);
                    if (groupId > 0) {
                        // Start chat, finish this activity
                        Intent intent1 = new Intent(getBaseContext(), ChatGroupActivity.class);
                        intent1.putExtra("userId", groupId);
                        startActivity(intent1);
                        finish();
                    }
                } else if (r == 2) {
                    int groupId = intent.getIntExtra("groupId", -1);
                    if (groupId > 0) {
                        Intent intent1 = new Intent(getBaseContext(), ChatGroupActivity.class);
                        intent1.putExtra("userId", groupId);
                        startActivity(intent1);
                        finish();
                    }
                } else {
                    AzStackUtils.showCenteredToast(getBaseContext(), getString(com.ralvono.R.string.azstack_error));
                }
                // The progress dialog is dismissed for every result, including a success code that
                // carries no usable groupId.
                dismissProgressDialog();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(makeNewGroupReceiver, newGroup);

        IntentFilter getByUsername = new IntentFilter(NotificationAction.LIST_USER_ID_BY_USER_NAME.key);
        listUserIdReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Found contacts are appended to allContacts, and the get_contacts pass hands them
                // to the existing adapter.
                ArrayList<AzContact> contacts = intent.getParcelableArrayListExtra("contacts");
                allContacts.addAll(contacts);
                fetchContacts();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(listUserIdReceiver, getByUsername);

        IntentFilter notification = new IntentFilter(NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
        chatGroupNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                // The group id defaults to 0 here and is passed to ChatGroupActivity under the
                // "userId" key, as in the other group launches.
                dismissProgressDialog();
                int groupId = data.getIntExtra("groupId", 0);
                Intent intent1 = new Intent(SelectContactChatGroupActivity.this, ChatGroupActivity.class);
                intent1.putExtra("userId", groupId);
                startActivity(intent1);
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(chatGroupNotificationReceiver, notification);
    }

    /**
     * Unregisters the same four receiver instances created in the matching onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteChatGroupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(makeNewGroupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listUserIdReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatGroupNotificationReceiver);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Starts the get_contacts pass, whose work is all done in end.
     */
    final void fetchContacts() {
        new BackgroundTask(this).execute("get_contacts");
    }

    /**
     * Splits friend contacts into those whose remark the id cache already maps to a userId, which
     * are added to allContacts with that id, and unknown ones, which go into the contact cache and
     * the username list sent to the server. Returns how many usernames were unknown, which end
     * uses to decide whether to wait for a reply.
     */
    private int uploadLocalContacts() {
        // upload local contacts
        localContacts = AzStackUtils.loadFriendContacts();
        JSONArray usernames = new JSONArray();
        for (AzContact contact : localContacts) {
            AzContact c = ContactIdCache.getInstance().getContactByAppUserId(contact.remark);
            if (c == null) {
                ContactCache.Holder.getInstance().addContact(contact);
                usernames.put(contact.remark);
            } else {
                contact.userId = c.userId;
                allContacts.add(contact);
            }
        }
        // The request is sent even when the username list is empty; the returned count of 0 then
        // makes end run the get_contacts pass itself.
        Packet packet = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
        packet.put("purpose", 4);
        packet.put("appId", VStackClient.getAppId());
        packet.put("usernameList", usernames);

        PacketSender.getInstance().send(packet);
        return usernames.length();
    }

    @Override
    public void start() {

    }

    /**
     * Only get_app_contacts does work here; its count goes into slot 1 of the parameters for end
     * to read.
     */
    @Override
    public void doWork(Object... params) {
        String tag = (String) params[0];
        if (tag.equals("get_contacts")) {

        } else if (tag.equals("get_app_contacts")) {
            int size = uploadLocalContacts();
            params[1] = size;
        }
    }

    /**
     * Finishes both loading passes: each binds allContacts to the adapter, replays the initial
     * members into the strip and hides the loading view.
     */
    @Override
    public void end(Object[] result) {
        String tag = (String) result[0];
        if (tag.equals("get_contacts")) {
            // Contacts with userId 1 are kept out of the id map, and the last one found is removed
            // from the displayed list. For example, [A(1), B(7)] becomes the map {7: B} and the
            // list [B].
            AzContact admin = null;
            for (AzContact contact : allContacts) {
                if (contact.userId == 1)
                    admin = contact;
                else
                    contactsById.put(contact.userId, contact);
            }
            if (admin != null)
                allContacts.remove(admin);
            AzStackUtils.insertLetterHeaders(allContacts);
            // An existing adapter is kept so its selections survive, and each pass inserts letter
            // headers into allContacts again.
            if (contactAdapter == null) {
                contactAdapter = new SelectableContactAdapter(this, allContacts, mode);
                contactAdapter.setMemberContacts(initialMembers);
                contactListView.setAdapter(contactAdapter);
            } else {
                contactAdapter.setContacts(allContacts);
            }
            // One refreshSuggestions call per initial member, because each call copies at most one
            // selection into the strip.
            for (int i = 0; i < initialMembers.size(); i++) {
                refreshSuggestions();
            }
            loadingView.setVisibility(View.GONE);
        } else if (tag.equals("get_app_contacts")) {
            // This pass always creates a new adapter, replacing any earlier one.
            int size = (int) result[1];
            contactAdapter = new SelectableContactAdapter(this, allContacts, mode);
            contactAdapter.setMemberContacts(initialMembers);
            contactListView.setAdapter(contactAdapter);
            for (int i = 0; i < initialMembers.size(); i++) {
                refreshSuggestions();
            }
            loadingView.setVisibility(View.GONE);
            // With no unknown usernames no reply is awaited, so the get_contacts pass starts at
            // once; otherwise the LIST_USER_ID_BY_USER_NAME broadcast starts it.
            if (size == 0) {
                fetchContacts();
            }
        }
    }

    /**
     * Handles taps on the strip: tapping a new position selects it and highlights and scrolls to
     * the same contact in the main list; tapping the selected position again clears both
     * highlights.
     */
    @Override
    public final void onItemClick(int userId, int pos) {
        if (pos != selectedAdapter.selectedPosition) {
            selectedAdapter.selectedPosition = pos;
            selectedAdapter.notifyDataSetChanged();
            int index = -1;
            // The index is looked up in the list the adapter currently shows.
            List<AzContact> shown = searchInput.getText().length() > 0 ? filteredContacts : allContacts;
            for (int i = 0; i < shown.size(); i++) {
                AzContact cc = shown.get(i);
                if (userId == cc.userId) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                contactAdapter.setHighlightedPosition(index);
                contactListView.smoothScrollToPosition(index);
            }
        } else {
            // The main list's highlight is cleared and redrawn together with the strip's
            // selection, so the two stay in step.
            selectedAdapter.selectedPosition = -1;
            selectedAdapter.notifyDataSetChanged();
            contactAdapter.highlightedPosition = -1;
            contactAdapter.notifyDataSetChanged();
        }
    }
}
