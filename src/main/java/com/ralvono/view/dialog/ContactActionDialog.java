/*
 * Builds a titled action menu on the shared conversation layout, with delete and edit rows that
 * each call the listener and then close the dialog. The contact-info row is hidden, and tapping it
 * only dismisses. The edit row's label is replaced with the copy string. Tapping outside the
 * dialog cancels it.
 */
package com.ralvono.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvono.R;

public final class ContactActionDialog extends Dialog {
	private ContactActionListener listener;
	private View contactInfoView;
	private View deleteView;
	private View editView;

	/**
	 * All wiring happens here. The click handlers call the constructor's listener parameter with
	 * no null check, so a null listener throws on the first delete or edit tap.
	 */
	public ContactActionDialog(Context context, final String title, final ContactActionListener listener) {
		super(context, R.style.AzStack_Theme_Dialog);
		setContentView(R.layout.azstack_dialog_conversation);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		setCanceledOnTouchOutside(true);
		this.listener = listener;

		contactInfoView = findViewById(R.id.v_contact_info);
		deleteView = findViewById(R.id.v_delete);
		editView = findViewById(R.id.v_edit);

		// The row is set to GONE even though its label is filled below, and nothing in this class
		// makes it visible again.
		contactInfoView.setVisibility(View.GONE);
		TextView contactInfoTextView = (TextView) findViewById(R.id.tv_contact_info);
		TextView editTextView = (TextView) findViewById(R.id.tv_edit);

		contactInfoTextView.setText(R.string.azstack_group_info);
		// Only the label changes here; the edit row still calls onEdit, so onEdit is what runs
		// when the user taps "copy".
		editTextView.setText(R.string.azstack_copy);
		editView.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.tv_title)).setText(title);
		
		contactInfoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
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

	/**
	 * Receives the two visible row taps, each just before dismiss.
	 */
	public static interface ContactActionListener {
		void onDelete();
		void onEdit();
	}
}
