/*
 * Handles only the locale-changed broadcast and ignores null or other intents. It logs the new
 * language and country, clears pending widget updates in EvernoteWidgetListService, then sends the
 * com.evernote.action.SAVE_NOTE_DONE broadcast. Any exception on that path is logged and not
 * rethrown.
 */
package com.evernote.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

final class LocaleChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "EVWidget-WidgetApp";

	final WidgetApp app;

	LocaleChangeReceiver(WidgetApp app) {
		super();
		this.app = app;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
			try {
			    Locale locale = Locale.getDefault();
				Log.i(TAG, "locale changed to " + locale.getLanguage() + " , " + locale.getCountry());
				EvernoteWidgetListService.clearAllWidgetUpdates();
				context.sendBroadcast(new Intent("com.evernote.action.SAVE_NOTE_DONE"));
				Log.i(TAG, "locale changed update broadcast sent out");

			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}
}
