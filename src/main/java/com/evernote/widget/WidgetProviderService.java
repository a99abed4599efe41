/*
 * Redraws the home-screen note widgets from a background IntentService. onHandleIntent reads the
 * intent's extras and action to choose which widget ids to redraw and at what page offset.
 * updateWidgetPage and updateWidgetsForIds then build a RemoteViews for each widget and push it
 * through AppWidgetManager. populateSnippets picks one screen for the widget (install, upgrade,
 * reinstall, pin lock, load error, not found or the note list), and bindSnippet fills up to three
 * snippet slots. The static maps shownGuidsByProvider and pageOffsetsByWidgetId outlive each
 * intent while the process lives, and the paging arrows read the stored offset back.
 * applyThemeColors must run before bindSnippet, because it sets the static text colour that
 * bindSnippet reads.
 */
package com.evernote.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;
import com.evernote.common.util.AutoUpdater;
import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.uri.ProviderConstants;
import com.evernote.uri.ViewUris;
import com.evernote.widget.utils.NoteListInfo;
import com.evernote.widget.utils.NoteListUtils;
import com.evernote.widget.utils.PendingIntentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the redraws
 * started here never overlap each other.
 */
public class WidgetProviderService extends IntentService {
    private static final String LOGTAG = "EVWidget-WidgetProviderService";

    /**
     * Paging intents append the widget id to this URI as its last path segment, and onHandleIntent
     * parses it back; widget 17 gives ".../WidgetUpdate/17" and then 17. The distinct data also
     * keeps each widget's arrow PendingIntent separate, even though all of them use request code
     * 0.
     */
    public static final Uri widgetUpdateUri = ProviderConstants.contentUri.buildUpon().appendEncodedPath("WidgetUpdate").build();

    /**
     * These names are iterated when an intent names no provider class, and for announcement
     * updates; there is one entry.
     */
    public static final String[] widgetProviderClasses = {EvernoteWidgetWSnippetProvider.class.getName(), };

    /**
     * Raw map from provider class name to a HashSet of the note guids on screen.
     * updateWidgetsForIds replaces the set, while updateWidgetPage adds to the existing one.
     */
    public static final HashMap shownGuidsByProvider = new HashMap();

    /**
     * Raw map from boxed widget id to boxed page offset, so reads cast the value back to Integer.
     * It holds the offset last drawn for each widget, already clamped to zero or more.
     */
    public static final HashMap pageOffsetsByWidgetId = new HashMap();

    /**
     * Written by applyThemeColors and read by bindSnippet for each note title. It stays 0 (a fully
     * transparent colour int) until a widget with settings is themed, and it keeps the last themed
     * widget's value when the settings are null.
     */
    private static int titleTextColor = 0;

    /**
     * Set alongside titleTextColor and applied to the content views inside applyThemeColors
     * itself.
     */
    private static int contentTextColor = 0;

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public WidgetProviderService() {
        super("WidgetProviderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no extras, every default below stands, and only the intent action decides the path.
        Bundle extras = intent.getExtras();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // A value of -1 means no single widget was requested; only a value of zero or more takes
        // the single-widget branch below.
        int widgetId = -1;
        int[] widgetIds = null;
        // When true, updateWidgetsForIds draws every widget at page 0. A recent-notes change sets
        // it false so each widget keeps its stored page.
        boolean pullDefaultNotesFromServer = true;
        String clazz = null;
        // When filled here, these settings go straight to updateWidgetsForIds instead of being
        // read from the store a second time.
        Map<Integer, WidgetSettings> settings = null;

        if (extras != null) {
            if (extras.containsKey("WidgetProviderClass")) {
                clazz = extras.getString("WidgetProviderClass");
            }

            if (extras.containsKey("CAUSE_OF_UPDATE")) {
                String causeOfUpdate = extras.getString("CAUSE_OF_UPDATE");
                List<Integer> widgetIdsToUpdate = new ArrayList<Integer>();

                if ("com.evernote.action.ACTION_RECENT_NOTES_CHANGED".equals(causeOfUpdate)) {
                    pullDefaultNotesFromServer = false;
                    ComponentName componentName = new ComponentName(
                            "com.evernote.widget", EvernoteWidgetWSnippetProvider.class.getName());

                    // Candidates are the live widget ids the platform reports for the snippet
                    // provider component, not the keys in the settings store.
                    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    settings = WidgetSettingsStore.getAllWidgetSettings(this);

                    // If the store returns null, no id is collected, and control falls through to
                    // the provider-wide refresh further down.
                    if (settings != null) {
                        for (int id : allWidgetIds) {
                            WidgetSettings widgetSettings = settings.get(id);
                            if (widgetSettings != null) {
                                // Only widgets showing the recent list (noteListType 0) react.
                                // Widgets with no stored settings are also updated, because
                                // populateSnippets shows the recent list for them too.
                                if (widgetSettings.noteListType == 0) {
                                    widgetIdsToUpdate.add(id);
                                }
                            } else {
                                widgetIdsToUpdate.add(id);
                            }
                        }
                    }

                } else if ("com.evernote.widget.action.WIDGET_ANNOUNCEMENTS_UPDATE".equals(causeOfUpdate)) {
                    // Just trigger an update for every provider
                    for (String providerClassName : widgetProviderClasses) {
                        Log.d(LOGTAG, "updating for Widget Provider Class=" + providerClassName);
                        updateWidgetsForProvider(this, appWidgetManager, providerClassName, true);
                    }
                    // Returning here skips the WIDGET_ID extra and all the dispatch below.
                    return;
                } else {
                    // It stays -1 for any unrecognised cause, so neither matching loop runs and no
                    // ids are collected.
                    int cause = -1;

                    // These cause codes are compared directly with WidgetSettings.noteListType
                    // below: 3 is a notebook list, 4 a tag list and 2 a reminder list. They must
                    // stay in step with the noteListType values that populateSnippets handles.
                    if ("com.evernote.action.NOTEBOOK_DELETED".equals(causeOfUpdate) ||
                            "com.evernote.action.NOTEBOOK_UPDATED".equals(causeOfUpdate)) {
                        cause = 3;
                    } else if ("com.evernote.action.TAG_DELETED".equals(causeOfUpdate) ||
                            "com.evernote.action.TAG_UPDATED".equals(causeOfUpdate)) {
                        cause = 4;
                    } else if ("EXTRA_REFRESH_REMINDER_LIST".equals(causeOfUpdate)) {
                        cause = 2;
                    }

                    // The GUID extra names the notebook or tag that changed. It is matched against
                    // each widget's noteListKey, and a null or empty GUID skips the notebook and
                    // tag matching entirely.
                    String guid = intent.getStringExtra("GUID");

                    if ((cause == 3 || cause == 4) && !TextUtils.isEmpty(guid)) {
                        //get all widgets of this type, check guids, update those that match
                        settings = WidgetSettingsStore.getAllWidgetSettings(this);
                        if (settings != null) {
                            // These ids come from the settings store's keys, so a widget counts
                            // here only if settings were saved for it.
                            for (int id : settings.keySet()) {
                                WidgetSettings widgetSettings = settings.get(id);

                                //look for guid match
                                if (widgetSettings != null && widgetSettings.noteListType == cause && guid.equals(widgetSettings.noteListKey)) {
                                    widgetIdsToUpdate.add(id);
                                }
                            }
                        }
                    } else if (cause == 2) {
                        // Reminder refreshes ignore the GUID extra; a widget matches on its list
                        // type and reminder filter alone.
                        settings = WidgetSettingsStore.getAllWidgetSettings(this);
                        if (settings != null) {
                            for (int id : settings.keySet()) {
                                WidgetSettings widgetSettings = settings.get(id);

                                if (widgetSettings != null && widgetSettings.noteListType == cause && widgetSettings.reminderFilter == 1) {
                                    widgetIdsToUpdate.add(id);
                                }
                            }
                        }
                    }
                }

                // An empty list leaves widgetIds null. Unless WIDGET_ID or a paging action
                // applies, control then reaches the final branch, which redraws every widget of
                // the provider. So a notebook change that matches no widget still redraws them
                // all, at page 0.
                if (widgetIdsToUpdate.size() > 0) {
                    widgetIds = new int[widgetIdsToUpdate.size()];
                    for (int i = 0; i < widgetIdsToUpdate.size(); i++) {
                        widgetIds[i] = widgetIdsToUpdate.get(i);
                    }
                }
            }

            // This is read after the cause handling but checked first below, so a WIDGET_ID extra
            // wins over any ids collected from the cause.
            if (extras.containsKey("WIDGET_ID")) {
                widgetId = extras.getInt("WIDGET_ID");
            }
        }

        // A single requested widget always restarts at page 0, whatever offset was stored for it.
        if (widgetId >= 0) {
            updateWidgetPage(
                    this,
                    appWidgetManager,
                    clazz == null ? EvernoteWidgetWSnippetProvider.class.getName() : clazz,
                    widgetId,
                    0);
        } else if (widgetIds != null && widgetIds.length > 0) {
            //update these specific widgets
            updateWidgetsForIds(
                    this,
                    appWidgetManager,
                    clazz == null ? EvernoteWidgetWSnippetProvider.class.getName() : clazz,
                    pullDefaultNotesFromServer,
                    widgetIds,
                    settings);
        } else if ("com.evernote.PAGE_FORWARD".equals(intent.getAction()) || "com.evernote.PAGE_BACKWARD".equals(intent.getAction())) {
            // Arrow intents built in populateSnippets carry no extras, so clazz is normally null
            // on this path.
            if (clazz == null) {
                //default to the 4x2 snippet provider
                clazz = EvernoteWidgetWSnippetProvider.class.getName();
            }

            Uri uri = intent.getData();
            if (uri != null) {
                // The last path segment is the widget id appended from widgetUpdateUri; a
                // non-numeric segment would make parseInt throw NumberFormatException.
                int id = Integer.parseInt(uri.getLastPathSegment());

                // A widget with no stored offset pages from 0.
                int offset = 0;
                if (pageOffsetsByWidgetId.containsKey(id)) {
                    offset = (Integer) pageOffsetsByWidgetId.get(id);
                }

                // Each step moves by one page of slots. For the snippet provider the step is 3, so
                // forward from 3 gives 6, and backward from 0 gives -3, which updateWidgetPage
                // clamps back to 0. Any other provider class gets a step of 0, so the offset does
                // not change.
                offset = "com.evernote.PAGE_FORWARD".equals(intent.getAction())
                        ? offset + getSnippetCount(clazz)
                        : offset - getSnippetCount(clazz);

                updateWidgetPage(
                        this,
                        appWidgetManager,
                        clazz,
                        id,
                        offset);
            }
        } else {
            // This branch is reached for plain update intents and when the cause matched no
            // widget.
            if (clazz != null) {
                Log.d(LOGTAG, "Widget Provider Class included in Intent");
                updateWidgetsForProvider(this, appWidgetManager, clazz, pullDefaultNotesFromServer);
            } else {
                Log.d(LOGTAG, "Widget Provider Class not included in Intent, so will update all we can");
                for (String providerClassName : widgetProviderClasses) {
                    Log.d(LOGTAG, "updating for Widget Provider Class=" + providerClassName);
                    updateWidgetsForProvider(this, appWidgetManager, providerClassName, pullDefaultNotesFromServer);
                }
            }
        }
    }

    /**
     * Redraws one widget at the given offset and records both the offset and the guids it showed.
     */
    private void updateWidgetPage(Context context, AppWidgetManager appWidgetManager, String widgetProviderClassId, int widgetId, int offset) {
        //check for auto-update tweaking
        if (AutoUpdater.isAutoUpdateEnabled(context)) {
            if (AutoUpdater.isUpdateCheckDue(context)) {
                AutoUpdater.checkForUpdate(context);
            }
        }

        //reset to 0 if infinite scrolling would take us below min page
        if (offset < 0) {
            offset = 0;
        }

        // This provider's slot count sets how many notes populateSnippets asks for.
        int snippetCount = getSnippetCount(widgetProviderClassId);

        //get the set of guids shown for this provider
        HashSet showing = (HashSet) shownGuidsByProvider.get(widgetProviderClassId);
        if (showing == null) {
            showing = new HashSet();
        }

        if (widgetProviderClassId != null) {
            Log.d(LOGTAG, " [4x2] Updating Widget for widget id= " + widgetId + " offset=" + offset);
            WidgetSettings settings = WidgetSettingsStore.getWidgetSettings(this, widgetId);

            // Each redraw builds a new RemoteViews holding the complete widget state, which
            // updateAppWidget then sends to the host.
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_two_row);
            // This path binds the button actions from the widget's stored settings, as
            // updateWidgetsForIds does.
            EvernoteWidgetProvider.bindButtonActions(widgetId, context, updateViews, WidgetSnippet4x2Setup.class);

            // The guids shown on this widget are added to the provider's existing set, so sets
            // from earlier redraws are kept, unlike updateWidgetsForIds.
            showing.addAll(populateSnippets(
                    context,
                    widgetId,
                    updateViews,
                    snippetCount,
                    offset,
                    settings));

            appWidgetManager.updateAppWidget(widgetId, updateViews);

            //put this pull guid set back in the map
            shownGuidsByProvider.put(widgetProviderClassId, showing);
            // The stored offset is the clamped one, so the next arrow press pages from the offset
            // actually drawn.
            pageOffsetsByWidgetId.put(widgetId, offset);
        }
    }

    /**
     * Redraws every live widget of one provider class, using the settings store for all of them.
     */
    private void updateWidgetsForProvider(Context context, AppWidgetManager manager, String providerClassId, boolean pullDefaultNotesFromServer) {

        //check for auto-update tweaking
        if (AutoUpdater.isAutoUpdateEnabled(context)) {
            if (AutoUpdater.isUpdateCheckDue(context)) {
                AutoUpdater.checkForUpdate(context);
            }
        }

        if (providerClassId != null) {
            ComponentName componentName = new ComponentName(
                    "com.evernote.widget", providerClassId);
            // An empty array means no widget of this class exists; the provider's shown-guid set
            // is then replaced with an empty one.
            int[] allWidgetIds = manager.getAppWidgetIds(componentName);
            Map<Integer, WidgetSettings> settings = WidgetSettingsStore.getAllWidgetSettings(this);
            updateWidgetsForIds(context, manager, providerClassId, pullDefaultNotesFromServer, allWidgetIds, settings);
        }
    }


    /**
     * widgetSettings is a raw map keyed by boxed widget id. Its lookups autobox the int, so the
     * keys must be Integer.
     */
    private void updateWidgetsForIds(Context context, AppWidgetManager manager, String providerClassId, boolean pullDefaultNotesFromServer, int[] allWidgetIds, Map widgetSettings) {
        //clear out shown snippet set
        HashSet allShowing = new HashSet();
        int snippetCount = getSnippetCount(providerClassId);

        StringBuilder sb = new StringBuilder();
        sb.append("Updating Widget for widget ids= ");

        // Log output has a trailing separator, for example "widget ids= 4, 7, ".
        for (int id : allWidgetIds) {
            sb.append(id + ", ");
        }
        Log.d(LOGTAG, sb.toString());

        for (int widgetId : allWidgetIds) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_two_row);

            // A widget with no stored settings is skipped and only logged, so its previous views
            // stay on screen.
            WidgetSettings settings = (WidgetSettings) widgetSettings.get(widgetId);
            if (settings != null) {
                EvernoteWidgetProvider.bindButtonActions(widgetId, context, updateViews, WidgetSnippet4x2Setup.class, settings);

                int offset = 0;

                //if forcing, always default to page 0
                if (!pullDefaultNotesFromServer && pageOffsetsByWidgetId.containsKey(widgetId)) {
                    offset = (Integer) pageOffsetsByWidgetId.get(widgetId);
                }

                allShowing.addAll(populateSnippets(
                        context,
                        widgetId,
                        updateViews,
                        snippetCount,
                        offset,
                        (WidgetSettings) widgetSettings.get(widgetId)));

                Log.d(LOGTAG, " [4x2] updating app widget = " + widgetId);
                manager.updateAppWidget(widgetId, updateViews);

                //remember the page offset for this widget
                pageOffsetsByWidgetId.put(widgetId, offset);
            } else {
                Log.e(LOGTAG, "updateWidgetForIds: widget settings null for widget id = " + widgetId);
            }
        }

        //put this pull guid set back in the map
        shownGuidsByProvider.put(providerClassId, allShowing);
    }

    /**
     * Returns the number of snippet slots: 3 for the snippet provider and 0 for any other name.
     * The id must not be null, because equals is called on it.
     */
    private static int getSnippetCount(String widgetProviderClassId) {
        if (widgetProviderClassId.equals(EvernoteWidgetWSnippetProvider.class.getName())) {
            return 3;
        } else {
            return 0;
        }
    }


    /**
     * Fills updateViews for one widget and returns the guids of the notes drawn. Every install,
     * upgrade, reinstall or pin-lock exit, and the error and not-found screens, return an empty
     * set.
     */
    private Set populateSnippets(Context context, int widgetId, RemoteViews updateViews, int count, int offset, WidgetSettings widgetSettings) {
        String guid, linkedNbGuid, title;

        // All state layouts are hidden first so that exactly one ends up visible. The host may
        // reapply actions to its existing view, and a layout shown last time would otherwise stay
        // shown.
        updateViews.setViewVisibility(R.id.snippet_layout, View.GONE);
        updateViews.setViewVisibility(R.id.pinlock_layout, View.GONE);
        updateViews.setViewVisibility(R.id.install_app_layout, View.GONE);
        updateViews.setViewVisibility(R.id.upgrade_app_layout, View.GONE);
        updateViews.setViewVisibility(R.id.list_failure_layout, View.GONE);
        updateViews.setViewVisibility(R.id.list_deleted_layout, View.GONE);
        updateViews.setViewVisibility(R.id.reinstall_widget_layout, View.GONE);

        // This must come before bindSnippet, which reads the titleTextColor set here.
        applyThemeColors(context, updateViews, widgetSettings);

        // A missing preference reads as -1, which hides the announcement marker; any count above 0
        // shows it.
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("NUM_OF_NEW_ANNOUNCEMENTS", -1) > 0) {
            updateViews.setViewVisibility(R.id.announcement_pad_on, View.VISIBLE);
        } else {
            updateViews.setViewVisibility(R.id.announcement_pad_on, View.GONE);
        }

        Set shownGuids = new HashSet();

        //Check for app and version
        final PackageManager packageManager = context.getPackageManager();
        String packageName = null;
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // leads to the install screen below.
            packageName = MarketUtils.findInstalledPackage(context, MarketApp.EVERNOTE);
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            Log.d(LOGTAG, "internalUpdate() - Evernote App is installed, version=" + packageInfo.versionCode);

            //If this checks out, check that it's a minimum acceptable version
            if (packageInfo != null) { // redundancy
                // Version codes below this threshold show the upgrade screen instead of notes.
                if (packageInfo.versionCode < 14005) {
                    Log.e(LOGTAG, "Evernote App version is not recent enough ");
                    Log.d(LOGTAG, "getEvernoteMarketIntent() app versionName=" + packageInfo.versionName);
                    showUpgradeLayout(context, updateViews);
                    return shownGuids;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOGTAG, "internalUpdate() - Evernote App is NOT installed!");
            showInstallLayout(context, updateViews);
            return shownGuids;
        }

        // The checks run in a fixed order: installed, version, privilege, pin lock, then the note
        // list. Each failure draws its own screen and returns before any notes are read.
        if (!SnippetHelper.hasPrivilege(context)) {
            showReinstallLayout(context, updateViews);
            return shownGuids;
        }

        //show the pin lock screen when a passcode lock is active
        if (SnippetHelper.isPinlockRequired(context)) {
            // The pin-lock screen appears only when a lock is required and shouldShowNotes is
            // false.
            if (!SnippetHelper.shouldShowNotes(context)) {
                showPinlockLayout(context, updateViews);
                return shownGuids;
            }
        }

        // Concatenating with "" turns whatever getUserId returns into a String for the view URI.
        String userId = "" + SnippetHelper.getUserId(context);
        String shardId = SnippetHelper.getShardId(context);

        // This separates a thrown exception, which gets the retry screen, from a null result,
        // which gets the not-found screen with a reconfigure button.
        boolean listFailed = false;

        //get the notes for the configured list
        NoteListInfo noteListInfo = null;
        // fallbackName is set only for notebook, tag and saved-search lists that come back null;
        // it names the kind of list in the not-found message.
        String fallbackName = null;
        try {
            // List types: none or 0 gives recently viewed notes, 1 recently updated, 2 reminders,
            // 3 a notebook, 4 a tag and 5 a saved search, the last three selected by noteListKey.
            // Any other value lists recently updated notes with no filter.
            if (widgetSettings == null || widgetSettings.noteListType == 0) {
                noteListInfo = NoteListUtils.getRecentlyViewedNotes(context, count, offset);
            } else if (widgetSettings.noteListType == 1) {
                // Type 1 passes no key, so no notebook, tag or search is used to narrow the list.
                noteListInfo = NoteListUtils.getRecentlyUpdatedNotes(context, count, offset, widgetSettings.noteListType, null);
            } else if (widgetSettings.noteListType == 2) {
                noteListInfo = NoteListUtils.getRecentlyReminderNotes(context, count, offset);
            } else if (widgetSettings.noteListType == 3) {
                noteListInfo = NoteListUtils.getRecentlyUpdatedNotes(context, count, offset, widgetSettings.noteListType, widgetSettings.noteListKey);

                Log.d(LOGTAG, "returned notebook name of: " + (noteListInfo == null ? null : noteListInfo.getName()));

                if (noteListInfo == null) {
                    fallbackName = getString(R.string.notebook);
                }
            } else if (widgetSettings.noteListType == 4) {
                noteListInfo = NoteListUtils.getRecentlyUpdatedNotes(context, count, offset, widgetSettings.noteListType, widgetSettings.noteListKey);

                Log.d(LOGTAG, "returned tag name of: " + (noteListInfo == null ? null : noteListInfo.getName()));

                if (noteListInfo == null) {
                    fallbackName = getString(R.string.tag);
                }
            } else if (widgetSettings.noteListType == 5) {
                noteListInfo = NoteListUtils.getRecentlyUpdatedNotes(context, count, offset, widgetSettings.noteListType, widgetSettings.noteListKey);

                Log.d(LOGTAG, "returned saved search name of: " + (noteListInfo == null ? null : noteListInfo.getName()));

                if (noteListInfo == null) {
                    fallbackName = getString(R.string.saved_search);
                }
            } else {
                //unknown list type
                noteListInfo = NoteListUtils.getRecentlyUpdatedNotes(context, count, offset);
            }

            if (noteListInfo != null) {
                // The header shows the list name, but only on the first page, because a nonzero
                // offset hides it again below.
                updateViews.setTextViewText(R.id.name, noteListInfo.getName());
                updateViews.setViewVisibility(R.id.name, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.name, View.GONE);
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "Exception while getting note snippets", e);
            listFailed = true;
        }

        if (noteListInfo == null) {
            updateViews.setViewVisibility(R.id.snippet_layout, View.GONE);
            if (listFailed) {
                showLoadError(context, updateViews, widgetId, widgetSettings);
            } else {
                showNotFound(context, updateViews, fallbackName, widgetId, widgetSettings);
            }
        } else {
            updateViews.setViewVisibility(R.id.snippet_layout, View.VISIBLE);
            // Notes fill slots in list order starting at slot 0, and each guid is recorded for the
            // shown-guid maps.
            List<NoteListInfo.NoteInfo> recentNotes = noteListInfo.getNotes();

            int slot = 0;

            for (NoteListInfo.NoteInfo recentNote : recentNotes) {
                guid = recentNote.guid;
                linkedNbGuid = recentNote.linkedNBGuid;
                title = recentNote.title;
                bindSnippet(context, updateViews, title, linkedNbGuid, guid, userId, shardId, slot);
                shownGuids.add(recentNote.guid);
                slot++;
            }

            // Leftover slots are blanked: with 1 note and a count of 3, slots 1 and 2 are cleared
            // so notes from an earlier redraw do not linger.
            for (; slot < count; slot++) {
                bindSnippet(context, updateViews, null, null, null, userId, shardId, slot);
            }

            //handle pseudo-scrolling
            if (offset > 0) {
                updateViews.setViewVisibility(R.id.name, View.GONE);
                updateViews.setViewVisibility(R.id.left_arrow, View.VISIBLE);

                PendingIntent left = PendingIntent.getService(
                        context,
                        0,
                        new Intent("com.evernote.PAGE_BACKWARD")
                                .setClass(context, WidgetProviderService.class)
                                .setData(widgetUpdateUri.buildUpon().appendEncodedPath(String.valueOf(widgetId)).build()),
                        0);

                updateViews.setOnClickPendingIntent(R.id.left_arrow, left);
            } else {
                updateViews.setViewVisibility(R.id.left_arrow, View.GONE);
            }

            // The forward arrow appears only when the list reports more notes beyond this page.
            if (noteListInfo.hasMore()) {
                updateViews.setViewVisibility(R.id.right_arrow, View.VISIBLE);

                PendingIntent right = PendingIntent.getService(
                        context,
                        0,
                        new Intent("com.evernote.PAGE_FORWARD").setClass(context, WidgetProviderService.class).setData(widgetUpdateUri.buildUpon().appendEncodedPath(String.valueOf(widgetId)).build()),
                        0);
                updateViews.setOnClickPendingIntent(R.id.right_arrow, right);
            } else {
                updateViews.setViewVisibility(R.id.right_arrow, View.GONE);
            }
        }

        return shownGuids;
    }

    /**
     * slot is the snippet slot, 0 to 2. Any other value leaves every view id at 0.
     */
    private void bindSnippet(Context context, RemoteViews updateViews, String title, String linkedNbGuid, String guid, String userId, String shardId, int slot) {
        // Each view id starts at 0, and the switch below overwrites all seven for slots 0 to 2.
        int highlight_overlay = 0;
        int pictureSmall = 0;
        int picture = 0;
        int content = 0;
        int pictureFull = 0;
        int snippetLayout = 0;
        int titleId = 0;

        switch (slot) {
            case 0:
                highlight_overlay = R.id.snippet_0_highlight_overlay;
                pictureSmall = R.id.snippet_0_picture_half;
                picture = R.id.snippet_0_picture;
                content = R.id.snippet_0_content;
                pictureFull = R.id.snippet_0_picture_full;
                snippetLayout = R.id.snippet_0;
                titleId = R.id.snippet_0_title;
                break;
            case 1:
                highlight_overlay = R.id.snippet_1_highlight_overlay;
                pictureSmall = R.id.snippet_1_picture_half;
                picture = R.id.snippet_1_picture;
                content = R.id.snippet_1_content;
                pictureFull = R.id.snippet_1_picture_full;
                snippetLayout = R.id.snippet_1;
                titleId = R.id.snippet_1_title;
                break;
            case 2:
                highlight_overlay = R.id.snippet_2_highlight_overlay;
                pictureSmall = R.id.snippet_2_picture_half;
                picture = R.id.snippet_2_picture;
                content = R.id.snippet_2_content;
                pictureFull = R.id.snippet_2_picture_full;
                snippetLayout = R.id.snippet_2;
                titleId = R.id.snippet_2_title;
                break;
        }

        if (guid == null) {
            //we didn't get any notes for this snippet
            //Note we still have to set a pending intent, otherwise previously set notes will trigger
            updateViews.setTextViewText(titleId, " ");
            updateViews.setTextViewText(content, " ");
            updateViews.setViewVisibility(content, View.VISIBLE);
            updateViews.setViewVisibility(picture, View.GONE);
            updateViews.setViewVisibility(pictureFull, View.GONE);
            updateViews.setViewVisibility(pictureSmall, View.GONE);

            // The empty slot gets a click target that does nothing visible, which replaces the
            // note link an earlier redraw may have left on snippetLayout.
            PendingIntent pendingIntentToNotesList = PendingIntent.getBroadcast(
                    context,
                    0,
                    new Intent("com.evernote.action.DUMMY_ACTION"),
                    0);

            updateViews.setOnClickPendingIntent(snippetLayout, pendingIntentToNotesList);
        } else {
            // The view URI combines the note guid, its linked notebook guid, the user id and the
            // shard id, and the intent below opens it.
            Uri uri = ViewUris.buildViewUri(guid, linkedNbGuid, userId, shardId);

            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an activity
            // context. The click is bound to the highlight overlay, not to snippetLayout.
            PendingIntent pendingIntentShort = PendingIntent.getActivity(
                    context,
                    0,
                    new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setData(uri),
                    0);

            updateViews.setOnClickPendingIntent(highlight_overlay, pendingIntentShort);

            updateViews.setViewVisibility(titleId, View.VISIBLE);
            updateViews.setTextViewText(titleId, title);

            // A null snippet leaves the title showing but blanks the content and hides both
            // pictures.
            NoteSnippet snippetInfo = SnippetHelper.loadSnippet(context, linkedNbGuid, guid);
            if (snippetInfo == null) {
                //snippet info not found
                updateViews.setTextViewText(content, " ");
                updateViews.setViewVisibility(content, View.VISIBLE);
                updateViews.setViewVisibility(picture, View.GONE);
                updateViews.setViewVisibility(pictureFull, View.GONE);
            } else {
                // All pictures are reset before choosing one; pictureFull is set INVISIBLE, which
                // keeps its space in the layout, while the others are set GONE.
                updateViews.setViewVisibility(picture, View.GONE);
                updateViews.setViewVisibility(pictureFull, View.INVISIBLE);
                updateViews.setViewVisibility(pictureSmall, View.GONE);

                updateViews.setTextColor(titleId, titleTextColor);
                // The content starts at the line count from the resource; a small preview picture
                // later overrides this to 2 lines.
                updateViews.setInt(content, "setMinLines", this.getResources().getInteger(R.integer.widget_snippet_content_num_lines));
                updateViews.setInt(content, "setMaxLines", this.getResources().getInteger(R.integer.widget_snippet_content_num_lines));
                boolean showText = false;
                updateViews.setViewVisibility(content, View.VISIBLE);
                // Whitespace-only snippets count as empty, so "   " has a trimmed length of 0 and
                // shows a blank line.
                showText = !TextUtils.isEmpty(snippetInfo.snippet) && TextUtils.getTrimmedLength(snippetInfo.snippet) > 0;
                if (showText) {
                    // Html.fromHtml renders any markup in the snippet as styled text.
                    updateViews.setTextViewText(content, Html.fromHtml(snippetInfo.snippet));
                } else {
                    updateViews.setTextViewText(content, " ");
                }

                if (!TextUtils.isEmpty(snippetInfo.thumbnailType)) {
                    //snippet has an attachment type, try to load its image
                    int size = 0;
                    // Previewable types get the full-size dimension and others the smaller one,
                    // and the thumbnail is requested as a square of that size.
                    if (SnippetHelper.isPreviewableMimeType(snippetInfo.thumbnailType)) {
                        size = context.getResources().getDimensionPixelSize(R.dimen.widget_snippet_image_full_size);
                    } else {
                        size = context.getResources().getDimensionPixelSize(R.dimen.widget_snippet_image_size);
                    }

                    // The boolean flag tells the loader whether the note belongs to a linked
                    // notebook.
                    Bitmap bitmap = SnippetHelper.getSnippetThumbnail(context, guid, linkedNbGuid != null, snippetInfo.thumbnailType, size, size);

                    boolean usedFallbackIcon = false;
                    // Only video types with no thumbnail fall back to the attachment icon. The
                    // cast assumes that drawable resource is a bitmap.
                    if (bitmap == null && snippetInfo.thumbnailType.startsWith("video")) {
                        bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attach_file)).getBitmap();
                        usedFallbackIcon = true;
                    }

                    if (bitmap != null) {
                        // A real preview image goes in the small picture beside two lines of text.
                        // A fallback icon or a non-previewable thumbnail is shown in the large
                        // picture, and only when there is no text, so with text present no picture
                        // appears.
                        if (SnippetHelper.isPreviewableMimeType(snippetInfo.thumbnailType) && !usedFallbackIcon) {
                            //show the image beside two lines of text
                            updateViews.setInt(content, "setMinLines", 2);
                            updateViews.setInt(content, "setMaxLines", 2);
                            updateViews.setViewVisibility(pictureSmall, View.VISIBLE);
                            updateViews.setBitmap(pictureSmall, "setImageBitmap", bitmap);
                        } else {
                            if (!showText) {
                                //only show the picture if there's no text
                                updateViews.setViewVisibility(picture, View.VISIBLE);
                                updateViews.setBitmap(picture, "setImageBitmap", bitmap);
                            }
                        }
                    } else {
                        updateViews.setViewVisibility(picture, View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The reinstall screen's button opens the system list of installed applications.
     */
    private static void showReinstallLayout(Context context, RemoteViews updateViews) {
        updateViews.setViewVisibility(R.id.reinstall_widget_layout, View.VISIBLE);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
                0);

        updateViews.setOnClickPendingIntent(R.id.uninstall_button, pendingIntent);
    }

    /**
     * The install and upgrade screens share the same market broadcast and differ only in which
     * layout and button they use.
     */
    private static void showInstallLayout(Context context, RemoteViews updateViews) {
        updateViews.setViewVisibility(R.id.install_app_layout, View.VISIBLE);

        PendingIntent pendingIntentToMarket = createAppMarketIntent(context);
        updateViews.setOnClickPendingIntent(R.id.install_app_button, pendingIntentToMarket);
    }

    private static void showUpgradeLayout(Context context, RemoteViews updateViews) {
        updateViews.setViewVisibility(R.id.upgrade_app_layout, View.VISIBLE);

        PendingIntent pendingIntentToMarket = createAppMarketIntent(context);
        updateViews.setOnClickPendingIntent(R.id.update_app_button, pendingIntentToMarket);
    }

    /**
     * Request code 0 and flags 0 mean every call yields an equal PendingIntent, as long as the
     * broadcast intent built by MarketUtils is equal each time.
     */
    private static PendingIntent createAppMarketIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                MarketUtils.getInstallBroadcastIntent(context, MarketApp.EVERNOTE),
                0);
    }

    /**
     * The unlock button opens the security preferences activity named by this action.
     */
    private static void showPinlockLayout(Context context, RemoteViews updateViews) {
        updateViews.setViewVisibility(R.id.pinlock_layout, View.VISIBLE);

        PendingIntent pendingIntentToApp = PendingIntent.getActivity(
                context,
                0,
                new Intent("com.evernote.action.SECURITY_PREFERENCES"),
                0);

        updateViews.setOnClickPendingIntent(R.id.pinlock_button, pendingIntentToApp);
    }

    /**
     * Formats the not-found message with the kind of list that was missing, and binds the
     * reconfigure button to this widget's settings screen.
     */
    private void showNotFound(Context context, RemoteViews updateViews, String tvelementname, int widgetId, WidgetSettings settings) {
        updateViews.setViewVisibility(R.id.list_deleted_layout, View.VISIBLE);
        updateViews.setTextViewText(R.id.list_deleted_text, String.format(getString(R.string.not_found_format), tvelementname));
        updateViews.setOnClickPendingIntent(
                R.id.reconfigure_button,
                PendingIntentUtils.getWidgetSettingsPendingIntent(context, WidgetSnippet4x2Setup.class, widgetId, settings));
    }

    /**
     * The retry button re-sends a widget update for this widget; if no intent comes back, the
     * button keeps no click action.
     */
    private static void showLoadError(Context context, RemoteViews updateViews, int widgetId, WidgetSettings widgetSettings) {
        updateViews.setViewVisibility(R.id.list_failure_layout, View.VISIBLE);
        PendingIntent broadcastIntent = PendingIntentUtils.getWidgetUpdateIntent(context, EvernoteWidgetWSnippetProvider.class, widgetId, widgetSettings);
        Log.d(LOGTAG, "showListLoadingError widgetId=" + widgetId + " pendingIntent=" + broadcastIntent + "-------------------------------------------------");
        if (broadcastIntent != null) {
            updateViews.setOnClickPendingIntent(R.id.try_again_button, broadcastIntent);
        }
    }

    /**
     * Sets colors and images
     */
    private static void applyThemeColors(Context context, RemoteViews updateViews, WidgetSettings settings) {
        // With null settings nothing here runs, so the backgrounds, dividers, arrow images and
        // static colours keep their earlier values.
        if (settings != null) {
            titleTextColor = contentTextColor = 0;

            //hide both backgrounds; the switch below shows one
            updateViews.setViewVisibility(R.id.snippet_layout_bg_white, View.GONE);
            updateViews.setViewVisibility(R.id.snippet_layout_bg_black, View.GONE);

            // bottomStyle 1 picks the dark theme; every other value picks the default light theme.
            switch (settings.bottomStyle) {
                case 1:
                    titleTextColor = context.getResources().getColor(R.color.dark_theme_title);
                    contentTextColor = context.getResources().getColor(R.color.dark_theme_content);

                    updateViews.setViewVisibility(R.id.snippet_layout_bg_black, View.VISIBLE);

                    updateViews.setViewVisibility(R.id.snippet_divider_1_light, View.GONE);
                    updateViews.setViewVisibility(R.id.snippet_divider_1_dark, View.VISIBLE);

                    updateViews.setViewVisibility(R.id.snippet_divider_2_light, View.GONE);
                    updateViews.setViewVisibility(R.id.snippet_divider_2_dark, View.VISIBLE);

                    break;
                default:
                    titleTextColor = context.getResources().getColor(R.color.default_theme_title);
                    contentTextColor = context.getResources().getColor(R.color.default_theme_content);

                    updateViews.setViewVisibility(R.id.snippet_layout_bg_white, View.VISIBLE);

                    updateViews.setViewVisibility(R.id.snippet_divider_1_light, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.snippet_divider_1_dark, View.GONE);

                    updateViews.setViewVisibility(R.id.snippet_divider_2_light, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.snippet_divider_2_dark, View.GONE);
                    break;
            }

            //apply the theme colors to every snippet
            updateViews.setTextColor(R.id.snippet_0_title, titleTextColor);
            updateViews.setTextColor(R.id.snippet_0_content, contentTextColor);

            updateViews.setTextColor(R.id.snippet_1_title, titleTextColor);
            updateViews.setTextColor(R.id.snippet_1_content, contentTextColor);

            updateViews.setTextColor(R.id.snippet_2_title, titleTextColor);
            updateViews.setTextColor(R.id.snippet_2_content, contentTextColor);

            // Only the arrow images are set here; populateSnippets decides whether each arrow is
            // visible and what it does.
            updateViews.setImageViewResource(R.id.left_arrow, R.drawable.widget_arrow_left);
            updateViews.setImageViewResource(R.id.right_arrow, R.drawable.widget_arrow_right);
        }
    }
}
