/*
 * Plain mutable holder of an action's int icon, its title and the PendingIntent it carries.
 */
package com.evernote.common.util;

import android.app.PendingIntent;

/**
 * One action button of a notification, added by ModernNotificationStrategy.
 */
public final class NotificationAction {
	
	public int icon;
	public CharSequence title;
	public PendingIntent actionIntent;
}
