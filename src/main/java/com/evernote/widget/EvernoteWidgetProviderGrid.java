/*
 * Hosts the grid widget, whose cells are supplied as a remote collection by
 * WidgetProviderServiceGrid rather than built here. Each update, from onUpdate or
 * updateAllWidgets, creates a service intent carrying the widget id, inflates app_widget_grid,
 * attaches the adapter through RemoteViewsCompat and pushes the views. Deletion hands the removed
 * ids to WidgetGridCleanupTask on a new thread.
 */
package com.evernote.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.evernote.cache.thumbnail.RemoteViewsCompat;

public class EvernoteWidgetProviderGrid extends AppWidgetProvider {

    public static final String actionUpdate = EvernoteWidgetProviderGrid.class.getSimpleName()
            + ".ACTION_UPDATE";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("EVWidget-EvernoteWidgetProviderGrid", "onUpdate()");
        updateWidgets(context, appWidgetManager, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("EVWidget-EvernoteWidgetProviderGrid", "onDeleted()");

        new Thread(new WidgetGridCleanupTask(this, appWidgetIds, context)).start();
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (null == appWidgetManager) {
            Log.e("EVWidget-EvernoteWidgetProviderGrid", "appwidget manager is null");
            return;
        }
        // Get all ids
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                EvernoteWidgetProviderGrid.class));
        // Only widgets registered to this class are fetched; a null array means nothing is
        // updated.
        if (null == appWidgetIds) {
            Log.e("EVWidget-EvernoteWidgetProviderGrid", "no grid widgets to update");
        } else {
            Log.d("EVWidget-EvernoteWidgetProviderGrid",
                    "[grid] widgets to update = " + appWidgetIds.length);
            updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // appWidgetIds must be non-null; updateAllWidgets checks it, and onUpdate passes the
        // platform's array.
        for (int i = 0; i < appWidgetIds.length; i++) {
            Log.d("EVWidget-EvernoteWidgetProviderGrid", " [grid] widget updating  = "
                    + appWidgetIds[i]);
            // Set up the intent that starts the WidgetProviderServiceGrid, which will
            // provide the views for this collection.
            Intent serviceIntent = new Intent(context, WidgetProviderServiceGrid.class);
            // Add the app widget ID to the intent extras.
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent.filterEquals ignores extras, so the intent's own URI form, which includes the
            // widget id, is copied into its data; without it the intents for different widgets
            // compare equal and the host can reuse one adapter for all of them.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Instantiate the RemoteViews object for the app widget layout.
            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_grid);
            RemoteViewsCompat.setRemoteAdapterCompat(rv, serviceIntent,
                    appWidgetIds[i]);
            // update widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

}
