/*
 * Runs dialog requests for a BetterActivity on this handler's thread, sharing the activity's
 * dialogs map keyed by msg.arg1. A message with what 1 dismisses and forgets a showing dialog
 * under that key, then builds one with buildDialog, shows it and stores it. A message with what 2
 * dismisses and forgets the stored dialog only if it is showing. Nothing happens once the activity
 * is destroyed or finishing.
 */
package com.evernote.widget;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class BetterActivityHandler extends Handler 
{
  final BetterActivity activity;
  
  BetterActivityHandler(BetterActivity betterActivity)
  {
    this.activity = betterActivity;
  }

  @Override
  public final void handleMessage(Message msg) 
  {
    Log.d("EVWidget-BetterActivity", "mParentHandler - msg.what::=" + msg.what + " mbIsExited=" + activity.destroyed + " finishing=" + activity.isFinishing());

    // Checked before the switch so no dialog is built, shown or dismissed for an activity that is
    // going away; such messages are only logged.
    if (activity.destroyed || activity.isFinishing()) 
    {
      Log.d("EVWidget-BetterActivity", "mParentHandler - returning");
      return;
    }
    // Any what other than 1 or 2 matches no case and does nothing.
    switch (msg.what) 
    {
      case 1:
        final Dialog existingDialog = activity.dialogs.get(msg.arg1);
        if (existingDialog != null && existingDialog.isShowing()) 
        {
          Log.d("EVWidget-BetterActivity", "mParentHandler - remove dialog: " + existingDialog);
          existingDialog.dismiss();

          activity.dialogs.remove(Integer.valueOf(msg.arg1));
        }

        // buildDialog may return null. Nothing is then stored, and any earlier entry that was not
        // showing stays in the map.
        Dialog dialog = activity.buildDialog(msg.arg1);
        if (dialog == null)
        {
          Log.d("EVWidget-BetterActivity", "mParentHandler - show dialog, dialog is null");
        } 
        else 
        {
          Log.d("EVWidget-BetterActivity", "mParentHandler - showing dialog: " + dialog);
          dialog.show();

          activity.dialogs.put(msg.arg1, dialog);
        }
        break;
      case 2:
        dialog = activity.dialogs.get(msg.arg1);
        if (dialog == null)
        {
          Log.d("EVWidget-BetterActivity", "mParentHandler - remove dialog, dialog is null");
        }
        else if (!dialog.isShowing())
        {
          Log.d("EVWidget-BetterActivity", "mParentHandler - remove dialog, dialog is not showing");
        }
        else 
        {
          Log.d("EVWidget-BetterActivity", "mParentHandler - remove dialog: " + dialog);
          dialog.dismiss();

          activity.dialogs.remove(Integer.valueOf(msg.arg1));
        }
        break;
    }
  }
}
