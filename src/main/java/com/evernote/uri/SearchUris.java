/*
 * Holds the search URI under the provider base URI.
 */
package com.evernote.uri;

import android.net.Uri;

public final class SearchUris {
	
	public static final Uri searchUri = Uri.withAppendedPath(ProviderConstants.contentUri, "search");
}
