package com.evernote.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Dismisses the dialog and returns spinnerToRevert to firstExtraButtonIndex. The value -1 leaves
 * the current selection unchanged.
 */
final class RestoreSelectionClickListener implements DialogInterface.OnClickListener
{
  final WidgetSetupActivity activity;
  final AlertDialog dialog;
  
  RestoreSelectionClickListener(WidgetSetupActivity widgetSetupActivity,  AlertDialog alertDialog)
  {
    this.activity = widgetSetupActivity;
    this.dialog   = alertDialog;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int button) 
  {
    dialog.dismiss();

    if (activity.firstExtraButtonIndex != -1)
      activity.spinnerToRevert.setSelection(activity.firstExtraButtonIndex);
  }
}
