/*
 * Holds the reminder notes URI under the provider base URI.
 */
package com.evernote.uri;

import android.net.Uri;

public final class ReminderUris {
	
	public static final Uri reminderNotesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "remindernotes");
}
