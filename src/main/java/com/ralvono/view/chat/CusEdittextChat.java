/*
 * An EditText that reports the Back key to one registered listener, along with its current text,
 * before the soft keyboard handles the key.
 */
package com.ralvono.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CusEdittextChat extends EditText {
	/**
	 * Null until set; each new listener replaces the previous one.
	 */
	OnEditTextImeBackListener imeBackListener;

	public CusEdittextChat(Context context) {
		super(context);
	}

	public CusEdittextChat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CusEdittextChat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// Only the release of Back notifies, so one press gives one call, and nothing happens if
		// no listener is set.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (null != imeBackListener) {
				imeBackListener.onImeBack(this, getText().toString());
			}
		}

		// Every key, Back included, then goes on through dispatchKeyEvent, and its result is
		// returned.
		return super.dispatchKeyEvent(event);
	}

	public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
		imeBackListener = listener;
	}

	public static interface OnEditTextImeBackListener {
		public abstract void onImeBack(CusEdittextChat ctrl, String text);
	}
}
