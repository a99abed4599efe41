package com.evernote.widget;

/**
 * Mutable name and value pair; either field may be null.
 */
final class NameValuePair {
	
	public String name = null;
	public String value = null;
	
	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
