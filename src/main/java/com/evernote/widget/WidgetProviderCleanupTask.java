/*
 * Runnable that deletes the saved widget settings for each id in the array it was given; unlike
 * the list cleanup, it clears no list service state.
 */
package com.evernote.widget;

import android.content.Context;

import com.evernote.settings.WidgetSettingsStore;

final class WidgetProviderCleanupTask implements Runnable {
    final int[] appWidgetIds;
    final Context context;
    final EvernoteWidgetProvider provider;

    WidgetProviderCleanupTask(EvernoteWidgetProvider provider, int[] ids, Context context) {
        this.provider = provider;
        this.appWidgetIds = ids;
        this.context = context;
    }

    @Override
    public final void run() {
        // An empty array makes run do nothing.
        for (int i : this.appWidgetIds) {
            WidgetSettingsStore.deleteSettings(this.context, i);
        }
    }
}
