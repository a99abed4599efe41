package com.evernote.widget.dialog;

import android.view.View;

/**
 * The listener associated with the dialog's OK button, and hence the listener
 * used to close the dialog window.
 */
final class CloseDialogClickListener implements View.OnClickListener {

    final CustomDialogActivity activity;

    /**
     * Constructor
     */
    CloseDialogClickListener(CustomDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is the whole activity, so finishing it closes the dialog.
        activity.finish();
    }
}
