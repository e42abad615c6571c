/*
 * Receives UnifiedSearch broadcasts, writes a debug line, and passes the context and intent
 * unchanged to a newly built LogServiceReceiver. UnifiedSearch events therefore reach the normal
 * broadcast handling with nothing filtered or changed here.
 */
package com.amazon.device.logmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.dp.logger.DPLogger;

public class LogServiceUnifiedSearchReceiver extends BroadcastReceiver {

    private static final DPLogger log = new DPLogger(
            "LogService.UnifiedSearchReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceive",
                "Received a UnifiedSearch broadcast. Forwarding to the normal BroadcastReceiver.");
        new LogServiceReceiver().onReceive(context, intent);
    }

}
