/*
 * Confirmation callback whose onConfirm takes no action.
 */
package com.ralvono.activity;

import com.ralvono.view.dialog.MessageDialog;

class ChatRoomInfoActivity$8
  implements MessageDialog.ClickCallback
{
  @Override
  public final void onConfirm()
  {
  }
}
