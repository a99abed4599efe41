/*
 * Runnable that, for each widget id it was given, deletes that widget's saved settings and then
 * clears the list service's per-widget updated flag and transient state.
 */
package com.evernote.widget;

import android.content.Context;

import com.evernote.settings.WidgetSettingsStore;

final class WidgetListCleanupTask implements Runnable {
    final int[] appWidgetIds;
    final Context context;
    final EvernoteWidgetListProvider provider;

    WidgetListCleanupTask(EvernoteWidgetListProvider provider, int[] ids, Context context) {
        this.provider = provider;
        this.appWidgetIds = ids;
        this.context = context;
    }

    @Override
    public final void run() {
        // Ids are handled in array order, and an empty array makes run do nothing.
        for (int i : this.appWidgetIds) {
            WidgetSettingsStore.deleteSettings(this.context, i);
            EvernoteWidgetListService.clearWidgetUpdated(i);
            EvernoteWidgetListService.removeWidgetState(i);
        }
    }
}
