/*
 * Stand-in for the sign-in service's data: the SharedPreferences "com.amazon.identity.map" of the
 * app, which a run may fill. Keys: "primary_account" (the account id), "DeviceType" and the other
 * device data under their names, and "attribute.<name>" for the primary account's attributes.
 * Empty by default: no account, no device data.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;

final class MAPStore {
    static final String PREFERENCES_NAME = "com.amazon.identity.map";

    private MAPStore() {
    }

    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
