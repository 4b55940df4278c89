package com.ralvono.cache;

import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AppState;

import java.util.HashMap;
import java.util.Map;

public final class UserInfoCache {

	/**
	 * Returns the cached or stored user. Otherwise it caches a new empty ContactGroup with only
	 * groupId set; that object is not written to the database.
	 */
	public final ContactGroup getOrCreateUser(int uid){
		if(getUser(uid)!=null){
			return users.get(uid);
		}
		ContactGroup user = new ContactGroup();
		user.groupId = (uid);
		users.put(uid, user);
		return user;
	}
	
	/**
	 * A miss falls back to contactDao. Only non-null results are cached, so an unknown uid queries
	 * the database on every call.
	 */
	public final ContactGroup getUser(int uid){
		ContactGroup u = users.get(uid);
		if(u==null){
			u = AppState.contactDao.getBroadcast(uid);
			if(u!=null){
				users.put(uid, u);
			}
		}
		return u;
	}
	
	private UserInfoCache(){
		users = new HashMap<Integer, ContactGroup>();
	}
	
	public Map<Integer, ContactGroup> users;
	
	public static final class Holder{
		 private static final UserInfoCache instance = new UserInfoCache();

		 public static UserInfoCache getInstance() {
			 return instance;
		 }
	 }

}
