/*
 * Builds a linked note's snippet URI as linkedNotesUri, then the guid unencoded, then "snippet".
 */
package com.evernote.uri;

import android.net.Uri;

public final class LinkedNoteSnippetUris extends NoteSnippetUris {
	
	public static Uri buildSnippetUri(String noteGuid) {
	    return LinkedNoteUris.linkedNotesUri.buildUpon().appendEncodedPath(noteGuid).appendPath("snippet").build();
	}
}
