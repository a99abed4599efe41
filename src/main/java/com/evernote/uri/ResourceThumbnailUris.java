/*
 * Builds notes/<guid>/thumbnail/data URIs and names the width, height and pixel_bytes columns;
 * LinkedNoteThumbnailUris extends it for linked notes.
 */
package com.evernote.uri;

import android.net.Uri;

public class ResourceThumbnailUris {
	
	public static final String[] thumbnailColumns = {"width", "height", "pixel_bytes"};

	public static Uri buildResourceThumbnailUri(String noteGuid) {
	    return NoteUris.notesUri.buildUpon().appendEncodedPath(noteGuid).appendPath("thumbnail").appendPath("data").build();
	}
}
