/*
 * Holds constants for note collections under the provider base URI, a content_length projection,
 * and a builder for a single note's URI.
 */
package com.evernote.uri;

import android.net.Uri;

public final class NoteUris {
	
	public static final Uri notesUri =Uri.withAppendedPath(ProviderConstants.contentUri,"notes");
	public static final Uri notesSnippetResourcesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "notessnippetresources");
	public static final Uri notesSnippetResourcesSummaryUri = Uri.withAppendedPath(ProviderConstants.contentUri, "notesnippetresourcessummary");
	public static final Uri noteLocationsUri = Uri.withAppendedPath(ProviderConstants.contentUri, "notelocations");
	/**
	 * withAppendedPath adds both segments at once, giving allaccountnotes/contentclass.
	 */
	public static final Uri allAccountNotesContentClassUri = Uri.withAppendedPath(ProviderConstants.contentUri, "allaccountnotes/contentclass");
	public static final Uri allAccountNotesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "allaccountnotes");
	public static final Uri relatedNotesUri = Uri.withAppendedPath(ProviderConstants.contentUri, "relatednotes");
	
	/**
	 * Same as relatedNotesUri.
	 */
	public static final Uri relatedNotesAlternateUri = Uri.withAppendedPath(ProviderConstants.contentUri, "relatednotes");
	
	public static final String[] contentLengthColumns = {"content_length"};
	
	public static Uri buildNoteUri(String noteGuid) {
	    // The guid is inserted already encoded, producing notes/<guid>; a slash inside it would
	    // add path segments.
	    return notesUri.buildUpon().appendEncodedPath(noteGuid).build();
	}
}
