/*
 * Dialog button handler that asks MarketUtils to install the app named by MarketApp.EVERNOTE,
 * dismisses the dialog, then saves the activity's settings.
 */
package com.evernote.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;

final class LaunchEvernoteClickListener implements DialogInterface.OnClickListener
{
  final WidgetSetupActivity activity;
  final AlertDialog dialog;
  
  LaunchEvernoteClickListener(WidgetSetupActivity widgetSetupActivity,  AlertDialog alertDialog)
  {
    this.activity = widgetSetupActivity;
    this.dialog   = alertDialog;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int button) 
  {
    // installApp returns nothing that is checked, so the dismissal and save follow whenever it
    // returns normally.
    MarketUtils.installApp(activity, MarketApp.EVERNOTE);
    dialog.dismiss();

    activity.saveSettings();
  }
}
