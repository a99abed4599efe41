/*
 * Holds constants for linked-note, business-note and linked-location collections, each one path
 * segment under ProviderConstants.contentUri, plus a builder for a single linked note.
 */
package com.evernote.uri;

import android.net.Uri;

public final class LinkedNoteUris {
	
	public static final Uri linkedNotesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "linkednotes");
	public static final Uri allLinkedNotesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "alllinkednotes");
	public static final Uri businessNotesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "businessnotes");
	public static final Uri linkedLocationsUri = Uri.withAppendedPath(ProviderConstants.contentUri, "linkedlocations");
	public static final Uri linkedNotesAndNotebooksUri = Uri.withAppendedPath(ProviderConstants.contentUri, "linkednotesandnotebooks");

	public static final Uri linkedNotesSnippetResourcesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "linkednotessnippetresources");
	public static final Uri linkedNotesSnippetResourcesSummaryUri = Uri.withAppendedPath(ProviderConstants.contentUri, "linkednotessnippetresourcessummary");

	public static Uri buildLinkedNoteUri(String noteGuid) {
	    // appendEncodedPath inserts the guid without escaping, so guid abc gives linkednotes/abc,
	    // while a guid containing a slash would add extra path segments.
	    return linkedNotesUri.buildUpon().appendEncodedPath(noteGuid).build();
	}
}
