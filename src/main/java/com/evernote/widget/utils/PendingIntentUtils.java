/*
 * Builds the intents and pending intents that widgets use to refresh themselves or open their
 * setup screen, and tags each one with the widget id. Widget type numbers 0 to 3 map to a provider
 * class for updates and to a setup activity for settings. When a WidgetSettings is passed, its
 * type picks the target; otherwise the given provider class is used. The receiver later calls
 * getWidgetIdFromData to read the id back from the intent's data URI.
 */
package com.evernote.widget.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evernote.settings.WidgetSettings;
import com.evernote.widget.EvernoteWidgetListProvider;
import com.evernote.widget.EvernoteWidgetProvider;
import com.evernote.widget.EvernoteWidgetProvider1x1;
import com.evernote.widget.EvernoteWidgetProviderGrid;
import com.evernote.widget.EvernoteWidgetWSnippetProvider;
import com.evernote.widget.WidgetBasic4x1Setup;
import com.evernote.widget.WidgetBasicSetupGrid;
import com.evernote.widget.WidgetList4x2Setup;
import com.evernote.widget.WidgetSnippet4x2Setup;

public class PendingIntentUtils {

    // this is used for building the widget id data for the intents, so we can tell
    // which widget the actions are coming from
    public static final String WIDGET_ID_DATA_SCHEME = "widgetId";
    private static final String TAG = "EVWidget-" + PendingIntentUtils.class.getSimpleName();

    public static void addWidgetIdData(Intent intent, int widgetId) {
        // For id 42 this gives the URI "widgetId/42", whose last path segment is "42". Because
        // intent data takes part in intent matching, pending intents for different widgets stay
        // separate even though all of them use request code 0.
        intent.setData(Uri.parse(WIDGET_ID_DATA_SCHEME + "/" + widgetId));
    }

    public static int getWidgetIdFromData(Intent intent) {
        // Stays -1 when the intent has no data or when the last segment is not an integer, because
        // the parse exception is caught and logged.
        int widgetId = -1;
        Uri data = intent.getData();
        if (data != null) {
            Log.d(TAG, "data=" + data);
            String lastSegment = data.getLastPathSegment();
            Log.d(TAG, "lastSegment=" + lastSegment);

            try {
                widgetId = Integer.parseInt(lastSegment);
            } catch (Exception ex) {
                Log.e(TAG, "error getting widgetId", ex);
            }
        }

        return widgetId;
    }

    /**
     * Types 0 to 3 select a provider, and any other type yields null. The 1x1 provider is
     * reachable only through the class-based overload.
     */
    public static Intent getWidgetUpdateAction(Context context, int widgetType, int widgetSize) {
        Intent action = null;
        if (widgetType == 0) {
            action = getWidgetUpdateAction(context, EvernoteWidgetProvider.class);
        } else if (widgetType == 1) {
            action = getWidgetUpdateAction(context, EvernoteWidgetWSnippetProvider.class);
        } else if (widgetType == 2) {
            action = getWidgetUpdateAction(context, EvernoteWidgetProviderGrid.class);
        } else if (widgetType == 3) {
            action = getWidgetUpdateAction(context, EvernoteWidgetListProvider.class);
        }
        return action;
    }

    /**
     * Matches on the exact class, so a subclass or any unlisted class gets a null action and a
     * null intent. The list provider takes its action from ACTION_UPDATE, and the others from
     * actionUpdate.
     */
    public static Intent getWidgetUpdateAction(Context context, Class appWidgetClass) {

        String action = null;
        if (appWidgetClass == EvernoteWidgetProvider.class) {
            action = EvernoteWidgetProvider.actionUpdate;
        } else if (appWidgetClass == EvernoteWidgetWSnippetProvider.class) {
            action = EvernoteWidgetWSnippetProvider.actionUpdate;
        } else if (appWidgetClass == EvernoteWidgetProvider1x1.class) {
            action = EvernoteWidgetProvider1x1.actionUpdate;
        } else if (appWidgetClass == EvernoteWidgetProviderGrid.class) {
            action = EvernoteWidgetProviderGrid.actionUpdate;
        } else if (appWidgetClass == EvernoteWidgetListProvider.class) {
            action = EvernoteWidgetListProvider.ACTION_UPDATE;
        }

        Intent intent = null;
        if (action != null) {
            intent = new Intent(action);
            // An explicit component makes the broadcast reach only this provider.
            intent.setClass(context, appWidgetClass);
        }
        return intent;
    }

    /**
     * Types 0, 1, 2 and 3 have a setup screen. Other types return null.
     */
    public static Class getWidgetSettingsClass(int widgetType, int widgetSizeIn) {
        // Only the type decides the result; the size argument is not consulted.
        Class settingsClass = null;
        if (widgetType == 0) {
            settingsClass = WidgetBasic4x1Setup.class;
        } else if (widgetType == 1) {
            settingsClass = WidgetSnippet4x2Setup.class;
        } else if (widgetType == 2) {
            settingsClass = WidgetBasicSetupGrid.class;
        } else if (widgetType == 3) {
            settingsClass = WidgetList4x2Setup.class;
        }
        return settingsClass;
    }

    public static PendingIntent getWidgetSettingsPendingIntent(Context context, Class appWidgetClass, int appWidgetId, WidgetSettings ws) {
        // The id data is added before the target is chosen, so the setup activity or provider can
        // recover which widget launched it.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        PendingIntentUtils.addWidgetIdData(intent, appWidgetId);
        if (ws != null) {
            Class settingsClass = getWidgetSettingsClass(ws.widgetType, ws.widgetSize);
            intent.setClass(context, settingsClass);
        } else {
            intent.setClass(context, appWidgetClass);
        }
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from outside an activity
        // context, as it is from a widget host.
        return PendingIntent.getActivity(context, 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
    }

    public static PendingIntent getWidgetUpdateIntent(Context context, Class appWidgetClass, int appWidgetId, WidgetSettings ws) {
        PendingIntent pendingIntent = null;
        Intent intent = null;
        if (ws != null) {
            intent = getWidgetUpdateAction(context, ws.widgetType, ws.widgetSize);
        } else {
            intent = getWidgetUpdateAction(context, appWidgetClass);
        }

        // A null intent means no update action matched, and the method then returns a null
        // PendingIntent.
        if (intent != null) {
            PendingIntentUtils.addWidgetIdData(intent, appWidgetId);

            Log.d(TAG, "getWidgetUpdateIntent() action=" + intent.getAction() + " data=" + intent.getDataString());
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }


        return pendingIntent;
    }
}
