/*
 * Process-wide registry of AsyncTasks keyed by integer id; putTask replaces any task already under
 * that id, and getTask returns null when none is registered.
 */
package com.ralvono.cache;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public final class TaskCache {
	private TaskCache(){
		tasks = new HashMap<Integer, AsyncTask<Void, ?, String>>();
	}
	
	public final void putTask(int id, AsyncTask<Void, ?, String> task){
		tasks.put(id, task);
	}
	
	public final AsyncTask<Void, ?, String> getTask(int id){
		return tasks.get(id);
	}
	
	public Map<Integer, AsyncTask<Void, ?, String>> tasks;
	
	public static final class Holder{
		 private static final TaskCache instance = new TaskCache();

		 public static TaskCache getInstance() {
			 return instance;
		 }
	 }

}
