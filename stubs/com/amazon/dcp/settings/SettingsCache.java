/*
 * Stand-in for the device settings service: settings are read from the SharedPreferences
 * "com.amazon.dcp.settings" of the context given here.
 */
package com.amazon.dcp.settings;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingsCache {
    private static final String PREFERENCES_NAME = "com.amazon.dcp.settings";
    private static Context sContext;

    private SettingsCache() {
    }

    public static synchronized void setContext(Context context) {
        sContext = context;
    }

    /** The settings store, or null before setContext. */
    static synchronized SharedPreferences getPreferences() {
        return sContext == null ? null : sContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
