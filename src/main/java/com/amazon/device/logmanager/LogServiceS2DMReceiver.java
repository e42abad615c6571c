/*
 * Receives S2DM broadcasts, writes a debug log, and hands each one, with the same context and
 * intent, to a newly created LogServiceReceiver. S2DM broadcasts therefore share the normal
 * receiver's handling.
 */
package com.amazon.device.logmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.dp.logger.DPLogger;

public class LogServiceS2DMReceiver extends BroadcastReceiver {

    private static final DPLogger log = new DPLogger("LogService.S2DMReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceive",
                  "Received an S2DM broadcast. Forwarding to the normal BroadcastReceiver.");
        new LogServiceReceiver().onReceive(context, intent);
    }
}
