/*
 * Holds one app variant's lookup values from a single property file, stored under the bare lookup
 * key without the variant prefix, and renders them for logging.
 */
package com.evernote.releaseprops;

import java.util.Properties;

public final class AppProperties {
    public final String appName;
    public final Properties properties = new Properties();

    public AppProperties(String appName) {
        this.appName = appName;
    }

    protected final void setValue(String key, String value) {
        properties.put(key, value);
    }

    public final String getValue(LookupKey key) {
        return properties.getProperty(key.getKey());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Every LookupKey is printed, so a key missing from this file appears as the text null.
        sb.append("  AppProperties: ").append(appName).append(ReleaseProperties.LINE_SEPARATOR);
        for (LookupKey key : LookupKey.values()) {
            sb.append("    " + key.getKey() + ": ").append(getValue(key)).append(ReleaseProperties.LINE_SEPARATOR);
        }
        return sb.toString();
    }
}
