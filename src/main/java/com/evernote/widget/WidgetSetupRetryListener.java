package com.evernote.widget;

import android.view.View;

/**
 * Another click listener of the setup screen.
 */
final class WidgetSetupRetryListener implements View.OnClickListener {

    final WidgetSetupActivity activity;

    /**
     * Constructor
     */
    WidgetSetupRetryListener(WidgetSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Retrying does exactly what the setup click does: it saves the settings.
        activity.saveSettings();
    }
}
