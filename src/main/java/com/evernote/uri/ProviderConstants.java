/*
 * Defines the provider base URI that the other URI classes extend, the custom-scheme base used by
 * ViewUris, and a fixed-size list of MIME types and type prefixes.
 */
package com.evernote.uri;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public final class ProviderConstants {
	
	public static final Uri contentUri = Uri.parse("content://com.evernote.evernoteprovider");
	public static final Uri evernoteUri = Uri.parse("evernote://");
	
	public static final List<String> mimeTypes = Arrays.asList(
	   		"image",
	   		"application/pdf",
	   		"application/vnd.evernote.ink",
	   		"video"
	);
}
