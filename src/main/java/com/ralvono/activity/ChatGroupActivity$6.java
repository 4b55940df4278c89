/*
 * Text watcher for the message input. Each change starts a new thread that runs
 * ChatGroupActivity$6$1 for the typing notice. After each edit it shows either the send button or
 * the attach view, depending on whether the input is empty.
 */
package com.ralvono.activity;

import android.text.Editable;
import android.text.TextWatcher;

class ChatGroupActivity$6
  implements TextWatcher
{
  final ChatGroupActivity activity;

  ChatGroupActivity$6(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int before, int count)
  {
    new Thread(new ChatGroupActivity$6$1(this)).start();
  }

  @Override
  public void beforeTextChanged(CharSequence text, int start, int count, int after)
  {
  }

  @Override
  public void afterTextChanged(Editable editable)
  {
    if (this.activity.inputEditText.getText().toString().length() == 0)
    {
      this.activity.sendButton.setVisibility(8);
      this.activity.attachMoreView.setVisibility(0);
      return;
    }
    // Visibility is switched only when the send button is not already shown (0 is View.VISIBLE),
    // which avoids repeating the same calls on every typed character.
    if (this.activity.sendButton.getVisibility() != 0)
    {
      this.activity.sendButton.setVisibility(0);
      this.activity.attachMoreView.setVisibility(8);
    }
  }
}
