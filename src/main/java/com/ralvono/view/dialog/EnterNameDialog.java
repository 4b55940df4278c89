/*
 * Name-entry dialog whose trimmed text decides whether the positive button is enabled. Callers set
 * the title, hint and both buttons after construction. A text watcher re-checks the text on every
 * edit. The touch override hides the keyboard on taps outside the field. The positive button
 * checks connectivity before it runs its callback. The keepOpen field starts false and decides
 * whether each button closes the dialog after handling.
 */
package com.ralvono.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.util.AzStackUtils;

public final class EnterNameDialog extends Dialog {
	/**
	 * Text that counts as unchanged: trimmed input equal to this keeps the positive button
	 * disabled. It is public so callers can set it.
	 */
	public String defaultName = "";
	private boolean keepOpen = false;

	private TextView titleView;
	private TextView negativeButton;
	private TextView positiveButton;
	private TextView helpView;
	public EditText nameInput;

	public EnterNameDialog(Context paramContext) {
		super(paramContext, R.style.AzStack_Theme_Dialog);
		setContentView(R.layout.azstack_dialog_enter_group_name);
		negativeButton = (TextView) findViewById(R.id.btn_negative);
		positiveButton = (TextView) findViewById(R.id.btn_positive);
		nameInput = (EditText) findViewById(R.id.et_name);
		titleView = (TextView) findViewById(R.id.tv_title);
		helpView = (TextView) findViewById(R.id.tv_help);

		// The field starts empty, which fails the length rule, and the watcher only runs on text
		// changes, so the disabled gray state must be set up front.
		positiveButton.setEnabled(false);
		positiveButton.setTextColor(getContext().getResources().getColor(R.color.azstack_gray_dark));
		nameInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable param2Editable) {
				String str = nameInput.getText().toString().trim();

				// Example: "  a " trims to "a" (length 1) and stays disabled; "ab" enables the
				// button unless defaultName is "ab".
				if ((str.length() < 2) || (str.equals(defaultName))) {
					positiveButton.setEnabled(false);
					positiveButton.setTextColor(getContext().getResources().getColor(R.color.azstack_gray_dark));
					return;
				}

				positiveButton.setEnabled(true);
				positiveButton.setTextColor(getContext().getResources().getColor(R.color.azstack_text_button_dialog));
			}

			public void beforeTextChanged(CharSequence param2CharSequence, int param2Int1, int param2Int2,
					int param2Int3) {
			}

			public void onTextChanged(CharSequence param2CharSequence, int param2Int1, int param2Int2, int param2Int3) {
			}
		});
	}

	public final boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
		// The dialog handles the event first, so buttons still get their taps, and its result is
		// returned unchanged on every path.
		boolean isTouched = super.dispatchTouchEvent(paramMotionEvent);

		if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			int[] arrayOfInt = new int[2];
			// Fills the array with the field's top-left corner in window coordinates. The strict
			// comparisons below treat a touch exactly on an edge as outside.
			nameInput.getLocationInWindow(arrayOfInt);

			if ((paramMotionEvent.getX() > arrayOfInt[0]) && (paramMotionEvent.getX() < arrayOfInt[0] + nameInput.getWidth())
					&& (paramMotionEvent.getY() > arrayOfInt[1])
					&& (paramMotionEvent.getY() < arrayOfInt[1] + nameInput.getHeight())) {
				return isTouched;
			}

			// Only ACTION_DOWN outside the field's rectangle hides the soft keyboard; moves and
			// ups fall through untouched.
			AzStackUtils.hideKeyboard(this);
			return isTouched;
		}

		return isTouched;
	}

	/**
	 * Overrides Dialog.setTitle(int), so the resolved string goes into the layout's title view
	 * rather than the window title.
	 */
	public final void setTitle(int id) {
		titleView.setText(getContext().getString(id));
	}

	public final void setHint(int id) {
		nameInput.setHint(getContext().getString(id));
	}

	/**
	 * Trimmed the same way the watcher checks it, so leading and trailing spaces never reach
	 * callers.
	 */
	public final String getName() {
		return this.nameInput.getText().toString().trim();
	}

	public final void setNegativeButton(String text) {
		negativeButton.setText(text);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				if (!keepOpen) {
					dismiss();
				}
			}
		});
	}

	/**
	 * When AzStackUtils.isOnlineNotRoaming is false, a toast appears, the callback is skipped and
	 * the dialog stays open. The callback may be null.
	 */
	public final void setPositiveButton(String text, final ConfirmCallback callback) {
		positiveButton.setText(text);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymous2View) {
				if (!AzStackUtils.isOnlineNotRoaming(getContext())) {
					AzStackUtils.showCenteredToast(getContext(), getContext().getString(R.string.azstack_no_connection));
				} else {
					if (callback != null) {
						callback.onClick();
					}

					if (!keepOpen) {
						dismiss();
					}
				}
			}
		});
	}
	
	public static interface ConfirmCallback {
		void onClick();
	}
}
