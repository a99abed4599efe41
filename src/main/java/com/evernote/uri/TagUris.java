/*
 * Holds the tags URI under the provider base URI.
 */
package com.evernote.uri;

import android.net.Uri;

public final class TagUris {
	
	public static final Uri tagsUri = Uri.withAppendedPath(ProviderConstants.contentUri, "tags");
}
