/*
 * Keeps the home-screen note list widgets in step with the app's state by turning incoming intents
 * into RemoteViews updates. onHandleIntent reads the CAUSE_OF_UPDATE extra and picks a path. Some
 * causes only ask the list adapter to reload rows for widgets of one list type, while others
 * rebuild or patch the widget frame through updateWidgetViews. updateWidgetViews pushes the full
 * layout the first time a widget id is seen, recorded in updatedWidgetIds, and sends partial
 * updates after that. hasErrorConditions decides whether the list or one of the state layouts
 * (install, upgrade, reinstall, pin lock, sign-in, load failure, no notes) is visible. It records
 * that choice in the widget's WidgetTransientInfo, and later hide and show requests reuse it.
 */
package com.evernote.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;
import com.evernote.cache.thumbnail.RemoteViewsCompat;
import com.evernote.common.util.AutoUpdater;
import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.uri.ProviderConstants;
import com.evernote.uri.SavedSearchUris;
import com.evernote.widget.dialog.GetEvernoteDialogActivity;
import com.evernote.widget.utils.PendingIntentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The Evernote Widget UI list service.  It handles multiple user actions
 */
public class EvernoteWidgetListService extends IntentService {
    private static final String TAG = "EVWidget-EvernoteWidgetListService";

    // note list types stored in the widget settings
    private static final int LIST_TYPE_LAST_VIEWED = 0;
    private static final int LIST_TYPE_LAST_UPDATED = 1;
    /**
     * Refresh causes below pick widgets by these values; for example, EXTRA_REFRESH_REMINDER_LIST
     * selects stored settings whose noteListType is 2.
     */
    private static final int LIST_TYPE_REMINDER = 2;
    private static final int LIST_TYPE_NOTEBOOK = 3;
    private static final int LIST_TYPE_TAG = 4;
    private static final int LIST_TYPE_SEARCH = 5;

    /**
     * Compared against the installed app's versionCode in hasErrorConditions; any installed
     * version below it makes the widget show the upgrade layout instead of the list.
     */
    private static final int MIN_EVERNOTE_VERSION_CODE = 15210;

    /**
     * Built by appending the path segment WidgetUpdate to the provider's base content URI;
     * appendEncodedPath adds the segment as given, without encoding it again.
     */
    public static final Uri WIDGET_UPDATE_URI = ProviderConstants.contentUri.buildUpon().appendEncodedPath("WidgetUpdate").build();
    /**
     * Provider classes whose widgets are refreshed when an intent names no provider class; it
     * holds one entry, so the fallback loops update the list widget provider alone.
     */
    public static final String[] providerClassNames = {EvernoteWidgetListProvider.class.getName()};

    /**
     * Raw map used as a set of widget ids that have already had a full layout pushed; values are
     * stored as null and only the keys are read. The static synchronized helpers below guard it
     * with the class lock.
     */
    private static HashMap updatedWidgetIds = new HashMap();

    /**
     * Per-widget WidgetTransientInfo keyed by widget id and created on demand by getWidgetState.
     * The map is locked during lookups, while each returned object serves as its own lock when its
     * viewId or flags are read or written.
     */
    private static HashMap widgetStates = new HashMap();

    /**
     * The name given to IntentService labels its worker thread; intents are handled one at a time
     * on that thread, and the service stops itself once its queue is empty.
     */
    public EvernoteWidgetListService() {
        super("EvernoteWidgetListService");
    }


    /**
     * Dispatches on the CAUSE_OF_UPDATE extra. A cause with its own branch returns from inside
     * that branch. Any other cause, or an intent without the extra, falls through to the generic
     * dispatch at the end. That dispatch prefers a WIDGET_ID extra, then widget ids collected for
     * a changed notebook or tag, then a named provider class, then every class in
     * providerClassNames.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // An exception from the settings store, the content resolver or AppWidgetManager is logged
        // at the end and the intent is dropped; no retry is scheduled here.
        try {
            Bundle extras = intent.getExtras();
            AppWidgetManager wm = AppWidgetManager.getInstance(this);
            // These defaults steer the final dispatch: widgetId stays -1 unless a WIDGET_ID extra
            // is present, widgets stays null unless the notebook or tag branch finds matches, and
            // settingsMap is filled only by that branch.
            String providerClzName = null;
            int widgetId = -1;
            int widgets[] = null;
            Map settingsMap = null;

            if (extras != null) {
                if (extras.containsKey("WidgetProviderClass")) {
                    providerClzName = extras.getString("WidgetProviderClass");
                }

                // Without this extra no cause branch runs, and the generic update at the end
                // handles the intent.
                if (extras.containsKey("CAUSE_OF_UPDATE")) {
                    String msg = extras.getString("CAUSE_OF_UPDATE");
                    Log.d(TAG, "EvernoteWidgetListService: cause of update = " + msg);
                    // Collects the matching widget ids for whichever branch runs; it is created
                    // per intent, so ids never carry over from one intent to the next.
                    ArrayList<Integer> widgetIds = new ArrayList<Integer>();

                    if ("EXTRA_SHOW_LIST".equals(msg)) {
                        // show list
                        int id = extras.getInt("WIDGET_ID", -1);

                        // -1 is the default returned when WIDGET_ID is absent, so it marks a
                        // missing id. A widget without stored settings is skipped as well, because
                        // updateWidgetViews needs its list type, key and style.
                        if (id == -1) {
                            Log.e(TAG, "show list:widget id not found in intent");
                            return;
                        }

                        WidgetSettings widgetSettings = WidgetSettingsStore.getWidgetSettings(getApplicationContext(), id);

                        if (widgetSettings == null) {
                            Log.e(TAG, "show list:widget id settings not found :" + id);
                            return;
                        }
                        Log.d(TAG, "showing list in widget");

                        // Flags are notify=false, buttons=false, show=true, hide=false. For a
                        // widget that is already laid out, this makes the layout recorded in its
                        // state visible again, for example list_view or pinlock_layout, without
                        // reloading data. A widget that is not laid out yet gets a full build
                        // instead.
                        updateWidgetViews(getApplicationContext(), wm, widgetSettings, id, false, false, true, false);
                        return;
                    } else if ("EXTRA_HIDE_LIST".equals(msg)) {
                        // hide list
                        int id = extras.getInt("WIDGET_ID", -1);

                        if (id == -1) {
                            Log.e(TAG, "hide list:widget id not found in intent");
                            return;
                        }

                        WidgetSettings widgetSettings = WidgetSettingsStore.getWidgetSettings(getApplicationContext(), id);

                        if (widgetSettings == null) {
                            Log.e(TAG, "hide list:widget id settings not found :" + id);
                            return;
                        }
                        Log.d(TAG, "hiding list in widget");
                        // hide=true makes updateWidgetViews set the recorded layout to GONE. The
                        // stored viewId is kept, so a later EXTRA_SHOW_LIST makes the same layout
                        // visible again.
                        updateWidgetViews(getApplicationContext(), wm, widgetSettings, id, false, false, false, true);
                        return;

                    } else if ("ACTION_WIDGET_LIST_ERROR".equals(msg)) {
                        // intent.getIntExtra reads the same extras bundle that the show and hide
                        // branches above read through extras.getInt.
                        int appWidgetId = intent.getIntExtra("WIDGET_ID", -1);

                        if (appWidgetId == -1) {
                            Log.d(TAG, "ACTION_WIDGET_LIST_ERROR widget id is -1, invalid no-op");
                            return;
                        }

                        WidgetSettings widgetSettings = WidgetSettingsStore.getWidgetSettings(getApplicationContext(), appWidgetId);

                        if (widgetSettings == null) {
                            Log.e(TAG, "ACTION_WIDGET_LIST_ERROR:widget id settings not found :" + appWidgetId);
                            return;
                        }
                        Log.d(TAG, "ACTION_WIDGET_LIST_ERRORcalling update for widget id =" + appWidgetId);
                        // With show and hide both false, a widget that is already laid out reruns
                        // hasErrorConditions. The isError or isEmpty flag stored in its state
                        // then selects the failure or no-notes layout.
                        updateWidgetViews(getApplicationContext(), wm, widgetSettings, appWidgetId, false, true, false, false);
                        return;
                    } else if ("ACTION_WIDGET_NO_NOTES".equals(msg)) {
                        int appWidgetId = intent.getIntExtra("WIDGET_ID", -1);

                        if (appWidgetId == -1) {
                            Log.d(TAG, "ACTION_WIDGET_NO_NOTES widget id is -1, invalid no-op");
                            return;
                        }

                        WidgetSettings widgetSettings = WidgetSettingsStore.getWidgetSettings(getApplicationContext(), appWidgetId);

                        if (widgetSettings == null) {
                            Log.e(TAG, "ACTION_WIDGET_NO_NOTES:widget id settings not found :" + appWidgetId);
                            return;
                        }
                        Log.d(TAG, "ACTION_WIDGET_NO_NOTEScalling update for widget id =" + appWidgetId);
                        // Same call as the list error branch. The rerun of hasErrorConditions
                        // picks list_no_notes_layout when the widget's state has isEmpty set and
                        // isError unset, because isError is checked first.
                        updateWidgetViews(getApplicationContext(), wm, widgetSettings, appWidgetId, false, true, false, false);
                        return;
                    } else if ("ACTION_WIDGET_UPDATE_ALL".equals(msg)) {
                        // Widget ids are looked up for the list provider class in the
                        // com.evernote.widget package, so widgets bound to other providers are not
                        // touched here.
                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        // The map is keyed by widget id; get(appWidgetId) below autoboxes the int,
                        // so it matches the Integer keys.
                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap == null) {
                            // nothing stored
                            return;
                        }

                        // Only ids currently bound to the provider are visited, so stored settings
                        // with no bound widget are ignored, and a bound widget with no settings is
                        // skipped.
                        for (int appWidgetId : appWidgetIds) {
                            WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                            if (widgetSettings != null) {
                                Log.d(TAG, "Updating list widget  = " + appWidgetId);
                                // notify=true and buttons=true. A widget that is already laid out
                                // gets its buttons rebound, its error checks rerun and its list
                                // data reloaded. A widget not laid out yet gets the full build,
                                // which reloads data as well.
                                updateWidgetViews(getApplicationContext(), wm, widgetSettings, appWidgetId, true, true, false, false);

                            }
                        }
                        return;
                    } else if ("EXTRA_REFRESH_REMINDER_LIST".equals(msg)) {
                        Log.d(TAG, "EvernoteWidgetListService: refresh all reminder widgets");
                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap != null) {
                            for (int appWidgetId : appWidgetIds) {
                                WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                                // Selects widgets whose stored list type is LIST_TYPE_REMINDER;
                                // their frame is left alone and only their list data is refreshed.
                                if (widgetSettings != null && LIST_TYPE_REMINDER == widgetSettings.noteListType) {
                                    widgetIds.add(appWidgetId);
                                }
                            }
                        }

                        // No matching widget ends the intent without any update.
                        if (widgetIds.size() == 0) {
                            Log.d(TAG, "EvernoteWidgetListService: no reminder widget found");
                            return;
                        }

                        for (int i = 0; i < widgetIds.size(); i++) {
                            int appWidgetId = widgetIds.get(i);
                            // Asks the host to call onDataSetChanged on the adapter factory behind
                            // list_view, so the rows are requested again while the buttons and the
                            // visible layout stay as they are.
                            wm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                            Log.d(TAG, "updated reminder widget id = " + appWidgetId);
                        }
                        return;
                    } else if ("com.evernote.WIDGET_SETTINGS_CHANGED".equals(msg)) {
                        Log.d(TAG, "EvernoteWidgetListService: com.evernote.WIDGET_SETTINGS_CHANGED");
                        int id = intent.getIntExtra("WIDGET_ID", -1);

                        if (id == -1) {
                            Log.e(TAG, "EvernoteWidgetListService: widgetid = " + id + " not found");
                            return;
                        }

                        WidgetSettings widgetSettings = WidgetSettingsStore.getWidgetSettings(this, id);

                        if (widgetSettings == null) {
                            Log.e(TAG, "EvernoteWidgetListService: settings for widgetid = " + id + " not found");
                            return;
                        }

                        // Both flags default to false when absent, which gives the same pure
                        // partial update as ACTION_UPDATE_LIST_VIEW; the sender decides whether
                        // buttons are rebound and data is reloaded.
                        boolean notifyDatasetChanged = intent.getBooleanExtra("EXTRA_NOTIFY_DATA_CHANGED", false);
                        boolean updateButton = intent.getBooleanExtra("EXTRA_BUTTON_UPDATE", false);
                        updateWidgetViews(getApplicationContext(), wm, widgetSettings, id, notifyDatasetChanged, updateButton, false, false);
                        Log.d(TAG, "updated widget id = " + id + " notifyDataChanged = " + notifyDatasetChanged + " button update = " + updateButton);
                        return;
                    } else if ("ACTION_WIDGET_CHECK_FOR_ERR".equals(msg)) {
                        Log.d(TAG, "EvernoteWidgetListService: " + "ACTION_WIDGET_CHECK_FOR_ERR");
                        int id = intent.getIntExtra("WIDGET_ID", -1);

                        if (id == -1) {
                            Log.e(TAG, "EvernoteWidgetListService: widgetid = " + id + " not found");
                            return;
                        }

                        WidgetSettings widgetSettings = WidgetSettingsStore.getWidgetSettings(this, id);

                        if (widgetSettings == null) {
                            Log.e(TAG, "EvernoteWidgetListService: settings for widgetid = " + id + " not found");
                            return;
                        }
                        // buttons=true reruns bindButtonActions and hasErrorConditions for a
                        // widget that is already laid out, so a cleared error condition brings
                        // list_view back; data is not reloaded.
                        updateWidgetViews(getApplicationContext(), wm, widgetSettings, id, false, true, false, false);
                        Log.d(TAG, "updated widget id = " + id + " notifyDataChanged = " + false + " button update = " + true + " list view update = " + false);
                        return;
                    } else if ("ACTION_UPDATE_LIST_VIEW".equals(msg)) {
                        Log.d(TAG, "EvernoteWidgetListService: " + "ACTION_UPDATE_LIST_VIEW");
                        int id = intent.getIntExtra("WIDGET_ID", -1);

                        if (id == -1) {
                            Log.e(TAG, "EvernoteWidgetListService: widgetid = " + id + " not found");
                            return;
                        }

                        WidgetSettings widgetSettings = WidgetSettingsStore.getWidgetSettings(this, id);

                        if (widgetSettings == null) {
                            Log.e(TAG, "EvernoteWidgetListService: settings for widgetid = " + id + " not found");
                            return;
                        }
                        // With all four flags false, a laid-out widget still takes the
                        // button-update path of the partial branch, which is the fallback whenever
                        // neither show nor hide is set. It rebinds buttons and reruns the error
                        // checks without reloading data.
                        updateWidgetViews(getApplicationContext(), wm, widgetSettings, id, false, false, false, false);
                        Log.d(TAG, "updated widget id = " + id + " notifyDataChanged = " + false + " button update = " + false + " list view update = " + true);
                        return;
                    } else if ("com.evernote.action.LOGOUT_DONE".equals(msg) ||
                            "com.evernote.action.LOGIN_RESULT".equals(msg) ||
                            "com.evernote.action.APP_STARTED".equals(msg)) {
                        // login, logout or app start: reset the widget states
                        Log.d(TAG, "EvernoteWidgetListService: " + msg);
                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap == null) {
                            // nothing stored
                            return;
                        }

                        // Drops every WidgetTransientInfo, so isError, isEmpty and viewId from
                        // before the account change cannot pick a stale layout; getWidgetState
                        // creates new state objects during the updates that follow.
                        // updatedWidgetIds is not cleared, so laid-out widgets take the partial
                        // path. This runs only after the null check above.
                        clearWidgetStates();

                        for (int appWidgetId : appWidgetIds) {
                            WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                            if (widgetSettings != null) {
                                Log.d(TAG, msg + "  : updated list widget id = " + appWidgetId);
                                // Full refresh of each bound widget that has stored settings, so
                                // the sign-in, pin lock and list layouts are recomputed for the
                                // new account state.
                                updateWidgetViews(getApplicationContext(), wm, widgetSettings, appWidgetId, true, true, false, false);
                                Log.d(TAG, msg + "  : updated list widget id = " + appWidgetId);

                            }
                        }
                        return;
                    } else if ("com.evernote.action.ACTION_RECENT_NOTES_CHANGED".equals(msg)) {
                        // refresh all last viewed widgets
                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap != null) {
                            for (int appWidgetId : appWidgetIds) {
                                WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                                // Only widgets whose list type is LIST_TYPE_LAST_VIEWED are
                                // notified for a change to recent notes.
                                if (widgetSettings != null && LIST_TYPE_LAST_VIEWED == widgetSettings.noteListType) {
                                    widgetIds.add(appWidgetId);
                                }
                            }
                        }

                        if (widgetIds.size() == 0) {
                            Log.d(TAG, "EvernoteWidgetListService: no last viewed widget found");
                            return;
                        }

                        for (int i = 0; i < widgetIds.size(); i++) {
                            int appWidgetId = widgetIds.get(i);
                            wm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                            Log.d(TAG, "updated last viewed widget id = " + appWidgetId);
                        }
                        return;

                    } else if ("EXTRA_TAGS_CHANGED".equals(msg)) {
                        // refresh all tag widgets
                        Log.d(TAG, "EvernoteWidgetListService: refresh all tag widgets");

                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap != null) {
                            for (int appWidgetId : appWidgetIds) {
                                WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                                // Tag list widgets alone are notified; a change to one tag's name
                                // or notes comes through the generic branch below instead.
                                if (widgetSettings != null && LIST_TYPE_TAG == widgetSettings.noteListType) {
                                    widgetIds.add(appWidgetId);
                                }
                            }
                        }

                        if (widgetIds.size() == 0) {
                            Log.d(TAG, "EvernoteWidgetListService: no tag widget found");
                            return;
                        }

                        for (int i = 0; i < widgetIds.size(); i++) {
                            int appWidgetId = widgetIds.get(i);
                            wm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                            Log.d(TAG, "updated tag  widget id = " + appWidgetId);
                        }
                        return;
                    } else if ("EXTRA_REFRESH_NB_LIST".equals(msg)) {
                        // refresh all notebook widgets
                        Log.d(TAG, "EvernoteWidgetListService: refresh all nnotebook widgets");
                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap != null) {
                            for (int appWidgetId : appWidgetIds) {
                                WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                                // Notebook list widgets alone are selected here.
                                if (widgetSettings != null && LIST_TYPE_NOTEBOOK == widgetSettings.noteListType) {
                                    widgetIds.add(appWidgetId);
                                }
                            }
                        }

                        if (widgetIds.size() == 0) {
                            Log.d(TAG, "EvernoteWidgetListService: no notebook widget found");
                            return;
                        }

                        for (int i = 0; i < widgetIds.size(); i++) {
                            int appWidgetId = widgetIds.get(i);
                            wm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                            Log.d(TAG, "updated notebook widget id = " + appWidgetId);
                        }
                        return;
                    } else if ("EXTRA_REFRESH_LIST".equals(msg)) {
                        // refresh all last-updated widgets
                        Log.d(TAG, "EvernoteWidgetListService: refresh all last-updated widgets");
                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap != null) {
                            for (int appWidgetId : appWidgetIds) {
                                WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                                // LIST_TYPE_LAST_UPDATED widgets are selected; other list types
                                // keep their current rows.
                                if (widgetSettings != null && LIST_TYPE_LAST_UPDATED == widgetSettings.noteListType) {
                                    widgetIds.add(appWidgetId);
                                }
                            }
                        }

                        if (widgetIds.size() == 0) {
                            Log.d(TAG, "EvernoteWidgetListService: no last-updated widget found");
                            return;
                        }

                        for (int i = 0; i < widgetIds.size(); i++) {
                            int appWidgetId = widgetIds.get(i);
                            wm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                            Log.d(TAG, "updated last-updated widget id = " + appWidgetId);
                        }
                        return;
                    } else if ("EXTRA_REFRESH_SEARCH_LIST".equals(msg)) {
                        // refresh all search widgets
                        Log.d(TAG, "EvernoteWidgetListService: refresh all search widgets");
                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        // Name of the saved search that changed. When it is absent, every search
                        // widget is refreshed.
                        String searchName = extras.getString("EXTRA_UPDATE_DATA");
                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap != null) {
                            for (int appWidgetId : appWidgetIds) {
                                WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                                if (widgetSettings != null && LIST_TYPE_SEARCH == widgetSettings.noteListType) {
                                    if (searchName != null) {
                                        Cursor cursor = null;
                                        String searchGuid = null;
                                        try {
                                            // Looks up the saved search's guid by exact name, and
                                            // only the first row is used. The query runs once for
                                            // each search widget in the loop.
                                            cursor = getApplicationContext().getContentResolver().query(SavedSearchUris.savedSearchesUri, new String[]{"guid"}, "name=?", new String[]{searchName}, null);

                                            if (cursor != null) {
                                                if (cursor.moveToFirst()) {
                                                    searchGuid = cursor.getString(0);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Error getting search guid for: " + searchName, ex);
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }
                                        // The widget's noteListKey is compared with the resolved
                                        // guid. Example: searchName Work resolves to guid G, and
                                        // of two search widgets keyed G and H, only the G widget
                                        // is notified. If the lookup throws or finds no row,
                                        // searchGuid stays null and no widget matches.
                                        if (searchGuid != null && searchGuid.equals(widgetSettings.noteListKey)) {
                                            widgetIds.add(appWidgetId);
                                        }
                                    } else {
                                        widgetIds.add(appWidgetId);
                                    }
                                }
                            }
                        }

                        if (widgetIds.size() == 0) {
                            Log.d(TAG, "EvernoteWidgetListService: no search widget found");
                            return;
                        }

                        for (int i = 0; i < widgetIds.size(); i++) {
                            int appWidgetId = widgetIds.get(i);
                            wm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                            Log.d(TAG, "updated search widget id = " + appWidgetId);
                        }
                        return;
                    } else if ("com.evernote.action.ACTION_PINLOCK_STATE_CHANGE".equals(msg) ||
                            "com.evernote.action.ACTION_PIN_SHOW_WIDGET_CHANGED".equals(msg)) {
                        Log.d(TAG, "EvernoteWidgetListService pinlock: " + msg);
                        ComponentName cn = new ComponentName("com.evernote.widget", EvernoteWidgetListProvider.class.getName());
                        int appWidgetIds[] = wm.getAppWidgetIds(cn);

                        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                        if (widgetSettingsMap == null) {
                            // nothing stored
                            return;
                        }

                        for (int appWidgetId : appWidgetIds) {
                            WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(appWidgetId);

                            if (widgetSettings != null) {
                                // Full refresh, so hasErrorConditions re-evaluates
                                // isPinlockRequired and shouldShowNotes and switches between
                                // pinlock_layout and the list.
                                updateWidgetViews(getApplicationContext(), wm, widgetSettings, appWidgetId, true, true, false, false);
                                Log.d(TAG, msg + "  : updated list widget id = " + appWidgetId);
                            }
                        }
                        return;
                    } else if ("com.evernote.widget.action.WIDGET_ANNOUNCEMENTS_UPDATE".equals(msg)) {
                        for (String name : providerClassNames) {
                            Log.d(TAG, "updating for Widget Provider Class=" + name);
                            // For laid-out widgets this reaches the partial path, where the
                            // announcement indicator is set from NUM_OF_NEW_ANNOUNCEMENTS; the
                            // AutoUpdater check in updateWidgetsForProvider also runs.
                            updateWidgetsForProvider(this, wm, name);
                        }
                        return;

                    } else {
                        // Stays -1 for any cause not matched here, which leaves widgetIds empty so
                        // control moves on to the generic dispatch below.
                        int widgetType = -1;

                        if ("com.evernote.action.NOTEBOOK_DELETED".equals(msg) || "com.evernote.action.NOTEBOOK_UPDATED".equals(msg)) {
                            widgetType = LIST_TYPE_NOTEBOOK;
                        } else if ("com.evernote.action.TAG_DELETED".equals(msg) || "com.evernote.action.TAG_UPDATED".equals(msg)) {
                            widgetType = LIST_TYPE_TAG;
                        }

                        // Guid of the changed notebook or tag; with an empty or missing guid no
                        // widget is matched.
                        String changedGuid = intent.getStringExtra("GUID");

                        if (widgetType == LIST_TYPE_NOTEBOOK || widgetType == LIST_TYPE_TAG) {
                            if (!TextUtils.isEmpty(changedGuid)) {

                                settingsMap = WidgetSettingsStore.getAllWidgetSettings(this);

                                if (settingsMap != null) {
                                    Set<Integer> keys = settingsMap.keySet();

                                    // This walks the stored settings rather than the bound widget
                                    // ids. A widget matches when its noteListKey equals the changed
                                    // notebook or tag GUID.
                                    for (Integer key : keys) {
                                        WidgetSettings widgetSettings = (WidgetSettings) settingsMap.get(key);

                                        // The type check keeps a notebook event from matching a
                                        // tag widget whose key equals the same guid, and the other
                                        // way round.
                                        if (widgetSettings != null && widgetSettings.noteListType == widgetType) {
                                            if (changedGuid.equals(widgetSettings.noteListKey)) {
                                                widgetIds.add(key);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (widgetIds.size() > 0) {
                            // Copies the boxed ids into an int array for updateWidgets, which also
                            // receives settingsMap so the stored settings are not read a second
                            // time.
                            widgets = new int[widgetIds.size()];

                            for (int i = 0; i < widgetIds.size(); i++) {
                                widgets[i] = widgetIds.get(i).intValue();
                            }
                        }
                    }
                }
                // Reached only when no branch above returned. A WIDGET_ID extra here wins over
                // matched notebook or tag widgets in the dispatch below. Bundle.getInt returns 0
                // for a missing key or a value of another type, but containsKey has already
                // confirmed the key.
                if (extras.containsKey("WIDGET_ID")) {
                    widgetId = extras.getInt("WIDGET_ID");
                }
            }

            // 0 counts as a valid widget id, so the test is >= 0. providerClzName defaults to the
            // list provider, so updateWidget's null check does not stop the update.
            if (widgetId >= 0) {
                updateWidget(this, wm, providerClzName == null ? EvernoteWidgetListProvider.class.getName() : providerClzName, widgetId);
            } else if (widgets != null && widgets.length > 0) {
                updateWidgets(this, wm, widgets, settingsMap);
            } else if (providerClzName != null) {
                Log.d(TAG, "Widget Provider Class included in Intent");
                updateWidgetsForProvider(this, wm, providerClzName);
            } else {
                Log.d(TAG, "Widget Provider Class not included in Intent, so will update all we can");
                // Last resort when the intent names neither a widget nor a provider: every
                // provider in providerClassNames is refreshed.
                for (String name : providerClassNames) {
                    Log.d(TAG, "updating for Widget Provider Class=" + name);
                    updateWidgetsForProvider(this, wm, name);
                }
            }


        } catch (Exception e) {
            Log.e(TAG, "exception occurred in EvernoteWidgetListService::onHandle", e);
        }
    }


    /**
     * Full refresh of one widget. It first lets AutoUpdater start an update check when auto update
     * is on and a check is due, then loads this widget's own settings and calls updateWidgetViews
     * with notify and buttons set.
     */
    private void updateWidget(Context context, AppWidgetManager widgetManager, String providerClzName, int widgetId) {
        if (AutoUpdater.isAutoUpdateEnabled(context)
                && AutoUpdater.isUpdateCheckDue(context)) {
            AutoUpdater.checkForUpdate(context);
        }


        if (providerClzName == null) {
            return;
        }
        Log.d(TAG, "Updating Widget for widget id= " + widgetId + " offset=" + 0);

        // Settings are read for this one id rather than from a shared map, since only one widget
        // is touched.
        WidgetSettings widgetSetting = WidgetSettingsStore.getWidgetSettings(this, widgetId);

        if (widgetSetting == null) {
            Log.e(TAG, "updateWidgetForProvider: widget setting is null");
            return;
        }
        updateWidgetViews(context, widgetManager, widgetSetting, widgetId, true, true, false, false);
    }


    /**
     * Refreshes all widgets bound to one provider class in com.evernote.widget after the same
     * AutoUpdater check as updateWidget. It loads every stored setting once and passes that map to
     * updateWidgets.
     */
    private void updateWidgetsForProvider(
            Context context,
            AppWidgetManager widgetManager,
            String providerClzName) {
        if (AutoUpdater.isAutoUpdateEnabled(context)
                && AutoUpdater.isUpdateCheckDue(context)) {
            AutoUpdater.checkForUpdate(context);
        }


        if (providerClzName == null) {
            return;
        }

        ComponentName componentName =
                new ComponentName(
                        "com.evernote.widget",
                        providerClzName);
        int[] allWidgetIds = widgetManager.getAppWidgetIds(componentName);

        Map widgetSettingsMap = WidgetSettingsStore.getAllWidgetSettings(this);
        updateWidgets(context, widgetManager, allWidgetIds, widgetSettingsMap);
    }

    /**
     * Calls updateWidgetViews with notify and buttons set for each id in allWidgetIds that has
     * settings in the map. Ids without settings are logged and skipped, and an empty map skips all
     * of them. Example: ids 5 and 9 with settings only for 9 log an error for 5 and update 9.
     */
    private static void updateWidgets(Context context, AppWidgetManager widgetManager, int[] allWidgetIds, Map widgetSettingsMap) {
        if (widgetSettingsMap.size() == 0) {
            // nothing stored
            return;
        }

        // Builds a single log line listing the ids, such as "Updating Widget for widget ids= 5, 9,
        // ".
        StringBuilder sb = new StringBuilder();
        sb.append("Updating Widget for widget ids= ");
        for (int widgetId : allWidgetIds) {
            sb.append(widgetId + ", ");
        }
        Log.d(TAG, sb.toString());

        for (int widgetId : allWidgetIds) {
            WidgetSettings widgetSettings = (WidgetSettings) widgetSettingsMap.get(widgetId);

            if (widgetSettings == null) {
                Log.e(TAG, "widget id setting not found " + widgetId);
            } else {
                updateWidgetViews(context, widgetManager, widgetSettings, widgetId, true, true, false, false);
            }
        }
    }

    /**
     * Chooses what the widget body shows, writes it into rview and returns true when a state
     * layout replaces the list. The checks run in a fixed order and the first failure wins: app
     * missing, version too old, no privilege, pin lock, not signed in, load failure, no notes.
     * Example: the app is installed and current and privilege is granted, but a pin lock is
     * required and shouldShowNotes is false; that gives pinlock_layout, and the sign-in and list
     * checks are not reached.
     */
    private static boolean hasErrorConditions(Context context, int appWidgetId, RemoteViews rview, WidgetSettings widgetSettings) {
        boolean hasError = false;
        // Every state layout is hidden first, so at most one of them ends up visible when this
        // returns. viewId goes back to View.NO_ID, meaning no layout recorded. If nothing is wrong,
        // the caller records list_view itself.
        hideAllLayouts(rview);

        WidgetTransientInfo widgetState = getWidgetState(appWidgetId);
        synchronized (widgetState) {
            widgetState.viewId = View.NO_ID;
        }

        PackageManager pm = context.getPackageManager();

        try {
            // Name of the installed Evernote package as found by MarketUtils. getPackageInfo
            // throws NameNotFoundException when that package is not installed, which leads to the
            // install layout.
            String packageName = MarketUtils.findInstalledPackage(context, MarketApp.EVERNOTE);

            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            Log.d(TAG, "hasErrorConditions() - Evernote App is installed, version=" + pInfo.versionCode);


            // A versionCode below MIN_EVERNOTE_VERSION_CODE shows the upgrade layout and returns
            // at once, so none of the later checks run.
            if (pInfo != null && pInfo.versionCode < MIN_EVERNOTE_VERSION_CODE) {
                Log.e(TAG, "Evernote App version is not recent enough ");
                hasError = true;
                Log.d(TAG, "getEvernoteMarketIntent() app versionName=" + pInfo.versionName);

                showUpgradeLayout(context, rview);
                synchronized (widgetState) {
                    widgetState.viewId = R.id.upgrade_app_layout;
                }
                return hasError;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "hasErrorConditions() - Evernote App is NOT installed!");
            hasError = true;
            showInstallLayout(context, rview);
            synchronized (widgetState) {
                widgetState.viewId = R.id.install_app_layout;
            }
            return hasError;
        }

        // The privilege check comes before the pin lock and account checks, so a widget without
        // the privilege asks for a reinstall whatever the other states are.
        if (!SnippetHelper.hasPrivilege(context)) {
            Log.e(TAG, "hasErrorConditions() - Permission issue");
            hasError = true;
            showReinstallLayout(context, rview);
            synchronized (widgetState) {
                widgetState.viewId = R.id.reinstall_widget_layout;
            }
        } else if (SnippetHelper.isPinlockRequired(context) && !SnippetHelper.shouldShowNotes(context)) {
            Log.e(TAG, "hasErrorConditions() - Pin lock issue");
            hasError = true;
            showPinlockLayout(context, rview);
            synchronized (widgetState) {
                widgetState.viewId = R.id.pinlock_layout;
            }
        } else {

            Integer accountId = SnippetHelper.getUserId(context);
            String accountName = SnippetHelper.getUserName(context);

            // Sign-in is required only when both the user id and the user name are missing; either
            // one alone counts as signed in.
            if (accountId == null && accountName == null) {
                hasError = true;
                showSignInLayout(context, rview);
                synchronized (widgetState) {
                    widgetState.viewId = R.id.signin_widget_layout;
                }
                Log.e(TAG, "sign in issue");
            } else {
                synchronized (widgetState) {
                    // isError is tested before isEmpty, so a widget with both flags set shows the
                    // failure layout and its try-again button.
                    if (widgetState.isError) {
                        hasError = true;
                        synchronized (widgetState) {
                            widgetState.viewId = R.id.list_failure_layout;
                        }
                        showListLoadingError(context, rview, appWidgetId, widgetSettings);
                        Log.e(TAG, "note list issue");
                        return hasError;
                    }
                }

                synchronized (widgetState) {
                    // isEmpty selects the no-notes layout. When neither flag is set, hasError
                    // stays false and the caller makes list_view visible.
                    if (widgetState.isEmpty) {
                        hasError = true;
                        synchronized (widgetState) {
                            widgetState.viewId = R.id.list_no_notes_layout;
                        }
                        showNoNotesError(context, rview, appWidgetId, widgetSettings);
                        Log.e(TAG, "note not found issue");
                    }
                }
            }
        }
        return hasError;
    }

    /**
     * Sets the list and every state layout to GONE. announcement_pad_on is not in this set, so its
     * visibility is left to the partial update path.
     */
    private static void hideAllLayouts(RemoteViews rview) {
        rview.setViewVisibility(R.id.list_view, View.GONE);
        rview.setViewVisibility(R.id.pinlock_layout, View.GONE);
        rview.setViewVisibility(R.id.install_app_layout, View.GONE);
        rview.setViewVisibility(R.id.upgrade_app_layout, View.GONE);
        rview.setViewVisibility(R.id.list_failure_layout, View.GONE);
        rview.setViewVisibility(R.id.list_deleted_layout, View.GONE);

        rview.setViewVisibility(R.id.reinstall_widget_layout, View.GONE);
        rview.setViewVisibility(R.id.signin_widget_layout, View.GONE);
        rview.setViewVisibility(R.id.list_no_notes_layout, View.GONE);
    }


    /**
     * Shows the reinstall layout and points its uninstall button at the system screen for managing
     * installed applications.
     */
    private static void showReinstallLayout(Context context, RemoteViews rview) {
        rview.setViewVisibility(R.id.reinstall_widget_layout, View.VISIBLE);
        Intent uintent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        // Request code 0 with no flags: PendingIntent hands back an existing one whose intent
        // matches under filterEquals, rather than creating a second one.
        PendingIntent uninstallIntent = PendingIntent.getActivity(context, 0, uintent, 0);
        rview.setOnClickPendingIntent(R.id.uninstall_button, uninstallIntent);
    }


    /**
     * Install and upgrade share the same market broadcast from getEvernoteMarketIntent and differ
     * only in the layout and the button they bind.
     */
    private static void showInstallLayout(Context context, RemoteViews rview) {
        rview.setViewVisibility(R.id.install_app_layout, View.VISIBLE);
        PendingIntent installIntent = getEvernoteMarketIntent(context);
        rview.setOnClickPendingIntent(R.id.install_app_button, installIntent);
    }

    private static void showUpgradeLayout(Context context, RemoteViews rview) {
        rview.setViewVisibility(R.id.upgrade_app_layout, View.VISIBLE);
        PendingIntent installIntent = getEvernoteMarketIntent(context);
        rview.setOnClickPendingIntent(R.id.update_app_button, installIntent);
    }


    /**
     * Wraps the install broadcast intent from MarketUtils in a broadcast PendingIntent with
     * request code 0 and no flags.
     */
    private static PendingIntent getEvernoteMarketIntent(Context context) {

        Intent intent = MarketUtils.getInstallBroadcastIntent(context, MarketApp.EVERNOTE);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }


    /**
     * The pin lock button opens the activity that answers the
     * com.evernote.action.SECURITY_PREFERENCES action.
     */
    private static void showPinlockLayout(Context context, RemoteViews rview) {
        rview.setViewVisibility(R.id.pinlock_layout, View.VISIBLE);
        Intent pintent = new Intent("com.evernote.action.SECURITY_PREFERENCES");
        PendingIntent pinlockIntent = PendingIntent.getActivity(context, 0, pintent, 0);
        rview.setOnClickPendingIntent(R.id.pinlock_button, pinlockIntent);
    }

    /**
     * Shows the failure layout and binds try_again_button to the widget update intent that
     * PendingIntentUtils builds for this widget and its settings. If that helper returns null,
     * this RemoteViews sets no click on the button.
     */
    private static void showListLoadingError(Context context, RemoteViews rview, int appWidgetId, WidgetSettings widgetSettings) {
        rview.setViewVisibility(R.id.list_failure_layout, View.VISIBLE);

        PendingIntent tryAgainIntent = PendingIntentUtils.getWidgetUpdateIntent(context, EvernoteWidgetListProvider.class, appWidgetId, widgetSettings);

        Log.d(TAG, "showListLoadingError widgetId=" + appWidgetId + " pendingIntent=" + tryAgainIntent +
                "-------------------------------------------------");

        if (tryAgainIntent != null) {
            rview.setOnClickPendingIntent(R.id.try_again_button, tryAgainIntent);
        }
    }

    /**
     * Works like showListLoadingError, but for the no-notes layout and its own
     * try_again_button_no_notes.
     */
    private static void showNoNotesError(Context context, RemoteViews rview, int appWidgetId, WidgetSettings widgetSettings) {
        rview.setViewVisibility(R.id.list_no_notes_layout, View.VISIBLE);

        PendingIntent tryAgainIntent = PendingIntentUtils.getWidgetUpdateIntent(context, EvernoteWidgetListProvider.class, appWidgetId, widgetSettings);

        Log.d(TAG, "showNonotesFoundError widgetId=" + appWidgetId);

        if (tryAgainIntent != null) {
            rview.setOnClickPendingIntent(R.id.try_again_button_no_notes, tryAgainIntent);
        }
    }


    /**
     * Shows the sign-in layout. The button opens the Evernote launcher activity when the package
     * and a launch intent exist, and GetEvernoteDialogActivity when there is a package but no
     * launch intent; with no package found, the button gets no click action here.
     */
    private static void showSignInLayout(Context context, RemoteViews rview) {
        rview.setViewVisibility(R.id.signin_widget_layout, View.VISIBLE);

        String packageName = MarketUtils.findInstalledPackage(context, MarketApp.EVERNOTE);

        if (packageName != null) {

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the widget
                // host rather than from an activity; RESET_TASK_IF_NEEDED lets an existing task be
                // reset the way a launcher start would.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                rview.setOnClickPendingIntent(R.id.sign_in_button, pendingIntent);
            } else {
                Intent dintent = new Intent();
                // Explicit intent to the dialog activity, used when the installed package has no
                // launch intent.
                dintent.setClass(context, GetEvernoteDialogActivity.class);
                PendingIntent dialogIntent = PendingIntent.getActivity(context, 0, dintent, 0);
                rview.setOnClickPendingIntent(R.id.sign_in_button, dialogIntent);
            }
        }
    }

    /**
     * Tells updateWidgetViews whether to do the full build (false) or a partial update (true).
     */
    private static synchronized boolean isWidgetUpdated(int widgetId) {
        return updatedWidgetIds.containsKey(widgetId);
    }

    /**
     * Called right after the full updateAppWidget, so later calls for this id take the partial
     * path.
     */
    private static synchronized void markWidgetUpdated(int widgetId) {
        updatedWidgetIds.put(widgetId, null);
    }

    /**
     * Removing an id makes the next updateWidgetViews for it rebuild the whole layout; an id that
     * is absent is ignored.
     */
    public static synchronized void clearWidgetUpdated(int widgetId) {
        if (updatedWidgetIds.containsKey(widgetId)) {
            updatedWidgetIds.remove(widgetId);
        }
    }

    /**
     * Forces the full build for every widget on its next update.
     */
    public static synchronized void clearAllWidgetUpdates() {
        updatedWidgetIds.clear();
    }

    /**
     * set the error text, notebook name and note list visibility
     *
     * @param context
     * @param appWidgetManager
     * @param originalWidgetSettings
     * @param appWidgetId
     * @param notifyDatasetChanged
     * @param updateButtons
     * @param showList
     * @param hideList
     */
    private static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, WidgetSettings originalWidgetSettings, int appWidgetId,
                          boolean notifyDatasetChanged, boolean updateButtons, boolean showList, boolean hideList) {

        Log.d(TAG, "updateWidgetViews appWidgetId = " + appWidgetId + " notifyDatasetChanged = " + notifyDatasetChanged + " updateButtons = " + updateButtons);

        // The full build applies all layout, adapter and click wiring. It does not read the notify
        // or button flags, and showList has no effect there, while hideList still hides the
        // recorded layout.
        if (!isWidgetUpdated(appWidgetId)) {
            // do first time screen setup
            WidgetTransientInfo widgetState = getWidgetState(appWidgetId);

            Log.e(TAG, "widget id " + appWidgetId + " --> UPDATING COMPLETELY");
            // A new RemoteViews of the whole widget; updateAppWidget below replaces whatever the
            // host showed before.
            RemoteViews rview = new RemoteViews(context.getPackageName(), R.layout.app_widget_list_layout);
            // listen for user clicks on each item

            RemoteViewsCompat.setPendingIntentTemplateCompat(rview,
                    PendingIntent.getService(context, 0, new Intent(context, EvernoteWidgetListClickActionService.class),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // set up the collection
            Intent listIntent = new Intent(context, EvernoteWidgetListRemoteViewService.class);
            // The widget id and list settings travel to EvernoteWidgetListRemoteViewService as
            // extras, so its factory knows which notes to load.
            listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Setting the data URI from the intent's own string form makes the intents for
            // different widget ids unequal under Intent.filterEquals, which ignores extras;
            // without it, the system could give every widget the same adapter binding.
            listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));
            listIntent.putExtra("WIDGET_NOTE_LIST_TYPE", originalWidgetSettings.noteListType);
            listIntent.putExtra("WIDGET_NOTE_LIST_KEY", originalWidgetSettings.noteListKey);
            listIntent.putExtra("WIDGET_NOTE_LIST_STYLE", originalWidgetSettings.bottomStyle);
            Log.d(TAG, " [List] widget update app widget id = " + appWidgetId);
            // API 14 and later use the two-argument setRemoteAdapter; older versions need the
            // overload that also takes the widget id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rview.setRemoteAdapter(R.id.list_view, listIntent);
            } else {
                rview.setRemoteAdapter(appWidgetId, R.id.list_view, listIntent);
            }

            // Binds the widget's buttons from its stored settings, with WidgetList4x2Setup as the
            // class argument.
            EvernoteWidgetProvider.bindWidgetButtons(appWidgetId, context, rview, WidgetList4x2Setup.class, originalWidgetSettings, false);

            // This runs after bindWidgetButtons, so the visibility it sets for the list and state
            // layouts is the one that takes effect. RemoteViews applies its actions in order.
            boolean hasError = hasErrorConditions(context, appWidgetId, rview, originalWidgetSettings);
            // On a hide, the layout hasErrorConditions just made visible is hidden again. The
            // list itself stays GONE because hideAllLayouts already hid it.
            if (hideList) {
                synchronized (widgetState) {
                    if (widgetState.viewId != View.NO_ID) {
                        rview.setViewVisibility(widgetState.viewId, View.GONE);
                    } else {
                        Log.e(TAG, "widget id " + appWidgetId + " HIDE no current visible id set");
                    }
                }
            } else if (!hasError) {
                // With no error, the list becomes the recorded layout, so later hide and show
                // requests toggle list_view.
                synchronized (widgetState) {
                    widgetState.viewId = R.id.list_view;
                    rview.setViewVisibility(R.id.list_view, View.VISIBLE);
                }
            }

            // Pushes the full layout first, then marks the id so the next call takes the partial
            // path, then reloads the list data so the rows match the current settings.
            appWidgetManager.updateAppWidget(appWidgetId, rview);
            markWidgetUpdated(appWidgetId);
            // update list view data
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);

        } else {
            WidgetTransientInfo widgetState = getWidgetState(appWidgetId);
            // do partial updates only
            RemoteViews rview = new RemoteViews(context.getPackageName(), R.layout.app_widget_list_layout);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing count reads as -1, which hides the indicator just as a count of 0 does;
            // for example, a count of 3 makes it visible.
            int noOfAnnouncements = prefs.getInt("NUM_OF_NEW_ANNOUNCEMENTS", -1);

            rview.setViewVisibility(R.id.announcement_pad_on, noOfAnnouncements > 0 ? View.VISIBLE : View.GONE);

            // Hide and show only toggle the layout recorded in viewId and rebind the button
            // actions; they do not rerun the error checks or reload data.
            if (hideList) {
                synchronized (widgetState) {
                    if (widgetState.viewId != View.NO_ID) {
                        rview.setViewVisibility(widgetState.viewId, View.GONE);
                    } else {
                        Log.e(TAG, "widget id " + appWidgetId + " HIDE no current visible id set-");
                    }
                }
                EvernoteWidgetProvider.bindButtonActions(appWidgetId, context, rview, WidgetList4x2Setup.class, originalWidgetSettings);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rview);
            } else if (showList) {
                // Makes the recorded layout visible again; with no recorded layout, nothing in the
                // body changes and only the buttons are rebound.
                synchronized (widgetState) {
                    if (widgetState.viewId != View.NO_ID) {
                        rview.setViewVisibility(widgetState.viewId, View.VISIBLE);
                    } else {
                        Log.e(TAG, "widget id " + appWidgetId + "SHOW no current visible id set-");
                    }
                }
                EvernoteWidgetProvider.bindButtonActions(appWidgetId, context, rview, WidgetList4x2Setup.class, originalWidgetSettings);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rview);
            } else {
                Log.e(TAG, "widget id " + appWidgetId + " --> UPDATING BUTTON");
                // Rebinds the button actions, then reruns the error checks on this partial
                // RemoteViews. hasErrorConditions hides every layout and shows the one that
                // applies, so the merged result switches over, for example from pinlock_layout
                // back to list_view after unlocking.
                EvernoteWidgetProvider.bindButtonActions(appWidgetId, context, rview, WidgetList4x2Setup.class, originalWidgetSettings);

                if (hasErrorConditions(context, appWidgetId, rview, originalWidgetSettings) == false) {
                    Log.d(TAG, "widget id " + appWidgetId + " --> No error conditions");
                    synchronized (widgetState) {
                        widgetState.viewId = R.id.list_view;
                    }
                    rview.setViewVisibility(R.id.list_view, View.VISIBLE);
                } else {
                    Log.d(TAG, "widget id " + appWidgetId + " --> has error conditions");
                }

                // update the buttons
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rview);

                // Only this branch of the partial path reads notifyDatasetChanged, so hide and
                // show requests do not reload data.
                if (notifyDatasetChanged) {
                    Log.e(TAG, "widget id " + appWidgetId + " --> UPDATING NOTE LIST");
                    // notify the widget list of the dataset changes
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                }
            }
        }
    }

    /**
     * Return true if the list settings passed in differ from the previous ones
     *
     * @param prev
     * @param newWidgetSettings
     * @return true if either settings object is null or any compared setting differs
     */
    public static boolean hasListSettingsChanged(WidgetSettings prev, WidgetSettings newWidgetSettings) {

        // True when either argument is null, or when the widget type, any of the ten buttons or
        // the theme differs. List type and key are not compared here.
        return (newWidgetSettings == null ||
                prev == null ||
                (prev.widgetType != newWidgetSettings.widgetType) ||
                (prev.widgetType != newWidgetSettings.widgetType) ||
                (prev.button1 != newWidgetSettings.button1) ||
                (prev.button2 != newWidgetSettings.button2) ||
                (prev.button3 != newWidgetSettings.button3) ||
                (prev.button4 != newWidgetSettings.button4) ||
                (prev.button5 != newWidgetSettings.button5) ||
                (prev.button6 != newWidgetSettings.button6) ||
                (prev.button7 != newWidgetSettings.button7) ||
                (prev.button8 != newWidgetSettings.button8) ||
                (prev.button9 != newWidgetSettings.button9) ||
                (prev.button10 != newWidgetSettings.button10) ||
                (prev.bottomStyle != newWidgetSettings.bottomStyle)

        );
    }

    /**
     * True when either argument is null, or when the widget type, bottom style, list type or list
     * key differs. Keys are compared with TextUtils.equals, so two null keys count as equal and a
     * null key against a non-null one counts as different. Buttons are not compared.
     */
    public static boolean hasDisplaySettingsChanged(WidgetSettings prev, WidgetSettings newWidgetSettings) {
        return (newWidgetSettings == null ||
                prev == null ||
                (prev.widgetType != newWidgetSettings.widgetType) ||
                (prev.bottomStyle != newWidgetSettings.bottomStyle) ||
                (prev.noteListType != newWidgetSettings.noteListType) ||
                !TextUtils.equals(prev.noteListKey, newWidgetSettings.noteListKey));
    }


    /**
     * Returns the widget's WidgetTransientInfo, creating and storing one on first request under
     * the map's lock, so concurrent callers asking for the same id get the same object.
     */
    public static WidgetTransientInfo getWidgetState(int appWidgetId) {
        synchronized (widgetStates) {
            WidgetTransientInfo wState = (WidgetTransientInfo) widgetStates.get(appWidgetId);
            if (wState == null) {
                wState = new WidgetTransientInfo();
                widgetStates.put(appWidgetId, wState);
            }
            return wState;
        }
    }

    /**
     * Empties the state map; the next getWidgetState for any id creates a new object.
     */
    private static void clearWidgetStates() {
        synchronized (widgetStates) {
            widgetStates.clear();
        }
    }

    /**
     * Forgets one widget's state, so a later getWidgetState for that id starts with a new object;
     * updatedWidgetIds is left as it is.
     */
    public static void removeWidgetState(int appWidgetId) {
        synchronized (widgetStates) {
            widgetStates.remove(appWidgetId);
        }
    }
}
