package com.ralvono.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class InputTextWatcher implements TextWatcher {
  final ChatBroadcastActivity activity;

  InputTextWatcher(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Empty input shows the attachment options instead of the send button.
    if (activity.inputEditText.getText().toString().length() == 0) {
      activity.sendButton.setVisibility(View.GONE);
      activity.attachMoreView.setVisibility(View.VISIBLE);
    } else {
      // Views are switched only while send is hidden, so further typing doesn't redo it.
      if (activity.sendButton.getVisibility() != View.VISIBLE) {
        activity.sendButton.setVisibility(View.VISIBLE);
        activity.attachMoreView.setVisibility(View.GONE);
      }
    }
  }
}
