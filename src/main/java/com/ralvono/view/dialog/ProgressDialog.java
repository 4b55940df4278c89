/*
 * Shows the loading layout in the shared dialog theme; it has no controls, so closing it is up to
 * the caller or the framework's cancel handling.
 */
package com.ralvono.view.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ralvono.R;

public final class ProgressDialog extends Dialog {
	public ProgressDialog(Context context) {
		super(context, R.style.AzStack_Theme_Dialog);
		setContentView(R.layout.azstack_load_info_progress);
	}
}
