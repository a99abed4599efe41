/*
 * Snippet widgets are rendered by WidgetProviderService, started by intent with this class's name;
 * the class's own ACTION_UPDATE broadcast adds the widget id so one widget is refreshed. onUpdate
 * starts the service without drawing anything itself. updateAllWidgets first draws every instance
 * with the inherited 4x1 button binding and then starts the service once for all of them.
 */
package com.evernote.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.evernote.widget.utils.PendingIntentUtils;

/**
 * Provider for Evernote widgets with snippets.
 * 
 * This expands the basic 4x1 Evernote widget and hands updates to
 * WidgetProviderService.
 */
public class EvernoteWidgetWSnippetProvider extends EvernoteWidgetProvider {

    /**
     * Resolves to "EvernoteWidgetWSnippetProvider.ACTION_UPDATE". It hides the parent's
     * actionUpdate field; the parent's own onReceive check still reads the parent's string.
     */
    public static final String actionUpdate = EvernoteWidgetWSnippetProvider.class.getSimpleName()
            + ".ACTION_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(EvernoteWidgetWSnippetProvider.class.getSimpleName(), "onReceive() - intent action=" + intent.getAction());

        // super runs the 4x1 onReceive: base dispatch, which calls this class's onUpdate for
        // platform updates, plus that class's check against its own action string.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (actionUpdate.equals(action)) {
            int widgetId = PendingIntentUtils.getWidgetIdFromData(intent);
            Log.d(EvernoteWidgetWSnippetProvider.class.getSimpleName(), "ACTION_UPDATE received for widgetId=" + widgetId);
            // An explicit class makes this a direct start of WidgetProviderService; the extras
            // carry this provider's class name and the single widget id.
            Intent i = new Intent(Intent.ACTION_RUN).setClass(context, WidgetProviderService.class);
            i.putExtra("WidgetProviderClass", EvernoteWidgetWSnippetProvider.class.getName());
            i.putExtra("WIDGET_ID", widgetId);
            context.startService(i);
        }
    }
    
    /**
     * Replaces the parent's direct rendering: the service is started without a WIDGET_ID extra,
     * and the appWidgetIds argument is not forwarded.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(EvernoteWidgetWSnippetProvider.class.getSimpleName(), "onUpdate()+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        Intent i = new Intent(Intent.ACTION_RUN).setClass(context, WidgetProviderService.class);
        i.putExtra("WidgetProviderClass", EvernoteWidgetWSnippetProvider.class.getName());
        context.startService(i);
    }

    /**
     * Hides the parent's static updateAllWidgets and fetches only ids registered to this class.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (null == appWidgetManager) {
            Log.e(EvernoteWidgetWSnippetProvider.class.getSimpleName(),
                    "appwidget manager is null");
            return;
        }
        // Get all ids
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                EvernoteWidgetWSnippetProvider.class));
        if (null == appWidgetIds) {
            Log.e(EvernoteWidgetWSnippetProvider.class.getSimpleName(),
                    "no 4x2 oldstyle widgets to update");
            return;
        }

        Log.d(EvernoteWidgetWSnippetProvider.class.getSimpleName(),
                "[4x2] old style widgets to update = " + appWidgetIds.length);
        updateSnippetWidgets(context, appWidgetManager, appWidgetIds);
    }


    private static void updateSnippetWidgets(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        Log.i(EvernoteWidgetWSnippetProvider.class.getSimpleName(), "onUpdate() +++++++++++++");
        if (appWidgetIds == null) {
            Log.i(EvernoteWidgetWSnippetProvider.class.getSimpleName(),
                    "onUpdate() return because appWidgetIds is null");
            return;
        }
        for (int i = 0; i < appWidgetIds.length; i++) {
            Log.d(EvernoteWidgetWSnippetProvider.class.getSimpleName(), "[4x2] widget updating  = "
                    + appWidgetIds[i]);
            int appWidgetId = appWidgetIds[i];
            // Same app_widget layout and WidgetBasic4x1Setup class as the 4x1 provider, through
            // the inherited bindButtonActions, so the buttons are drawn before the service is
            // started.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget);
            bindButtonActions(appWidgetId, context, remoteViews, WidgetBasic4x1Setup.class);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        // Started once after the loop, with no widget id, for all instances together.
        Intent i = new Intent(Intent.ACTION_RUN).setClass(context, WidgetProviderService.class);
        i.putExtra("WidgetProviderClass",
                EvernoteWidgetWSnippetProvider.class.getName());
        context.startService(i);
    }

}
