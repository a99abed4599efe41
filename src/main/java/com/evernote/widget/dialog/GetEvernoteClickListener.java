/*
 * Passes MarketApp.EVERNOTE to MarketUtils.installApp when the dialog's button is pressed, then
 * closes the dialog; on failure it logs and calls showErrorDialog, which rebuilds the same
 * activity's views as the error dialog instead of closing.
 */
package com.evernote.widget.dialog;

import android.content.ActivityNotFoundException;
import android.util.Log;
import android.view.View;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;

/**
 * The listener that is bound to the "Get Evernote" button of the GetEvernoteDialog.
 */
final class GetEvernoteClickListener implements View.OnClickListener {

    final GetEvernoteDialogActivity activity;

    /**
     * Constructor
     */
    GetEvernoteClickListener(GetEvernoteDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            MarketUtils.installApp(activity, MarketApp.EVERNOTE);
            // Reached only if installApp returned without throwing.
            activity.finish();
        } catch (ActivityNotFoundException e) {
            Log.e("EVWidget-GetEvernoteDialogActivity", "Couldn't start market", e);
            activity.showErrorDialog();
        } catch (Exception e) {
            Log.e("EVWidget-GetEvernoteDialogActivity", "Couldn't get app", e);
            activity.showErrorDialog();
        }
    }
}
