/*
 * Dialog cancel callback that logs the cancel and then finishes the BetterActivity it was given,
 * so cancelling the dialog also closes that screen.
 */
package com.evernote.widget;

import android.content.DialogInterface;
import android.util.Log;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
    final BetterActivity activity;

    ExitOnCancelListener(BetterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Log.d("EVWidget-BetterActivity", "Dialog cancelled, so exit");
        this.activity.finish();
    }
}
