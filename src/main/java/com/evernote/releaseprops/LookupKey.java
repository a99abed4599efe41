/*
 * Each constant pairs the key text looked up in the property files with a fallback value, and the
 * getters return both just as the constructor stored them. Every key string matches its constant's
 * name, but lookups go through getKey. So the string, not the constant's name, is what the files
 * must use.
 */
package com.evernote.releaseprops;

/**
 * Per-app keys of the property files, written there as "<appKey>.<key>" with the AppVariant's
 * appKey. The default is used only when no file has a non-empty value.
 */
public enum LookupKey {
    // store URL that the install opens for an app
    PRODUCT_URI                 ("PRODUCT_URI",                 null),
    // release XML whose updateUrl the direct download opens; read from the base file only
    DIRECT_DOWNLOAD_LOOKUP_URL  ("DIRECT_DOWNLOAD_LOOKUP_URL",  null),
    // release XML checked for updates; empty, "none" or "HockeyApp" turns the check off
    AUTO_UPDATE_URL             ("AUTO_UPDATE_URL",             null),
    // milliseconds between update checks; empty keeps AutoUpdater's one day
    AUTO_UPDATE_PERIOD          ("AUTO_UPDATE_PERIOD",          null),
    // written to external storage when no file there holds one, so it must not be null
    REFERRAL_CODE               ("REFERRAL_CODE",               "none"),
    ;

    private final String key;
    /**
     * null for every constant but REFERRAL_CODE, so a lookup of any other key that no file sets
     * yields null.
     */
    private final String defaultValue;

    LookupKey(String key, String defaultValue) {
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
