/*
 * Stand-in for the sign-in service's customer attributes, over MAPStore: an attribute that is not
 * there gives error code 2 (key not found).
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

public class CustomerAttributeStore {
    private static final String VALUE_KEY = "value_key";
    private final Context mContext;

    private CustomerAttributeStore(Context context) {
        mContext = context;
    }

    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore(context);
    }

    public MAPFuture<Bundle> getAttribute(String account, String attribute, Object callback) {
        String value = account.equals(MAPStore.get(mContext).getString("primary_account", null))
                ? MAPStore.get(mContext).getString("attribute." + attribute, null) : null;
        Bundle bundle = new Bundle();
        if (value == null) {
            bundle.putInt("error_code_key", 2);
            return new MAPFuture<Bundle>(null, new MAPCallbackErrorException(bundle));
        }
        bundle.putString(VALUE_KEY, value);
        return new MAPFuture<Bundle>(bundle, null);
    }

    public static String getValueOrAttributeDefault(Bundle bundle) {
        return bundle == null ? null : bundle.getString(VALUE_KEY);
    }
}
