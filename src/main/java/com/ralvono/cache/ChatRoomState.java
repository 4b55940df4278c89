/*
 * Process-wide state for the chat room being viewed: the room, a Conversation record built from
 * it, a contact list without duplicate user ids and a list of rooms. startConversation sets room
 * and conversation and replaces ChatRoomActivity's shared message list, and reset clears them
 * again.
 */
package com.ralvono.cache;

import com.ralvono.activity.ChatRoomActivity;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.AzRoom;
import com.ralvono.database.model.Conversation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChatRoomState {

	private ChatRoomState(){
		members = new HashMap<Integer, AzContact>();
		contacts = new ArrayList<AzContact>();
		counter = new AtomicInteger(1);
		rooms = new ArrayList<AzRoom>();
	}
	
	public final void startConversation(AzRoom newRoom) {
		Date now = new Date();
		// The timestamp is a 14-digit local date-time string, stored as the draft and turned into
		// the display remark.
		String nowStr = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
		
		room = newRoom;
		conversation = new Conversation();
		conversation.peerId = (room.id);
		conversation.lastContent = (room.description);
		conversation.draft = (nowStr);
		conversation.unread = (1);
		conversation.unreadCount = (2);
		conversation.status = (1);
		conversation.remark = (AzStackUtils.formatConversationDate(nowStr,
				AppState.appContext));
		// The private constructor and Holder make this the same instance, so these lines read the
		// room just assigned from newRoom.
		conversation.icon = (Holder.getInstance().room.name);
		conversation.title = (Holder.getInstance().room.avatar);
		ChatRoomActivity.messageList = new ArrayList<>();
	}
	
	public final void reset(){
		// Room and conversation are nulled before the list is cleared, and any exception from
		// clearing is swallowed, so the two fields are reset even then.
		try {
			room = null;
			conversation = null;			
			ChatRoomActivity.messageList.clear();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Linear scan by userId; a contact whose id is already present is dropped, keeping the first
	 * one added.
	 */
	public final void addContact(AzContact contact){
		boolean found = false;
		for(AzContact ct : contacts){
			if(ct.userId==contact.userId){
				found = true;
				break;
			}
		}
		if(!found) contacts.add(contact);
	}

	public AzRoom room;
	public Conversation conversation;
	private Map<Integer, AzContact> members;
	public List<AzContact> contacts;
	public AtomicInteger counter;
	public List<AzRoom> rooms;
	
	public static final class Holder{
		 private static final ChatRoomState instance = new ChatRoomState();

		 public static ChatRoomState getInstance() {
			 return instance;
		 }
	 }

}
