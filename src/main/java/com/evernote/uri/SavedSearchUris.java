/*
 * Holds the saved searches URI under the provider base URI.
 */
package com.evernote.uri;

import android.net.Uri;

public final class SavedSearchUris {
	
	public static final Uri savedSearchesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "savedsearches");
}
