/*
 * Same conversation action menu as the contact variant, but it routes three taps (info, delete,
 * edit) to a GroupActionListener and dismisses after each. The info row is hidden at construction
 * whatever isMember is; isMember only decides its label. Tapping outside the dialog cancels it.
 */
package com.ralvono.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvono.R;

public final class GroupActionDialog extends Dialog {
	private GroupActionListener listener;
	
	private View contactInfoView;
	private View deleteView;
	private View editView;

	/**
	 * The listener parameter, not the field, is what the handlers call, and none of them checks it
	 * for null.
	 */
	public GroupActionDialog(Context context, final String title, final GroupActionListener listener, final int isMember) {
		super(context, R.style.AzStack_Theme_Dialog);
		setContentView(R.layout.azstack_dialog_conversation);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		setCanceledOnTouchOutside(true);
		this.listener = listener;
		contactInfoView = findViewById(R.id.v_contact_info);
		deleteView = findViewById(R.id.v_delete);
		editView = findViewById(R.id.v_edit);

		// Hidden for every isMember value, and nothing in this class shows it again.
		contactInfoView.setVisibility(View.GONE);
		
		TextView contactInfoTextView = (TextView) findViewById(R.id.tv_contact_info);

		// type 3 shows the group info label
		if (isMember == 3) {
			contactInfoTextView.setText(R.string.azstack_group_info);
		}

		((TextView) findViewById(R.id.tv_title)).setText(title);

		// Each handler calls the listener before dismiss, so anything the listener opens appears
		// while this dialog is still showing.
		contactInfoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				listener.onContactInfo();
				dismiss();
			}
		});

		deleteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				listener.onDelete();
				dismiss();
			}
		});

		editView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				listener.onEdit();
				dismiss();
			}
		});
	}

	protected final void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
	}
	

	public static interface GroupActionListener {
		void onContactInfo();
		void onDelete();
		void onEdit();
	}
}
