/*
 * Binds the inherited status notifier to the log manager's upload-status broadcast action, handing
 * the Android context straight to the base class.
 */
package com.amazon.device.logmanager;

import android.content.Context;

import com.amazon.device.utils.AbstractStatusNotifier;

public class FirstPartyStatusNotifier extends AbstractStatusNotifier {

    public FirstPartyStatusNotifier(Context context) {
        super(context);
    }

    @Override
    public String getBroadcastAction() {
        return LogManagerActions.ACTION_UPLOAD_STATUS;
    }

}
