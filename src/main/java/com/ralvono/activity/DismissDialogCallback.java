/*
 * Dismisses the OkDialog held in its dialog field when clicked; that field must be set before the
 * click.
 */
package com.ralvono.activity;

import com.ralvono.view.dialog.MessageDialog;
import com.ralvono.view.dialog.OkDialog;

class DismissDialogCallback implements MessageDialog.ClickCallback {
  OkDialog dialog;

  @Override
  public final void onClick() {
    dialog.dismiss();
  }
}
