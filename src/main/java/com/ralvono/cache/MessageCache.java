/*
 * Two process-wide maps keyed by message id, one of IMMessage objects and one of result strings.
 * UploadTask applies a finished upload's result to the cached message when present and otherwise
 * parks it with putResult for later pickup. The get methods return null for an absent id.
 */
package com.ralvono.cache;

import com.ralvono.database.model.IMMessage;

import java.util.HashMap;
import java.util.Map;

public final class MessageCache {

	private MessageCache(){
		messages = new HashMap<Integer, IMMessage>();
		results = new HashMap<Integer, String>();
	}
	
	public Map<Integer, IMMessage> messages;
	public Map<Integer, String> results;
	
	public final boolean containsMessage(int id){
		return messages.containsKey(id);
	}
	
	public final void putMessage(int id, IMMessage msg){
		messages.put(id, msg);
	}
	
	public final IMMessage getMessage(int id){
		return messages.get(id);
	}
	
	public final boolean containsResult(int id){
		return results.containsKey(id);
	}
	
	public final void putResult(int id, String res){
		results.put(id, res);
	}
	
	public final String getResult(int id){
		return results.get(id);
	}
	
	public static final class Holder{
		 private static final MessageCache instance = new MessageCache();

		 public static MessageCache getInstance() {
			 return instance;
		 }
	 }

}
