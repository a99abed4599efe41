/*
 * Turns app broadcasts into refresh requests for the widget services. onReceive maps the action
 * either to one direct request, which uses the action itself as the cause, or to a set of list
 * refreshes, each flagged by a boolean and tagged with a cause string. startUpdateService sends
 * each request to WidgetProviderService, with CAUSE_OF_UPDATE set to the cause. On Honeycomb or
 * later it first sends the same request to EvernoteWidgetListService. Actions that match no branch
 * start nothing.
 */
package com.evernote.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.cache.thumbnail.RemoteViewsCompat;
import com.evernote.widget.utils.IThumbnailCache;
import com.evernote.widget.utils.ListWidgetUtils;

public class WidgetUpdateReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String     action;
    String     extraData    = null;

    boolean    bSendReminder     = false;
    boolean    bSendRecentList   = false;
    boolean    bSendTags         = false;
    boolean    bSendNotebooks    = false;
    boolean    bSendList         = false;
    boolean    bSendSearch       = false;
    // When set, the action string alone is sent as the cause and all per-list flags are ignored.
    boolean    bDirectService          = false;
    String     reminderCause    = null;
    String     tagsCause        = null;
    String     recentListCause  = null;
    String     notebooksCause   = null;
    String     listCause        = null;
    String     searchCause      = null;

    action = intent.getAction();
    Log.d("EVWidget-WidgetUpdateReceiver", "WidgetUpdateReceiver action  = " + action);

    if ("com.evernote.action.SAVE_NOTE_DONE".equals(action))
    {
      // A reminder change always refreshes the reminder list. A title change does so only when
      // ListWidgetUtils.isReminderSetForNote finds a reminder on the note.
      if (intent.getBooleanExtra("reminder_changed", false))
      {
        bSendReminder = true;
        reminderCause = "EXTRA_REFRESH_REMINDER_LIST";
      } 
      else if (intent.getBooleanExtra("EXTRA_TITLE_CHANGED", false))
      {
        final String noteGuid = intent.getStringExtra("note_guid");
        // An empty or missing note_guid skips the lookup, so no reminder refresh is sent.
        if (!TextUtils.isEmpty(noteGuid))
        {
          bSendReminder = ListWidgetUtils.isReminderSetForNote(context, noteGuid);
          if (bSendReminder)
            reminderCause = "EXTRA_REFRESH_REMINDER_LIST";
        }
      }

      // After any saved note, all other lists are refreshed as well, whatever the extras said.
      notebooksCause  = "EXTRA_REFRESH_NB_LIST";
      recentListCause = "com.evernote.action.ACTION_RECENT_NOTES_CHANGED";
      tagsCause       = "EXTRA_TAGS_CHANGED";
      listCause       = "EXTRA_REFRESH_LIST";
      searchCause     = "EXTRA_REFRESH_SEARCH_LIST";
      bSendRecentList = true;
      bSendNotebooks  = true;
      bSendTags       = true;
      bSendList       = true;
      bSendSearch     = true;
    }
    else if ("com.evernote.action.REMINDER_UPDATED".equals(action) || "com.evernote.action.REMINDER_VIEW_ORDER_CHANGED".equals(action))
    {
      bSendReminder = true;
      reminderCause = "EXTRA_REFRESH_REMINDER_LIST";
    }
    else if ("com.evernote.action.ACTION_RECENT_NOTES_CHANGED".equals(action))
    {
      bSendRecentList = true;
      recentListCause = "com.evernote.action.ACTION_RECENT_NOTES_CHANGED";
    }
    else if ("com.evernote.action.CHUNK_DONE".equals(action))
    {
      bSendNotebooks  = true;
      bSendTags       = true;
      bSendList       = true;
      bSendSearch     = true;
      notebooksCause  = "EXTRA_REFRESH_NB_LIST";
      tagsCause       = "EXTRA_TAGS_CHANGED";
      listCause       = "EXTRA_REFRESH_LIST";
      searchCause     = "EXTRA_REFRESH_SEARCH_LIST";
    }
    else if ("com.evernote.action.THUMBNAIL_DONE".equals(action))
    {
      final String noteGuid = intent.getStringExtra("note_guid");
      // The thumbnail cache is used only on Honeycomb or later; the note's cached entry is removed
      // before the list refreshes below are sent.
      if (noteGuid != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
        IThumbnailCache cache = RemoteViewsCompat.getThumbnailCacheCompat();
        if (cache != null)
          cache.remove(noteGuid);
      }

      notebooksCause  = "EXTRA_REFRESH_NB_LIST";
      recentListCause = "com.evernote.action.ACTION_RECENT_NOTES_CHANGED";
      tagsCause       = "EXTRA_TAGS_CHANGED";
      listCause       = "EXTRA_REFRESH_LIST";
      searchCause     = "EXTRA_REFRESH_SEARCH_LIST";
      bSendRecentList = true;
      bSendNotebooks  = true;
      bSendTags       = true;
      bSendList       = true;
      bSendSearch     = true;
    }
    else if ("com.evernote.action.APP_STARTED".equals(action))
    {
      bDirectService = true;
    }
    else if ("com.evernote.action.LOGOUT_DONE".equals(action))
    {
      bDirectService = true;
    }
    else if ("com.evernote.action.SEARCH_RESULT_RECEIVED".equals(action)) 
    {
      bSendSearch  = true;
      // The query reaches only the search refresh, as EXTRA_UPDATE_DATA.
      extraData = intent.getStringExtra("SEARCH_QUERY_STRING");
      searchCause = "EXTRA_REFRESH_SEARCH_LIST";
    } 
    else if ("com.evernote.action.LOGIN_RESULT".equals(action)) 
    {
      // Any status other than 1, including a missing one read as -1, ends handling with no
      // request.
      if (intent.getIntExtra("status", -1) == 1) 
      {
        bDirectService = true;
      }
      else
      {
        return;
      }
    }
    else if ("com.evernote.action.ACTION_PINLOCK_STATE_CHANGE".equals(action) || "com.evernote.action.ACTION_PIN_SHOW_WIDGET_CHANGED".equals(action)) 
    {
      bDirectService = true;
    }
    else if ("com.evernote.action.NEW_ANNOUNCEMENTS".equals(intent.getAction()) || "com.evernote.action.ANNOUNCEMENTS_NEW_COUNT_CHANGE".equals(intent.getAction())) 
    {
      // Without the count extra nothing is sent. When the count differs from the stored one, the
      // new count is saved and the action becomes the widget announcements update. This includes
      // the first time, when nothing is stored and -1 is read. Example: stored 2, received 3
      // stores 3 and sends; received 2 sends nothing.
      if (intent.hasExtra("ExtraNewSinceLastLaunch")) 
      {
        final int newCount           = intent.getIntExtra("ExtraNewSinceLastLaunch", 0);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        final int count = pref.getInt("NUM_OF_NEW_ANNOUNCEMENTS", -1);
        if (newCount != count) 
        {
          // apply() writes the preference in the background, so the service request below does not
          // wait on it.
          pref.edit().putInt("NUM_OF_NEW_ANNOUNCEMENTS", newCount).apply();

          bDirectService = true;
          action = "com.evernote.widget.action.WIDGET_ANNOUNCEMENTS_UPDATE";
        }
      }
    }

    if (bDirectService) 
    {
      Log.d("EVWidget-WidgetUpdateReceiver", "WidgetUpdateReceiver calling service for   = " + action);
      startUpdateService(context, action, null);
    }
    else 
    {
      // Each flagged list gets its own request, in the fixed order reminder, recent, tags,
      // notebooks, list, search; only search carries extraData. Example: CHUNK_DONE sends four
      // requests, tags, notebooks, list, then search.
      if (bSendReminder)
      {
        startUpdateService(context, reminderCause , null);
      }

      if (bSendRecentList)
      {
        startUpdateService(context, recentListCause , null);
      }

      if (bSendTags)
      {
        startUpdateService(context, tagsCause , null);
      }

      if (bSendNotebooks)
      {
        startUpdateService(context, notebooksCause , null);
      }

      if (bSendList) 
      {
        startUpdateService(context, listCause , null);
      }

      if (bSendSearch)
      {
        startUpdateService(context, searchCause, extraData);
      }
    }
  }

  private static void startUpdateService(Context context, String cause, String extraData)
  {
    // On Honeycomb or later, the list service gets the same cause and data before the provider
    // service does.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
    {
      Intent listIntent = new Intent(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class)
                            .putExtra("CAUSE_OF_UPDATE", cause);
      if (extraData != null)
        listIntent.putExtra("EXTRA_UPDATE_DATA", extraData);

      context.startService(listIntent);
    }

    Intent intent = new Intent(Intent.ACTION_RUN).setClass(context, WidgetProviderService.class)
                            .putExtra("CAUSE_OF_UPDATE", cause);
    if (extraData != null)
      intent.putExtra("EXTRA_UPDATE_DATA", extraData);

    context.startService(intent);

    // For the announcements cause, the widgets are also updated directly through
    // EvernoteWidgetProvider.updateAllWidgets after the service start.
    if ("com.evernote.widget.action.WIDGET_ANNOUNCEMENTS_UPDATE".equals(cause)) 
    {
      EvernoteWidgetProvider.updateAllWidgets(context);
    }
  }
}
