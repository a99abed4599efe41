/*
 * Dialog button handler that dismisses the AlertDialog it was built with, whichever button was
 * pressed, without saving or changing any selection.
 */
package com.evernote.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener
{
  final WidgetSetupActivity activity;
  final AlertDialog dialog;
  
  DismissDialogClickListener(WidgetSetupActivity widgetSetupActivity, AlertDialog alertDialog)
  {
    this.activity = widgetSetupActivity;
    this.dialog   = alertDialog;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int button) 
  {
    dialog.dismiss();
  }
}
