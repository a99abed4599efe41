package com.evernote.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static helper; each call returns the default shared preferences for the given context.
 */
public final class WidgetPreferences {

    /**
     * @return the default shared preferences for the given context
     */
    public static SharedPreferences getDefaultPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

}
