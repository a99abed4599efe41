package com.evernote.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Used to listen for the cancellation of a dialog on the setup screen.
 */
final class WidgetSetupCancelListener implements DialogInterface.OnCancelListener {

    final WidgetSetupActivity activity;
    final AlertDialog dialog;

    WidgetSetupCancelListener(WidgetSetupActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Cancelling does not abandon setup. The dialog is dismissed and the settings are still
        // saved.
        dialog.dismiss();
        activity.saveSettings();
    }
}
