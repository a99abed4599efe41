/*
 * Holds optional settings that a NotificationStrategy applies on top of the title, text and
 * intent, while subclasses select expanded styles. The fields are public and read directly by the
 * strategies; the legacy strategy uses only number and deleteIntent.
 */
package com.evernote.common.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationOptions {
	
	public final int PRIORITY_MAX = Notification.PRIORITY_MAX;
	public final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
	public final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
	public final int PRIORITY_LOW = Notification.PRIORITY_LOW;
	public final int PRIORITY_MIN = Notification.PRIORITY_MIN;
	
	public String subText;
	/**
	 * This is read only by the modern strategy on Jelly Bean and later.
	 */
	public int priority = PRIORITY_DEFAULT;
	public List actions = new ArrayList();
	public Bitmap largeIcon = null;
	public int number = 0;
	public String contentInfo = null;
	public PendingIntent deleteIntent = null;
}
