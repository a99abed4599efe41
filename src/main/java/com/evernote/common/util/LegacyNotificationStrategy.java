/*
 * Builds notifications with the pre-Honeycomb Notification constructor and setLatestEventInfo;
 * NotificationStrategy.getInstance selects this class on older SDKs. Only the first options object
 * is read, and only its number and deleteIntent take effect here.
 */
package com.evernote.common.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.evernote.widget.R;

public final class LegacyNotificationStrategy extends NotificationStrategy {
	
	@Override
	public final Notification buildNotification(Context context, CharSequence contentTitle, CharSequence contentText,
					NotificationTarget type, Intent intent, NotificationOptions... optionsVarArgs) {
		NotificationOptions options = null;
		if(optionsVarArgs != null && optionsVarArgs.length > 0) {
			options = optionsVarArgs[0];
		}
		
		PendingIntent contentIntent = null;
		if(intent != null) {
			switch(type) {
				case ACTIVITY: {
					contentIntent = PendingIntent.getActivity(context, 0, intent, 0); 	
					break;
				}
				case BROADCAST: {
					contentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
					break;
				}
			}
		}
		
		// When no intent was given, or the type matched neither case, a broadcast for DUMMY_ACTION
		// is used so that the notification always carries a content intent.
		if(contentIntent == null) {
			// create dummy intent
			Intent dummyIntent = new Intent("com.evernote.common.action.DUMMY_ACTION");
			contentIntent = PendingIntent.getBroadcast(context, 0, dummyIntent, 0);
		}
		
		Notification notification = new Notification(R.drawable.cmn_ic_statusbar_avail, 
				contentTitle, System.currentTimeMillis());
		// The LED blinks green, 300 ms on and 1000 ms off, and auto-cancel removes the
		// notification once it is tapped.
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if(options != null) {
			// Counts of 0 or 1 leave the field unset, so a number shows only from 2 upward.
			if(options.number > 1) {
				notification.number = options.number; 
			}
			
			if(options.deleteIntent != null) {
				notification.deleteIntent = options.deleteIntent;
			}
		}
		
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		return notification;
	}
}
