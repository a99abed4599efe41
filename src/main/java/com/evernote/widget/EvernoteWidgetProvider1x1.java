/*
 * Rebuilds each one-button widget from the app_widget_1x1 layout. onUpdate, the class's own
 * ACTION_UPDATE broadcast and updateAllWidgets all lead to updateWidgets, which loads the widget's
 * stored settings, binds the button and bar and pushes the views. The button's icon and click come
 * from the static helpers and button ids of EvernoteWidgetProvider, and a widget without stored
 * settings is pushed with its bare layout.
 */
package com.evernote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;
import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.widget.dialog.GetEvernoteDialogActivity;
import com.evernote.widget.utils.PendingIntentUtils;

/**
 * Single-button widget that reuses the 4x1 helpers for icon and click. It binds only btn_1, from
 * button1.
 */
public class EvernoteWidgetProvider1x1 extends AppWidgetProvider {

    /**
     * Resolves to "EvernoteWidgetProvider1x1.ACTION_UPDATE", distinct from the 4x1 action, so this
     * onReceive ignores that provider's broadcast.
     */
    public static final String actionUpdate = EvernoteWidgetProvider1x1.class.getSimpleName()
            + ".ACTION_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Base dispatch runs first; then a matching broadcast rebuilds only the widget whose id
        // getWidgetIdFromData reads from the intent.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (actionUpdate.equals(action)) {
            int widgetId = PendingIntentUtils.getWidgetIdFromData(intent);
            Log.d("EVWidget-EvernoteWidgetProvider1x1", "ACTION_UPDATE received for widgetId="
                    + widgetId);
            updateWidgets(context, AppWidgetManager.getInstance(context), new int[] {
                    widgetId
            });
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("EVWidget-EvernoteWidgetProvider1x1", "onDeleted()");

        // Deleted ids are cleaned up on a new thread so the callback returns at once.
        new Thread(new Widget1x1CleanupTask(this, appWidgetIds, context)).start();
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (null == appWidgetManager) {
            Log.e("EVWidget-EvernoteWidgetProvider1x1", "appwidget manager is null");
            return;
        }
        // Get all ids
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                EvernoteWidgetProvider1x1.class));
        // The ids come only from this class's ComponentName; a null array is logged and nothing is
        // updated.
        if (null == appWidgetIds) {
            Log.e("EVWidget-EvernoteWidgetProvider1x1", "no 1x1 widgets to update");
        } else {
            Log.d("EVWidget-EvernoteWidgetProvider1x1",
                    "[1x1] widgets to update = " + appWidgetIds.length);
            updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        Log.i("EVWidget-EvernoteWidgetProvider1x1", "onUpdate() +++++++++++++");
        if (appWidgetIds == null) {
            Log.i("EVWidget-EvernoteWidgetProvider1x1",
                    "onUpdate() return because appWidgetIds is null");
            return;
        }
        for (int i = 0; i < appWidgetIds.length; i++) {
            Log.d("EVWidget-EvernoteWidgetProvider1x1", " [1x1] widget updating  = "
                    + appWidgetIds[i]);
            int appWidgetId = appWidgetIds[i];
            // Each widget gets a fresh RemoteViews, so nothing from an earlier update carries
            // over.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_1x1);
            bindWidget(appWidgetId, context, remoteViews);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    private static void bindWidget(int widgetId, Context context, RemoteViews remoteViews) {
        WidgetSettings ws = WidgetSettingsStore.getWidgetSettings(context, widgetId);
        // ws is null for a widget without stored settings; bindButtons then binds nothing.
        bindButtons(context, remoteViews, ws);
    }

    private static void bindButtons(Context context, RemoteViews remoteViews, WidgetSettings ws) {
        final boolean evernoteInstalled = MarketUtils.isAppInstalled(context, MarketApp.EVERNOTE);
        Intent getEvernoteIntent = new Intent();
        getEvernoteIntent.setClass(context, GetEvernoteDialogActivity.class);
        // All binding sits inside this check, so a null ws leaves the icon, click and bar colors
        // as the layout defines them.
        if (null != ws) {
            Log.d("EVWidget-EvernoteWidgetProvider1x1", "using btn actions from settings");
            // All five codes are copied, but only index 0 is read, because btnIds holds just
            // btn_1. Example: button1 = 3 gives the search icon and, with the app installed, the
            // search intent.
            int[] btnActionValues = new int[] {
                    ws.button1,
                    ws.button2,
                    ws.button3,
                    ws.button4,
                    ws.button5
            };

            int counter = 0;
            int[] btnIds = new int[] {
                    EvernoteWidgetProvider.buttonIds[0]
            };
            for (int btnId : btnIds) {
                EvernoteWidgetProvider.setButtonIcon(context, remoteViews, btnId,
                        btnActionValues[counter]);
                if (evernoteInstalled) {
                    // setButtonAction has no case for code 4, so a settings choice here shows its
                    // icon but gets no click.
                    EvernoteWidgetProvider.setButtonAction(context, remoteViews, btnId,
                            btnActionValues[counter]);
                } else {
                    // Without the app the button opens GetEvernoteDialogActivity; addFlags changes
                    // the shared intent in place.
                    remoteViews
                            .setOnClickPendingIntent(
                                    btnId,
                                    PendingIntent.getActivity(context, 0,
                                            getEvernoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
                }
                counter++;
            }
            setButtonBarColors(remoteViews, ws);
        }
    }

    /**
     * Only toggles the bar background: topStyle 1 shows the black bar, anything else or a null ws
     * the green one; unlike the 4x1 version it leaves the logo and dividers untouched.
     */
    private static void setButtonBarColors(RemoteViews remoteViews, WidgetSettings ws) {
        int btnBarColor = ws != null ? ws.topStyle : -1;
        remoteViews.setViewVisibility(R.id.btn_bar_bg_green, View.GONE);
        remoteViews.setViewVisibility(R.id.btn_bar_bg_black, View.GONE);
        switch (btnBarColor) {
            case 1:
                remoteViews.setViewVisibility(R.id.btn_bar_bg_black, View.VISIBLE);
                break;
            default:
                remoteViews.setViewVisibility(R.id.btn_bar_bg_green, View.VISIBLE);
                break;
        }
    }

}
