/*
 * Builds a notification through the SDK-appropriate NotificationStrategy and posts it with
 * NotificationManager, so callers need only pass content, target type, intent and optional
 * settings.
 */
package com.evernote.common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Handles triggering of notifications, building them with the notification strategy
 * that fits the Android version.
 */
public final class Notifier {
	
	public static void show(Context context, CharSequence contentTitle, CharSequence contentText,  
			NotificationTarget type, Intent intent, NotificationOptions... options){
		
		Notification notification = createNotification(context, contentTitle, contentText, type, intent, options);
		NotificationManager notMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		// Every call posts with the same id, 101, so each new notification from this class
		// replaces the one already shown instead of appearing beside it.
		notMgr.notify(101, notification);
	}
	
	private static Notification createNotification(Context context, CharSequence contentTitle, CharSequence contentText,  
			NotificationTarget type, Intent intent, NotificationOptions... options) {
		
		return NotificationStrategy.getInstance().buildNotification(context, contentTitle, contentText, type, intent, options);
	}
}
