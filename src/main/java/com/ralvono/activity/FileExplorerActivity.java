/*
 * Lets the user browse external storage or the app's own storage and pick a file, returning its
 * path to the caller. Rows are TransferTask objects reused as list entries, where progress marks
 * the kind (-1 up row, 1 directory, else file), url the label and localPath the path. Opening a
 * directory shows a progress dialog and runs a BackgroundTask: doWork builds the entries and end
 * hands them to the adapter. The depth counter tracks how far the user is below the two root
 * entries, so back navigation can step up a level.
 */
package com.ralvono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.adapter.CustomFileAdapter;
import com.ralvono.database.model.TransferTask;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.FileListing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerActivity extends CusActionbarActivity
{
	/**
	 * Replaced as a whole by doWork and showRootEntries rather than changed in place; the adapter
	 * gets the new list through setFiles.
	 */
	private List<TransferTask> entries = new ArrayList<TransferTask>();
	private ListView listView;
	CustomFileAdapter adapter;
	/**
	 * 0 means the root list, 1 a root directory, and more than 1 a nested directory.
	 */
	int depth = 0;
	String currentPath;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_file_explorer);
        getSupportActionBar().setTitle(R.string.azstack_app_explorer);
        
        listView = (ListView) findViewById(R.id.lv_file);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				TransferTask task = (TransferTask) adapter.getItem(position);
				
				if (task.progress == -1)
				{
					onBackPressed();
				}
				else if (task.progress == 1)
				{
					openDirectory(task.localPath);
					// The count goes up right away, while the listing itself loads later in the
					// background.
					depth++;
				}
				else
				{
					// A file row returns its path in the "path" extra with RESULT_OK and closes
					// the picker.
					Intent i = getIntent();
					i.putExtra("path", task.localPath);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
        
        showRootEntries();
    }
	
	@Override
	public void onBackPressed()
	{
		// Example: in the root list open /sdcard (depth 1), then Docs (depth 2); back lists
		// /sdcard again (depth 1), back once more shows the roots (0), and a final back closes the
		// picker.
		if (depth > 1)
		{
			String parentPath = new File(currentPath).getParent();
			openDirectory(parentPath);
			depth--;
		}
		else
		{
			if (depth == 1)
			{
				showRootEntries();
			}
			else
			{
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
			// The up arrow closes the picker at once instead of going up one level like the back
			// button.
			finish();
			return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void showRootEntries()
	{
		depth = 0;
		getSupportActionBar().setTitle(R.string.azstack_app_explorer);
		entries = new ArrayList<TransferTask>();
		getBaseContext();
		String state = Environment.getExternalStorageState();
        String pathExternalStorage = null;
        
		// When external storage is not mounted, the path stays null, but the external entry is
		// still listed.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			pathExternalStorage  = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		TransferTask externalStorage = new TransferTask();
		externalStorage.localPath = pathExternalStorage;
		externalStorage.url = getString(R.string.azstack_external_storage);
		externalStorage.progress = 1;
		entries.add(externalStorage);
		
		String pathInternalStorage = AzStackUtils.getAppStorageDir(getBaseContext()).getAbsolutePath();
		TransferTask internalStorage = new TransferTask();
		internalStorage.localPath = pathInternalStorage;
		// The app storage root is labelled with the client's app name.
		internalStorage.url = VStackClient.getInstance().getAppName();
		internalStorage.progress = 1;
		entries.add(internalStorage);
        
        if (entries != null)
		{
        	if(adapter == null)
        	{
        		adapter = new CustomFileAdapter(getBaseContext(), entries);
        		listView.setAdapter(adapter);
        	}
        	else
        	{
        		adapter.setFiles(entries);
        	}
		}
	}
	
	final void openDirectory(String path)
	{
		this.currentPath = path;
		showProgressResId(R.string.azstack_loading);
		// Arguments are (null, path); doWork reads the path from args[1], and end dismisses the
		// progress dialog.
		new BackgroundTask(this).execute(null, path);
	}
	
	@Override
	public void start()
	{
		super.start();
	}
    
    @Override
	public void doWork(Object ... args)
    {
    	String path = (String) args[1];
    	// Every listing starts with a "..." row of progress -1, which goes back up a level when
    	// tapped.
    	this.entries = new ArrayList<TransferTask>();
    	TransferTask task = new TransferTask();
		task.progress = -1;
		task.url = "...";
		entries.add(task);
    	List<TransferTask> files = FileListing.listEntries(path);
    	if (files != null && files.size() > 0)
    	{
    		entries.addAll(files);
    	}
    }
    
    @Override
	public void end(Object[] args)
	{
    	dismissProgressDialog();
    	
    	if (entries == null || entries.size() == 0)
		{
    		return;
		}
    	
    	if (adapter == null)
		{
			adapter = new CustomFileAdapter(getBaseContext(), entries);
			listView.setAdapter(adapter);
		}
		else
		{
			adapter.setFiles(entries);
		}
    	
    	// The title shows the full path of the open directory.
    	getSupportActionBar().setTitle(currentPath);
	}
}
