/*
 * Holds the content URI for the announcements count, one segment under the provider base URI.
 */
package com.evernote.uri;

import android.net.Uri;

public final class AnnouncementUris {
	
	public static final Uri announcementsCountUri = Uri.withAppendedPath(ProviderConstants.contentUri, "announcementscount");
}
