/*
 * Keeps ContactGroup records in memory by group id, loading from contactDao.getGroup on a miss and
 * storing only non-null results, so an unknown id queries the database on each call.
 * getOrCreateRoom returns the cached or loaded group, or else a new one holding only the id, which
 * it adds to the map.
 */
package com.ralvono.cache;

import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AppState;

import java.util.HashMap;
import java.util.Map;

/**
 * Same pattern as UserInfoCache, keyed by group id and backed by contactDao.getRoomInfo.
 */
public final class RoomInfoCache {

	public final ContactGroup getOrCreateRoom(int gid){
		if(getRoom(gid)!=null){
			return rooms.get(gid);
		}
		ContactGroup room = new ContactGroup();
		room.groupId = gid;
		rooms.put(gid, room);
		return room;
	}
	
	public final ContactGroup getRoom(int gid){
		ContactGroup room = rooms.get(gid);
		if(room==null){
			room = AppState.contactDao.getGroup(gid);
			if(room!=null){
				rooms.put(gid, room);
			}
		}
		return room;
	}
	
	private RoomInfoCache(){
		rooms = new HashMap<Integer, ContactGroup>();
	}
	
	public Map<Integer, ContactGroup> rooms;
	
	public static final class Holder{
		 private static final RoomInfoCache instance = new RoomInfoCache();

		 public static RoomInfoCache getInstance() {
			 return instance;
		 }
	 }

}
