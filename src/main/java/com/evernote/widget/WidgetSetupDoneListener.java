/*
 * Sends every click of the setup screen's Done view to WidgetSetupActivity.saveSettings. The
 * clicked view itself is never read.
 */
package com.evernote.widget;

import android.view.View;

/**
 * Another click listener of the setup screen.
 */
final class WidgetSetupDoneListener implements View.OnClickListener {

    final WidgetSetupActivity activity;

    /**
     * Constructor
     */
    WidgetSetupDoneListener(WidgetSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A Done click does exactly what the setup click does: it saves the settings.
        activity.saveSettings();
    }
}
