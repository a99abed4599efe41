/*
 * Handles list-widget clicks on the IntentService worker thread. It picks one action from the
 * redirect intent's extras in a fixed priority. EXTRA_VIEW_NOTE opens the note URI,
 * EXTRA_CHANGE_DATE opens a headless date picker for the note, EXTRA_REMINDER_DONE_UNDONE asks a
 * reminder service to mark the note done or undone, and EXTRA_QUICK_REMINDER opens a
 * quick-reminder screen. Only the first non-empty extra is acted on, and any exception is logged
 * instead of propagated.
 */
package com.evernote.widget;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;

public class EvernoteWidgetListClickActionService extends IntentService {

	public EvernoteWidgetListClickActionService() {
		super("EvernoteWidgetListClickActionService");
	}
	
	@Override
	protected void onHandleIntent(Intent redirectIntent) {
        try {
            if (redirectIntent == null) {
                Log.e("EVWidget-EvernoteWidgetListClickActionService", "intent is null");
                return;
            }
            // view a note in the actual evernote app
            String note_uri = redirectIntent.getStringExtra("EXTRA_VIEW_NOTE");
            if (!TextUtils.isEmpty(note_uri)) {
            	Uri uri = Uri.parse(note_uri);
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                final Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(uri);
                intent.putExtra("EXTRA_DISMISS_KEYGUARD", true);
                getApplicationContext().startActivity(intent);
            } else {
            	String note_guid = redirectIntent.getStringExtra("EXTRA_CHANGE_DATE");
            	if (!TextUtils.isEmpty(note_guid)) {
    	            Intent intent = new Intent("com.evernote.ui.datetimepicker.action.HEADLESS_MODE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	            // -1 is the default when EXTRA_DATE is absent, so the picker then gets no
    	            // date; an explicit value of -1 is dropped the same way.
    	            long time = redirectIntent.getLongExtra("EXTRA_DATE", -1);
    	            if (time != -1) {
    	            	intent.putExtra("EXTRA_DATE", time);
    	            }
    	            intent.putExtra("EXTRA_NOTE_GUID", note_guid);
    	            getApplicationContext().startActivity(intent);
            	} else {
            		note_guid = redirectIntent.getStringExtra("EXTRA_REMINDER_DONE_UNDONE");
            		if (!TextUtils.isEmpty(note_guid)) {
            			Intent intent = null;
            			// A missing EXTRA_REMINDER_MARK_COMPLETE counts as false and selects
            			// MARK_UNDONE.
            			if (redirectIntent.getBooleanExtra("EXTRA_REMINDER_MARK_COMPLETE", false)) {
            				intent = new Intent("com.evernote.client.ReminderService.action.MARK_DONE"); 
            			} else {
            				intent = new Intent("com.evernote.client.ReminderService.action.MARK_UNDONE");
            			}
	   	              	intent.putExtra("EXTRA_REMINDER_NOTE_GUID", note_guid);
	   	              	// A service intent must name its app (Android from targetSdkVersion 21, Robolectric at any)
	   	              	intent.setPackage(MarketUtils.findInstalledPackage(this, MarketApp.EVERNOTE));
	   		            getApplicationContext().startService(intent);
            		} else {
                		// Reached only when all three string extras are empty or missing; a false
                		// or absent flag ends the call with nothing started.
                		Boolean isQuickReminder = redirectIntent.getBooleanExtra("EXTRA_QUICK_REMINDER", false);
                		if (isQuickReminder) {
	   		            	Intent quickRemindIntent = new Intent("com.evernote.widget.action.CREATE_NEW_QUICK_REMINDER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   		            	getApplicationContext().startActivity(quickRemindIntent);
                		}
            		}
            	}
            }
        } catch (Exception e) {
            Log.e("EVWidget-EvernoteWidgetListClickActionService", "exception in EvernoteWidgetListClickActionService", e);
        }
	}

}
