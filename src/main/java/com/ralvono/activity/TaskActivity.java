/*
 * Shows the view_msg_task layout and opens TaskDetailActivity, with no extras, whenever its bgTask
 * layout is tapped.
 */
package com.ralvono.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralvono.R;

public class TaskActivity extends CusActionbarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_msg_task);

		RelativeLayout bgTask = (RelativeLayout) findViewById(R.id.bgTask);
		// Each tap starts a new TaskDetailActivity.
		bgTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent task = new Intent(TaskActivity.this, TaskDetailActivity.class);
				startActivity(task);
			}
		});
	}
}
