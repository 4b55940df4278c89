/*
 * Confirmation dialog with a text body and two buttons. Each button runs its optional callback,
 * then closes the dialog. Taps on the outer form view dismiss only while cancelable is true.
 * setCancelable keeps that field and the framework's flag in step.
 */
package com.ralvono.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvono.R;

public final class MessageDialog extends Dialog {
	private boolean cancelable = true;
	private TextView contentView;
	private TextView negativeButton;
	private TextView positiveButton;

	public MessageDialog(Context context) {
		super(context, R.style.AzStack_Theme_Dialog);
		setContentView(R.layout.azstack_dialog);
		findViewById(R.id.v_form).setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				if(cancelable) {
					dismiss();
				}
			}
		});
		// Setting even a null click listener makes the view clickable, so taps on the inner panel
		// are consumed and never reach the outer form's dismiss handler.
		findViewById(R.id.v_dialog).setOnClickListener(null);
		contentView = (TextView) findViewById(R.id.tv_content);
		negativeButton = (TextView) findViewById(R.id.btn_negative);
		positiveButton = (TextView) findViewById(R.id.btn_positive);
	}

	public final void setContent(String paramString) {
		contentView.setText(paramString);
	}

	/**
	 * Dismiss always follows the callback, whatever cancelable is.
	 */
	public final void setNegativeButton(String paramString, final ClickCallback callback) {
		negativeButton.setText(paramString);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				if (callback != null) {
					callback.onClick();
				}
				dismiss();
			}
		});
	}

	public final void setPositiveButton(String paramString, final ClickCallback callback) {
		positiveButton.setText(paramString);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				if (callback != null) {
					callback.onClick();
				}
				dismiss();
			}
		});
	}
	
	/**
	 * Overrides Dialog.setCancelable so back-key cancelling and outside-tap dismissal switch
	 * together. After setCancelable(false), only the two buttons can close the dialog.
	 */
	public final void setCancelable(boolean paramBoolean) {
		super.setCancelable(paramBoolean);
		cancelable = paramBoolean;
	}

	public static interface ClickCallback {
		void onClick();
	}
}
