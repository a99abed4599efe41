/*
 * Builds the thumbnail-data URI for a linked note, linkednotes/<guid>/thumbnail/data, inserting
 * the guid unescaped.
 */
package com.evernote.uri;

import android.net.Uri;

public final class LinkedNoteThumbnailUris extends ResourceThumbnailUris {
	
	public static Uri buildThumbnailUri(String noteGuid) {
	    return LinkedNoteUris.linkedNotesUri.buildUpon().appendEncodedPath(noteGuid).appendPath("thumbnail").appendPath("data").build();
	}
}
