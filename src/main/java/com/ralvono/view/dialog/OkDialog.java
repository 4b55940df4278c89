/*
 * Single-button notice on a translucent, title-less framework theme. Its text is set at
 * construction or later, and an OK button runs an optional callback and then dismisses.
 */
package com.ralvono.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvono.R;

public final class OkDialog extends Dialog {
	private View okButton;
	private TextView contentView;

	public OkDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.azstack_dialog_ok);
		contentView = (TextView) findViewById(R.id.tv_content);
		okButton = findViewById(R.id.btn_ok);
	}

	public OkDialog(Context context, String content) {
		this(context);
		setContent(content);
	}

	public final void setContent(String paramString) {
		contentView.setText(paramString);
	}

	/**
	 * Reuses MessageDialog's callback type. Until this is called, the OK button has no listener,
	 * so tapping it does nothing.
	 */
	public final void setOnOkListener(final MessageDialog.ClickCallback callback) {
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				if (callback != null) {
					callback.onClick();
				}
				dismiss();
			}
		});
	}
}
