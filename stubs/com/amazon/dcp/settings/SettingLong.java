/*
 * Stand-in for a long setting of the device settings service (see SettingsCache).
 */
package com.amazon.dcp.settings;

import android.content.SharedPreferences;

public class SettingLong {
    private final String mKey;
    private final long mDefaultValue;

    public SettingLong(String key, long defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public long getValue() {
        SharedPreferences preferences = SettingsCache.getPreferences();
        return preferences == null ? mDefaultValue : preferences.getLong(mKey, mDefaultValue);
    }
}
