/*
 * Holds the URI for recently viewed personal notes under the provider base.
 */
package com.evernote.uri;

import android.net.Uri;

public final class RecentlyViewedPersonalUris {
	
	public static final Uri recentlyViewedPersonalNotesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "recentlyviewedpersonalnotes");
}
