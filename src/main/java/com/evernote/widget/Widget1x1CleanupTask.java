/*
 * Runnable that deletes the WidgetSettingsStore entry of each widget id it was built with, in
 * array order, using the stored context.
 */
package com.evernote.widget;

import android.content.Context;

import com.evernote.settings.WidgetSettingsStore;

/**
 * Deletes the stored widget settings for every given id; run never reads the provider field.
 */
final class Widget1x1CleanupTask implements Runnable {

    final EvernoteWidgetProvider1x1 provider;
    final int[] widgetIds;
    final Context context;

    Widget1x1CleanupTask(EvernoteWidgetProvider1x1 p, int[] wIds, Context ctx) {
        provider = p;
        widgetIds = wIds;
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
