/*
 * Same shape as LookupKey: each constant would pair a file key with a fallback that the getters
 * return unchanged. The constant list is empty, so values() is an empty array and the constructor
 * never runs.
 */
package com.evernote.releaseprops;

/**
 * Top-level keys of the property files, written there without an app prefix. No file reads one
 * by name, so there are no constants yet.
 */
public enum PropertyKey {
    ;

    private final String key;
    private final String defaultValue;

    PropertyKey(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getDefaultValue() {
        return this.defaultValue;
    }
}
