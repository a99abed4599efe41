/*
 * Builds a custom-scheme view URI, view/<userId>/<shardId>/<guid>/<guid>, with an optional extra
 * path. userId and shardId are escaped, while the guid and optional path are inserted as given.
 */
package com.evernote.uri;

import android.net.Uri;
import android.text.TextUtils;

public final class ViewUris {
	
	public static Uri buildViewUri(String noteGuid, String optionalPath, String userId, String shardId) {
	    // the note guid is appended twice
	    Uri uri = ProviderConstants.evernoteUri.buildUpon()
	    								.appendEncodedPath("view")
	    								.appendPath(userId)
	    								.appendPath(shardId)
	    								.appendEncodedPath(noteGuid)
	    								.appendEncodedPath(noteGuid)
	    								.build();
	    // A null or empty optionalPath leaves the URI unchanged.
	    if(!TextUtils.isEmpty(optionalPath)) {
	        uri = uri.buildUpon().appendEncodedPath(optionalPath).build();
	    }
	    return uri;
	}
}
