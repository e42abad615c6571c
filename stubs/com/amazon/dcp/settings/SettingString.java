/*
 * Stand-in for a string setting of the device settings service (see SettingsCache).
 */
package com.amazon.dcp.settings;

import android.content.SharedPreferences;

public class SettingString {
    private final String mKey;
    private final String mDefaultValue;

    public SettingString(String key, String defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getValue() {
        SharedPreferences preferences = SettingsCache.getPreferences();
        return preferences == null ? mDefaultValue : preferences.getString(mKey, mDefaultValue);
    }
}
