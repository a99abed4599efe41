/*
 * Dialog button handler that dismisses its AlertDialog and then has the setup activity save its
 * settings, the same save LaunchEvernoteClickListener runs.
 */
package com.evernote.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DismissAndRefreshClickListener implements DialogInterface.OnClickListener
{
  final WidgetSetupActivity activity;
  final AlertDialog dialog;
  
  DismissAndRefreshClickListener(WidgetSetupActivity widgetSetupActivity, AlertDialog alertDialog)
  {
    this.activity = widgetSetupActivity;
    this.dialog = alertDialog;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int button) 
  {
    dialog.dismiss();
    activity.saveSettings();
  }
}
