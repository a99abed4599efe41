/*
 * Holds the recently viewed notes URI and the linked notebook and note guid columns read from it.
 */
package com.evernote.uri;

import android.net.Uri;

public final class RecentlyViewedUris {
	
	public static final Uri recentlyViewedNotesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "recentlyviewednotes");
	public static final String[] recentlyViewedColumns = {"linked_notebook_guid", "note_guid"};
}
