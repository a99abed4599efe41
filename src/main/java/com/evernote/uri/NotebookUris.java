/*
 * Holds the notebooks collection URI under the provider base URI.
 */
package com.evernote.uri;

import android.net.Uri;

public final class NotebookUris {
	
	public static final Uri notebooksUri = Uri.withAppendedPath(ProviderConstants.contentUri, "notebooks");
}
