/*
 * Lets the user pick one friend and then opens either a chat or a call with them, chosen by the
 * "mode" extra. Friends are loaded in onCreate. The action "get_contacts" is then passed to a
 * BackgroundTask, and doWork and end both dispatch on that string. doWork builds a copy without
 * the contact whose userId is 1 and adds letter headers, and end swaps that copy into contacts and
 * a new adapter. Typing in the search box rebuilds the adapter from contacts, either the full list
 * or a filtered one, and shows a no-result label when nothing matches.
 */
package com.ralvono.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.adapter.SelectableContactAdapter;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.Worker;

import java.util.ArrayList;
import java.util.List;

public class SelectContactChatActivity extends CusActionbarActivity implements
		Worker {
	/**
	 * Search always filters this list, so once end runs, queries see the header-inserted list
	 * without user id 1.
	 */
	public List<AzContact> contacts = new ArrayList<AzContact>();
	public List<AzContact> searchResults = new ArrayList<AzContact>();
	public ListView contactList;
	public SelectableContactAdapter contactAdapter;
	TextView noResultView;
	EditText searchInput;
	/**
	 * 0 means chat, and any other value means call; since the intent default is 1, a missing extra
	 * gives call.
	 */
	int mode = 0;
	/**
	 * Written by doWork and read by end; it stays null if contacts was null when doWork ran.
	 */
	List<AzContact> loadedContacts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azstack_activity_choose_one_contact);
		mode = getIntent().getIntExtra("mode", 1);
		contacts = AzStackUtils.loadFriendContacts();

		TextView title = (TextView) findViewById(R.id.tv_title);
		if (mode == 0) {
			title.setText(R.string.azstack_select_contact_chat);
		} else {
			title.setText(R.string.azstack_select_contact_call);
		}
		View homeButton = findViewById(R.id.btn_home);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		contactList = (ListView) findViewById(R.id.lv_contacts);
		noResultView = (TextView) findViewById(R.id.tv_no_result);
		searchInput = (EditText) findViewById(R.id.et_search);

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AzContact c = contactAdapter.getContact(position);
				// If current user select himself
				if (c.userId == AppState.currentUserId) {
					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.azstack_cannot_chat_yourself), 1)
							.show();
				} else if (mode == 0) {
					// Start Chat
					VStackClient.getInstance().startChat(
							SelectContactChatActivity.this, c.remark,
							c.getPinyin(), c.getDisplayName());
				} else {
					// Call
					VStackClient.getInstance().startCall(
							SelectContactChatActivity.this, c.remark,
							c.getPinyin(), c.getDisplayName(), 0);
				}

			}
		});

		contactList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard on any touch. Returning false leaves the event to the
				// ListView, so scrolling and item clicks still work.
				AzStackUtils
						.hideKeyboard(SelectContactChatActivity.this);
				return false;
			}
		});
		
		searchInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String remark = searchInput.getText().toString();
				// An empty query restores the full list and hides the no-result label.
				if (remark.length() == 0) {
					
					//set data to adapter
					contactAdapter = new SelectableContactAdapter(getBaseContext(),contacts,1);
					contactAdapter.mode = 1;
					contactList.setAdapter(contactAdapter);
					noResultView.setVisibility(View.GONE);
				} else {
					// The query is trimmed first, so "  an " filters by "an"; letter headers are
					// then inserted into the result.
					searchResults = AzStackUtils.filterContacts(
							contacts,remark.trim());
					AzStackUtils.insertLetterHeaders(searchResults);
					contactAdapter = new SelectableContactAdapter(getBaseContext(), searchResults, 1);
					contactAdapter.mode = 1;
					contactList.setAdapter(contactAdapter);
					// Only a non-empty query with zero matches shows the no-result label.
					if (searchResults.size() != 0) {
						noResultView.setVisibility(View.GONE);
					} else {
						noResultView.setVisibility(View.VISIBLE);
					}																	
				}

			}
		});

		// Load contacts
		Object[] objs = { "get_contacts" };
		// objs[0] is the action that doWork and end cast to String and compare.
		new BackgroundTask(this).execute(objs);

	}

	@Override
	public void start() {

	}

	@Override
	public void doWork(Object... objs) {
		String action = (String) objs[0];
		if (action.equals("get_contacts")) {
			// Drop the contact with user id 1 from the list
			if (contacts != null) {
				// Works on a copy, so contacts is unchanged until end assigns the result.
				List<AzContact> loaded = new ArrayList<AzContact>(contacts);
				AzContact currentUserContact = null;
				for (AzContact temp : loaded) {
					// The break means only the first contact with userId 1 is dropped.
					if (temp.userId == 1) {
						currentUserContact = temp;
						break;
					}
				}
				// If no match was found, this is remove(null), which only removes a null element
				// if the list has one.
				loaded.remove(currentUserContact);
				AzStackUtils.insertLetterHeaders(loaded);
				loadedContacts = loaded;
			}
		}
	}

	@Override
	public void end(Object[] objs) {
		String action = (String) objs[0];
		if (action.equals("get_contacts")) {
			// A null result leaves the list showing whatever adapter it already had.
			if (loadedContacts != null) {
				contacts = loadedContacts;
				contactAdapter = new SelectableContactAdapter(this, contacts, 1);
				contactList.setAdapter(contactAdapter);
			}
		}
	}
}
