/*
 * Receives a broadcast, uses the EXTRA_CALLING_APP_ID extra to confirm it was sent for the app
 * this code runs in, then either installs the app named by EXTRA_APP_ID or updates the current
 * app, depending on the action. All real work goes to MarketUtils; the receiver only filters and
 * dispatches.
 */
package com.evernote.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;

/**
 * Handles install and upgrade broadcasts addressed to the current app.
 */
public class AndroidCommonReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("AndroidCommonReceiver", "onReceive() action=" + action);

		Bundle extras = intent.getExtras();
		if(extras != null && extras.containsKey("EXTRA_CALLING_APP_ID")) {
			try {
				int callingAppId = extras.getInt("EXTRA_CALLING_APP_ID");
				MarketApp callingApp = MarketApp.fromOrdinal(callingAppId);
				
				MarketApp currentApp = MarketUtils.getCurrentApp(context);
				// Broadcasts with these actions can reach several apps, so comparing the resolved
				// app values lets each app ignore ones aimed at another before the action is even
				// examined.
				if(callingApp != currentApp) {
					Log.d("AndroidCommonReceiver", "received common broadcast but was from/for another app");
					return;
				}
				
				if(action != null) {
					if(action.equals("com.evernote.common.ACTION_INSTALL_BROADCAST")) {
						// An install broadcast without EXTRA_APP_ID, or whose id resolves to null,
						// does nothing.
						if(extras.containsKey("EXTRA_APP_ID")) {
							int appId = extras.getInt("EXTRA_APP_ID");
							MarketApp marketApp = MarketApp.fromOrdinal(appId);
							if(marketApp != null) {
								if(action.equals("com.evernote.common.ACTION_INSTALL_BROADCAST")) {
									MarketUtils.installApp(context, marketApp);
								}
							}
						}
					} else if(action.equals("com.evernote.common.ACTION_UPGRADE_BROADCAST")) {
						MarketUtils.updateCurrentApp(context);
					}
				}
			} catch(IllegalArgumentException e) {
				// An IllegalArgumentException while resolving either id is logged and the
				// broadcast is dropped.
				Log.e("AndroidCommonReceiver", "error parsing app id", e);
			}
		} else {
			Log.e("AndroidCommonReceiver", "no extras!");
		}
	}
}
