package com.evernote.widget;

/**
 * Mutable key and value pair; either field may be null.
 */
final class NameValuePair {
	
	public String key = null;
	public String value = null;
	
	public NameValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

}
