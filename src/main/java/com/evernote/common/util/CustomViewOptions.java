/*
 * Adds a RemoteViews content layout to NotificationOptions, with lint's NewApi check silenced for
 * a Honeycomb target.
 */
package com.evernote.common.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.widget.RemoteViews;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class CustomViewOptions extends NotificationOptions {
	
	public RemoteViews contentView;
}
