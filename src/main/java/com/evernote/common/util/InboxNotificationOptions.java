/*
 * Options that make the modern strategy render an inbox-style expanded notification, with an
 * optional big title and one added line per entry in lines.
 */
package com.evernote.common.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class InboxNotificationOptions extends NotificationOptions {
	
	public CharSequence title;
	public List lines = new ArrayList();
}
