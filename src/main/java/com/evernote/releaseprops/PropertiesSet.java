/*
 * Bundles one parsed property file: its label, the raw Properties, and a map from AppVariant to
 * that variant's AppProperties, as ReleaseProperties.loadPropertyFile builds it.
 */
package com.evernote.releaseprops;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

public final class PropertiesSet {
    public final String name;
    public final HashMap propertyMap;
    public final Properties properties;

    public PropertiesSet(String name, HashMap propertyMap, Properties properties) {
        this.name = name;
        this.propertyMap = propertyMap;
        this.properties = properties;
    }

    public final String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PropertiesSet: ").append(name).append(" {").append(ReleaseProperties.LINE_SEPARATOR);
        for (PropertyKey key : PropertyKey.values()) {
            String value = getProperty(key.getKey());
            // Only top-level PropertyKey entries with a non-empty value are listed; app-specific
            // values follow in each AppProperties block.
            if (!TextUtils.isEmpty(value)) {
                sb.append("  ").append(key.getKey()).append("=").append(value).append(ReleaseProperties.LINE_SEPARATOR);
            }
        }
        // HashMap iteration order is unspecified, so the app blocks can appear in any order.
        for (AppProperties appProperties : (Collection<AppProperties>) propertyMap.values()) {
            sb.append(appProperties.toString());
        }
        sb.append("}");
        return sb.toString();
    }
}
