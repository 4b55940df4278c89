package com.ralvono.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * TextWatcher operating on the message input field.
 * - onTextChanged: sends typing notification (after throttle check)
 * - afterTextChanged: shows/hides send button and attach icon
 */
class InputTextWatcher implements TextWatcher {
    final ChatActivity activity;

    InputTextWatcher(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts a new thread on every change, including deletions and programmatic edits. The
     * throttling happens in TypingNotifierRunnable.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Send typing notification in background thread
        new Thread(new TypingNotifierRunnable(this)).start();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No-op
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Reads the field rather than the editable argument. Input that is only whitespace counts
        // as empty.
        String text = activity.inputEdit.getText().toString().trim();
        if (text.length() == 0) {
            activity.sendButton.setVisibility(View.GONE);
            activity.attachMoreView.setVisibility(View.VISIBLE);
        } else if (activity.sendButton.getVisibility() != View.VISIBLE) {
            activity.sendButton.setVisibility(View.VISIBLE);
            activity.attachMoreView.setVisibility(View.GONE);
        }
    }
}
