/*
 * Picks a notification builder by SDK level and caches it in a static field, so every caller in
 * the process shares one instance. Subclasses turn the title, text, target type, intent and
 * options into a Notification.
 */
package com.evernote.common.util;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class NotificationStrategy {
	
	private static NotificationStrategy instance;
	
	public static NotificationStrategy getInstance() {
		if(instance == null) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				instance = new LegacyNotificationStrategy();
			} else {
				instance = new ModernNotificationStrategy();
			}
		}
		return instance;
	}
	
	public abstract Notification buildNotification(Context context, CharSequence contentTitle, CharSequence contentText,
				NotificationTarget type, Intent intent, NotificationOptions... options);	
}
