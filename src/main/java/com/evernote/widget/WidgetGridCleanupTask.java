/*
 * Runnable that deletes the WidgetSettingsStore entry of each widget id it was built with, in
 * array order, using the stored context.
 */
package com.evernote.widget;

import android.content.Context;

import com.evernote.settings.WidgetSettingsStore;

/**
 * Deletes the stored widget settings for every given id; run never reads the gridProvider field.
 */
final class WidgetGridCleanupTask implements Runnable {

    final EvernoteWidgetProviderGrid gridProvider;
    final int[] widgetIds;
    final Context context;

    WidgetGridCleanupTask(EvernoteWidgetProviderGrid p, int[] ids, Context ctx) {
        gridProvider = p;
        widgetIds = ids;
        context = ctx;
    }

    @Override
    public final void run() {
        // An empty array deletes nothing, and a repeated id is simply deleted again.
        for (int id : widgetIds) {
            WidgetSettingsStore.deleteSettings(context, id);
        }
    }
}
