/*
 * Shows the contact groups stored in contactDao as a list and refreshes it on every resume and
 * whenever a local broadcast reports a new chat group or a new group list. onResume registers
 * three LocalBroadcastManager receivers and onPause unregisters them, so updates arrive only while
 * the screen is in front. Each reload goes through loadGroups, which hands requestKey to a
 * BackgroundTask. doWork reads the groups into the shared groups field, and end pushes that list
 * into the adapter, creating the adapter on the first pass. A rename broadcast changes one group's
 * name in place instead of reloading.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.adapter.GroupListAdapter;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AppState;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;

import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends CusActionbarActivity {
	/**
	 * Tag passed through BackgroundTask so that doWork and end act only on the group-list load and
	 * ignore any other key.
	 */
	private final String requestKey = "get_groups";
	private BroadcastReceiver makeChatGroupReceiver;
	private BroadcastReceiver groupListReceiver;
	private BroadcastReceiver renameGroupReceiver;
	
	GroupListAdapter adapter;
	private ListView groupListView;
	
	/**
	 * Shared by the background load, the rename receiver and the adapter. doWork replaces the
	 * whole list, so the rename receiver edits whichever list the last load stored.
	 */
	List<ContactGroup> groups = new ArrayList<ContactGroup>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.azstack_activity_group_list);
		
		this.groupListView = (ListView) this.findViewById(R.id.groups);
		
		// Requests the group list through the session; the list shown is always read from
		// contactDao in loadGroups.
		AppState.sessionManager.getGroupList();
		
		// set title
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.azstack_groups);
		
		((ImageView) findViewById(R.id.btn_home)).setImageResource(R.drawable.azstack_type_back);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ImageButton openChatGroupImage = (ImageButton)findViewById(R.id.btn_menu_right);
		openChatGroupImage.setImageResource(R.drawable.azstack_add_group);
		openChatGroupImage.setVisibility(View.VISIBLE);
		openChatGroupImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(),SelectContactChatGroupActivity.class));
			}
		}); 
		
		// The tapped row is looked up in the adapter, which end attaches before any row can be
		// shown.
		this.groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            	ContactGroup selectedGroup = adapter.getGroup(position);
                
                Intent intent = new Intent(getBaseContext(), GroupInfoActivity.class);
                // The group's id travels under the extra key "userId".
                intent.putExtra("userId", selectedGroup.groupId);
                
                startActivity(intent);
            }
        });
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Drops the receivers registered in onResume. onResume builds new receiver objects each
		// time, so each resume and pause pair adds and removes a matching set.
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(makeChatGroupReceiver);
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(groupListReceiver);
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(renameGroupReceiver);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Both the new-chat-group and group-list broadcasts trigger a full reload rather than
		// reading anything from the intent.
		IntentFilter intentFilter = new IntentFilter(NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
		this.makeChatGroupReceiver = new BroadcastReceiver() {
			 @Override
             public void onReceive(Context context, Intent intent) {		
				 // reload group list
				 loadGroups();
			}
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(makeChatGroupReceiver,intentFilter);
		
        intentFilter = new IntentFilter(NotificationAction.GROUP_LIST.key);
		this.groupListReceiver = new BroadcastReceiver() {
			 @Override
             public void onReceive(Context context, Intent intent) {		
				 
				 // reload group list
				 loadGroups();
			}
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(groupListReceiver,intentFilter);
		
        
        intentFilter = new IntentFilter(NotificationAction.CHAT_GROUP_RENAME_NOTIFICATION.key);
		 this.renameGroupReceiver = new BroadcastReceiver() {
			 @Override
             public void onReceive(Context context, Intent intent) {		
				 // A missing groupId extra gives -1, which matches no group unless one actually
				 // has id -1.
				 int groupId = intent.getIntExtra("groupId", -1);
				
				 if(groups == null)
				 {
					 return;
				 }
				 
				 // Only the first group with a matching id is renamed, and the adapter is handed
				 // the same list so it redraws. An unknown id changes nothing.
				 for(ContactGroup group : groups)
				 {
					 if(groupId == group.groupId)
					 {
						 group.name = intent.getStringExtra("groupName");
						 adapter.setGroups(groups);
						 return;
					 }
				 }				 
			}
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(renameGroupReceiver,intentFilter);

		// Reloads on every resume so groups changed on other screens show up.
		// The receivers come first, so a list stored after this load's read still reaches it.
		this.loadGroups();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(makeChatGroupReceiver);
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(groupListReceiver);
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(renameGroupReceiver);
	}
	
	/**
	 * Every call starts a new BackgroundTask rather than reusing one, and each passes requestKey
	 * as its only argument.
	 */
	final void loadGroups(){
    	BackgroundTask loadData = new BackgroundTask(this);
    	loadData.execute(new Object[] { requestKey });
    }
	 
	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... objs) {
		 // objs[0] is the key given to execute in loadGroups; any other key leaves groups
		 // untouched.
		 String key = (String) objs[0];
	        if (key.equals(requestKey)) {
	        	this.groups = AppState.contactDao.getGroups();
	        }
	}

	@Override
	public void end(Object[] objs) {
		 String key = (String) objs[0]; 
	        if (key.equals(requestKey)) {
	        	// The first completed load creates the adapter around groups and attaches it to
	        	// the list view. Later loads hand the new list to the existing adapter, so the
	        	// view keeps its adapter across resumes.
	        	if(this.adapter == null)
	        	{
		        	this.adapter = new GroupListAdapter(this.getBaseContext(),this.groups, 2);
		        	this.groupListView.setAdapter(this.adapter);
	        	}
	        	else
	        	{
	        		this.adapter.setGroups(this.groups);
	        	}
		}
	}
}
