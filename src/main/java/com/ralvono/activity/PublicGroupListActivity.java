/*
 * Shows the public chat groups stored on the device and lets the user search them, open one, or
 * create a new channel. onCreate wires the list, search bar and clear button and sends requests
 * for group lists. onResume registers three local broadcast receivers (group created, group list,
 * group renamed) and reloads, and onPause removes them. Loading goes through a BackgroundTask
 * keyed by groupsAction: doWork replaces `groups` from the contact DAO and end binds it to one
 * GroupListAdapter, which the search filter also feeds. Searching copies or filters `groups` into
 * filteredGroups and never changes `groups` itself.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvono.R;
import com.ralvono.adapter.GroupListAdapter;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.view.dialog.EnterNameDialog;

import java.util.ArrayList;
import java.util.List;

public class PublicGroupListActivity extends CusActionbarActivity {

    ListView groupList;

    /**
     * Created by whichever of end or afterTextChanged runs first, then reused through setGroups,
     * so the list view keeps a single adapter.
     */
    GroupListAdapter adapter;

    /**
     * Last full list read by doWork; both the search filter and the rename receiver read it, and
     * doWork replaces it rather than merging into it.
     */
    List<ContactGroup> groups = new ArrayList<>();

    EditText searchEdit;

    /**
     * Subset shown while searching; rebuilt on each edit as a new list, so it never aliases
     * `groups`.
     */
    List<ContactGroup> filteredGroups = new ArrayList<>();

    View searchView, noResultView;

    private View searchBackButton;

    ImageView clearSearchButton;

    private BroadcastReceiver chatGroupReceiver;

    private BroadcastReceiver groupListReceiver;

    private BroadcastReceiver renameReceiver;

    /**
     * Key passed through BackgroundTask; doWork and end act only when their first parameter equals
     * it.
     */
    private final String groupsAction = "get_groups";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window resizes around the soft keyboard, and the keyboard starts hidden even though
        // the screen holds an EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.azstack_activity_group_list);

        groupList = (ListView) findViewById(R.id.groups);

        searchView = findViewById(R.id.v_search);

        searchBackButton = findViewById(R.id.btn_search_back);
        searchEdit = (EditText) findViewById(R.id.et_search_name);

        clearSearchButton = (ImageView) findViewById(R.id.clearSearch);

        noResultView = findViewById(R.id.tv_no_result);

        AppState.sessionManager.getGroupList();

        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#f9f9f9"));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.azstack_all_channel);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Uses adapter.getGroup, so the position maps into whatever list the adapter currently
        // holds, filtered or full.
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactGroup g = adapter.getGroup(position);
                Intent i = new Intent(getBaseContext(), GroupInfoActivity.class);
                i.putExtra("userId", g.groupId);
                i.putExtra("mode", 4);
                startActivity(i);
            }
        });

        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the search bar is open; otherwise the button does nothing.
                if (searchView.getVisibility() == View.VISIBLE) {
                    final PublicGroupListActivity activity = PublicGroupListActivity.this;
                    groupList.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.GONE);

                    getSupportActionBar().show();

                    Animation anim = AnimationUtils.loadAnimation(activity,
                            R.anim.azstack_layout_close);
                    anim.setDuration(250);
                    searchView.setAnimation(anim);
                    searchView.animate();
                    anim.start();

                    // The 500 ms delay is longer than the 250 ms close animation set just above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AzStackUtils.hideKeyboard(activity);
                        }
                    }, 500);
                    // Reloading from the DAO replaces the filtered list with the full set of
                    // public groups.
                    loadGroups();
                    PublicGroupListActivity.this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.azstack_type_back);
                    PublicGroupListActivity.this.loadGroups();
                    PublicGroupListActivity.this.getSupportActionBar().show();
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while there is text to clear.
                if (searchEdit.getText().toString().length() == 0) {
                    clearSearchButton.setVisibility(View.GONE);
                } else {
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The text is trimmed, so input of only spaces counts as empty and shows every
                    // group; typing "abc" sends "abc" to filterRooms.
                    String needle = searchEdit.getText().toString().trim();
                    if (groups == null || needle == null) {
                        return;
                    }
                    if (needle.length() == 0) {
                        // A copy, so later changes to filteredGroups do not touch `groups`.
                        filteredGroups = new ArrayList<>(groups);
                    } else {
                        filteredGroups = AzStackUtils.filterRooms(groups, needle);
                    }
                    // The adapter can still be missing if the user types before the first load has
                    // reached end.
                    if (adapter == null) {
                        adapter = new GroupListAdapter(getBaseContext(), filteredGroups, 4);
                        groupList.setAdapter(adapter);
                    } else {
                        adapter.setGroups(filteredGroups);
                    }
                    // An empty result swaps the list for the no-result view, the same rule end
                    // applies to a load.
                    if (filteredGroups.size() == 0) {
                        noResultView.setVisibility(View.VISIBLE);
                        groupList.setVisibility(View.GONE);
                    } else {
                        noResultView.setVisibility(View.GONE);
                        groupList.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher above, which hides this button and restores
                // the full list.
                if (searchEdit.getText().toString().length() > 0) {
                    searchEdit.setText("");
                }
            }
        });
        ChatPacketSender.getPublicGroupList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are live only between onResume and onPause, so broadcasts sent while paused
        // are not handled here.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(chatGroupReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(groupListReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(renameReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter mIntent = new IntentFilter(NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
        // Finishes the flow started by the create-channel dialog: closes its progress dialog,
        // opens ChatGroupActivity for the new id (0 if the extra is missing) and closes this
        // screen.
        chatGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgressDialog();

                int groupId = intent.getIntExtra("groupId", 0);
                Intent chatIntent = new Intent(PublicGroupListActivity.this, ChatGroupActivity.class);
                chatIntent.putExtra("userId", groupId);
                chatIntent.putExtra("mode", 4);
                PublicGroupListActivity.this.startActivity(chatIntent);
                finish();
            }
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(chatGroupReceiver, mIntent);

        mIntent = new IntentFilter(NotificationAction.GROUP_LIST.key);
        // Any group-list broadcast triggers a fresh read from the DAO rather than using data
        // carried in the intent.
        groupListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadGroups();
            }
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(groupListReceiver, mIntent);

        mIntent = new IntentFilter(NotificationAction.CHAT_GROUP_RENAME_NOTIFICATION.key);
        renameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing id reads as -1; the name is changed in place on the first matching
                // group, the adapter is refreshed with the full list, and the loop stops there.
                int groupId = intent.getIntExtra("groupId", -1);
                if (groups != null) {
                    for (ContactGroup g : groups) {
                        if (groupId != g.groupId) {
                            continue;
                        }
                        g.name = intent.getStringExtra("groupName");
                        adapter.setGroups(groups);
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(renameReceiver, mIntent);

        // Groups are reloaded on every resume, so changes made on other screens appear.
        // The receivers come first, so a list stored after this load's read still reaches it.
        loadGroups();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause already removed them; this covers a destroy without a pause.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(chatGroupReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(groupListReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(renameReceiver);
    }

    /**
     * Each call starts a new task, and the end of each task overwrites the adapter's list with
     * whatever `groups` holds at that moment.
     */
    final void loadGroups() {
        new BackgroundTask(this).execute(groupsAction);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_public_group_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_invite) {
            // The confirm callback creates a typed group with an empty member list under the
            // entered name and shows progress; chatGroupReceiver later dismisses that progress and
            // opens the chat.
            final EnterNameDialog dialog = new EnterNameDialog(this);
            dialog.setTitle(R.string.azstack_new_chanel);
            dialog.setHint(R.string.azstack_enter_name_channel);

            dialog.setNegativeButton(getString(R.string.azstack_cancel));

            dialog.setPositiveButton(getString(R.string.azstack_public_chanel), new EnterNameDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    ArrayList<Integer> userList = new ArrayList<>();
                    showProgressResId(R.string.azstack_new_chanel);
                    ChatPacketSender.sendCreateTypedGroup(dialog.getName(), userList);
                }
            });
            dialog.show();
        } else if (id == R.id.azstack_action_search) {
            // Opens search only when it is hidden; clearing the text resets the filter to all
            // groups through the watcher before the bar appears.
            if (searchView.getVisibility() == View.GONE) {
                searchEdit.requestFocus();
                searchEdit.setText("");
                searchView.setVisibility(View.VISIBLE);

                getSupportActionBar().hide();

                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.azstack_layout_open);
                anim.setDuration(250);
                searchView.setAnimation(anim);
                searchView.animate();
                anim.start();

                // The keyboard is shown 500 ms after the 250 ms open animation starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AzStackUtils.showKeyboard((Context) PublicGroupListActivity.this, (View) searchEdit);
                    }
                }, 500);
            }
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * No setup is needed before the background work.
     */
    @Override
    public void start() {

    }

    @Override
    public void doWork(Object... params) {
        // The cast assumes the first parameter is a String; loadGroups always passes groupsAction.
        if (((String) params[0]).equals(groupsAction)) {
            groups = AppState.contactDao.getPublicChatGroups();
        }
    }

    @Override
    public void end(Object[] params) {
        // Binds the full `groups` list, not filteredGroups, so search text present at this moment
        // is not applied until the next edit.
        if (((String) params[0]).equals(groupsAction)) {
            if (adapter == null) {
                adapter = new GroupListAdapter(getBaseContext(), groups, 4);
                groupList.setAdapter(adapter);
            } else {
                adapter.setGroups(groups);
            }

            // An empty load shows the no-result view instead of the list.
            if (groups.size() == 0) {
                noResultView.setVisibility(View.VISIBLE);
                groupList.setVisibility(View.GONE);
            } else {
                noResultView.setVisibility(View.GONE);
                groupList.setVisibility(View.VISIBLE);
            }
        }
    }
}
