/*
 * Builds notes/<guid>/snippet URIs and names the snippet, thumbnail MIME type and resource count
 * columns read from them.
 */
package com.evernote.uri;

import android.net.Uri;

public class NoteSnippetUris {
	
	public static final String[] snippetColumns = {"snippet", "thumb_mime_type", "column_resource_count"};

	public static Uri buildNoteSnippetUri(String noteGuid) {
	    return NoteUris.notesUri.buildUpon().appendEncodedPath(noteGuid).appendPath("snippet").build();
	}
}
