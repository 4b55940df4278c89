/*
 * Confirm callback that sends a request for the current user to leave the room given by the
 * activity's roomId.
 */
package com.ralvono.activity;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.util.AppState;
import com.ralvono.view.dialog.MessageDialog;

class ChatRoomInfoActivity$9
  implements MessageDialog.ClickCallback
{
  /**
   * Not set in this class, so it must be assigned before onConfirm runs, because roomId is read
   * through it.
   */
  ChatRoomInfoActivity activity;

  @Override
  public final void onConfirm()
  {
    ChatPacketSender localSessionManager = AppState.sessionManager;
    ChatPacketSender.leaveRoom(AppState.currentUserId, this.activity.roomId);
  }
}
