package com.evernote.widget;

import android.view.View;

/**
 * The listener used to implement the widget setup screen.
 */
final class WidgetSetupClickListener implements View.OnClickListener {

    final WidgetSetupActivity activity;

    /**
     * Constructor
     */
    WidgetSetupClickListener(WidgetSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Any click saves the setup settings. The clicked view is not looked at.
        activity.saveSettings();
    }
}
