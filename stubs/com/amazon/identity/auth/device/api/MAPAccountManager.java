/*
 * Stand-in for the sign-in service's account manager, over MAPStore.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPAccountManager {
    private final Context mContext;

    public MAPAccountManager(Context context) {
        mContext = context;
    }

    /** The primary account's id, or null when no account is registered. */
    public String getPrimaryAccount() {
        return MAPStore.get(mContext).getString("primary_account", null);
    }
}
