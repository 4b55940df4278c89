/*
 * Process-wide holder of two public maps keyed by integer id, one of Conversation objects and one
 * of unread counts, which other code fills and reads directly.
 */
package com.ralvono.cache;

import com.ralvono.database.model.Conversation;

import java.util.HashMap;
import java.util.Map;

public final class ConversationCache {

	private ConversationCache(){
		conversations = new HashMap<Integer, Conversation>();
		unreadCounts = new HashMap<Integer, Integer>();
	}
	
	public Map<Integer, Conversation> conversations;
	public Map<Integer, Integer> unreadCounts;
	
	public static final class Holder{
		 private static final ConversationCache instance = new ConversationCache();

		 public static ConversationCache getInstance() {
			 return instance;
		 }
	 }

}
