/*
 * Adds a long CharSequence to NotificationOptions, with lint's NewApi check silenced for a
 * Honeycomb target.
 */
package com.evernote.common.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class BigTextOptions extends NotificationOptions {
	
	public CharSequence bigText;
}
