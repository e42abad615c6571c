/*
 * Stand-in for the sign-in service's device data, over MAPStore.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class DeviceDataStore {
    private final Context mContext;

    private DeviceDataStore(Context context) {
        mContext = context;
    }

    public static DeviceDataStore getInstance(Context context) {
        return new DeviceDataStore(context);
    }

    public String getValue(String key) throws DeviceDataStoreException {
        String value = MAPStore.get(mContext).getString(key, null);
        if (value == null) {
            throw new DeviceDataStoreException(key + " is not available");
        }
        return value;
    }
}
