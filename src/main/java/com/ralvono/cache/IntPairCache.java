/*
 * Process-wide table from integer key to integer value, used by the download and upload tasks to
 * store percent progress under a message sequence or id. get returns 0 for an absent key, so a
 * missing entry reads like no progress.
 */
package com.ralvono.cache;

import java.util.HashMap;
import java.util.Map;

public final class IntPairCache {

	private IntPairCache(){
		values = new HashMap<Integer, Integer>();
	}
	
	public final boolean contains(int key){
		return values.containsKey(key);
	}
	
	public final void put(int key, int value){
		values.put(key, value);
	}
	
	public final int get(int key){
		return contains(key) ? values.get(key) : 0;
	}
	
	public final void remove(int key){
		values.remove(key);
	}
	
	public Map<Integer, Integer> values;
	
	public static final class Holder{
		 private static final IntPairCache instance = new IntPairCache();

		 public static IntPairCache getInstance() {
			 return instance;
		 }
	 }

}
