/*
 * Maps user levels to fixed integers that skip numbers, so getValue differs from ordinal: PREMIUM
 * is ordinal 1 but value 3.
 */
package com.evernote.uri;

public enum UserLevel {
	
	NORMAL(1), PREMIUM(3), MANAGER(7), SUPPORT(8), ADMIN(9);
	private final int value;
	
	private UserLevel(int value) {
		this.value = value;
	}
	
	public final int getValue() {
		return value;
	}
}
