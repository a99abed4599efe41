/*
 * Holds the preference URI and the two columns, var_type and value, read from it.
 */
package com.evernote.uri;

import android.net.Uri;

public final class PreferenceUris {
	
	public static final Uri preferenceUri = Uri.withAppendedPath(ProviderConstants.contentUri, "preference");
	public static final String[] preferenceColumns = new String[]{"var_type", "value"};
}
