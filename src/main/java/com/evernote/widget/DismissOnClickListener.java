/*
 * Dialog button callback that dismisses the AlertDialog it was built with when any of that
 * dialog's buttons is clicked; the button identifier passed in is not consulted.
 */
package com.evernote.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
    final BetterActivity activity;
    final AlertDialog dialog;
    final boolean finishActivity;

    DismissOnClickListener(BetterActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
        this.finishActivity = false;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int identifier) {
        // Dismissal comes first and happens for every button, before the finishActivity check.
        this.dialog.dismiss();
        if (this.finishActivity) {
            this.activity.finish();
        }
    }
}
