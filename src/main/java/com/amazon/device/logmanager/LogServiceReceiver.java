/*
 * Translates boot and shutdown broadcasts, offload and upload broadcasts, messaging intents and a
 * search-text trigger into explicit start intents for LogService. Boot maps to the start action
 * and shutdown to the stop action. Offload requests copy all extras across, while upload requests
 * forward only the snapshot flag and an optional reason, taken either from an extra or from the
 * message payload's JSON.
 */
package com.amazon.device.logmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.dcp.messaging.Message;
import com.amazon.dp.logger.DPLogger;

import org.json.JSONObject;

/**
 * Forwards log service, upload and offload requests to LogService.
 */
public class LogServiceReceiver extends BroadcastReceiver {
    private static final DPLogger log = new DPLogger("LogService.BroadcastReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or null intent only logs a warning, and nothing is forwarded.
        if (context == null) {
            log.warn("onReceive", "Context must not be null in onReceive!");
            return;
        }

        if (intent == null) {
            log.warn("onReceive", "Intent must not be null in onReceive!");
            return;
        }

        String action = intent.getAction();

        if (action == null) {
            return;
        }
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            log.debug("onReceive", "Starting LogService");

            intent = new Intent(LogManagerActions.ACTION_START_LOGSERVICE);
            intent.setClass(context, LogService.class);
            context.startService(intent);
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            log.debug("onReceive", "Stopping LogService");

            intent = new Intent(LogManagerActions.ACTION_STOP_LOGSERVICE);
            intent.setClass(context, LogService.class);
            context.startService(intent);
        } else if (action.equals(LogManagerActions.ACTION_OFFLOAD_LOGS_BROADCAST) || isSemiColonDm(intent)) {
            log.debug("onReceive", "Starting LogService");

            Intent offLoadIntent = new Intent(LogManagerActions.ACTION_OFFLOAD_LOGS);
            offLoadIntent.setClass(context, LogService.class);
            if (intent.getExtras() != null) {
                offLoadIntent.putExtras(intent.getExtras());
            }
            context.startService(offLoadIntent);
        } else if (action.equals(LogManagerActions.ACTION_UPLOAD_LOGS_BROADCAST) || isUploadLogsMessage(intent)) {
            log.debug("onReceive", "Starting LogService to upload");

            String uploadTag = getUploadTag(intent);
            boolean shouldCreateSnapShot = intent.getBooleanExtra(LogManagerActions.ACTION_UPLOAD_LOGS_SNAPSHOT, false);

            Intent uploadIntent = new Intent(LogManagerActions.ACTION_UPLOAD_LOGS);
            uploadIntent.setClass(context, LogService.class);
            // The snapshot flag is forwarded even when false; LogService uses it to choose between
            // offload and upload.
            uploadIntent.putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_SNAPSHOT, shouldCreateSnapShot);

            if (uploadTag != null) {
                log.debug("LogServiceReceiver", UPLOAD_TAG, uploadTag);
                uploadIntent.putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY, uploadTag);
            }

            context.startService(uploadIntent);
        } else {
            log.debug("onReceive", "Received unexpected intent", "action", action);
        }
    }

    /**
     * Returns false when the intent cannot be parsed as a message, when the topic is null (the
     * resulting exception is caught), or when the topic differs.
     */
    private boolean isUploadLogsMessage(Intent intent) {
        try {
            Message commandMessage = Message.constructMessageFromIntent(intent);
            if (commandMessage != null && commandMessage.getTopic().equals("UPLOAD_LOGS")) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    private boolean isSemiColonDm(Intent intent) {
        // Hidden trigger: the unified search easter egg text ";dm" starts a log offload.
        return isUnifiedSearchEasterEggAndMatches(intent, ";dm");
    }

    /**
     * Uses a substring match on EXTRA_TEXT, so text containing the match anywhere counts. The
     * wrong action, missing extras or missing text all give false.
     */
    private boolean isUnifiedSearchEasterEggAndMatches(Intent intent, String match) {
        if (LogManagerActions.ACTION_UNIFIED_SEARCH_EASTER_EGG.equals(intent.getAction())) {
            if (intent.getExtras() == null) {
                return false;
            }

            CharSequence eggString = intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);
            if (eggString == null) {
                return false;
            }

            if (eggString.toString().contains(match)) {
                return true;
            }
        }

        return false;
    }

    private static final String UPLOAD_TAG = "UPLOAD_TAG";

    /**
     * Broadcast intents read the reason extra directly; any other intent is parsed as a message
     * whose payload is JSON, decoded with the platform default charset. Any failure is logged and
     * yields null, and the upload then goes ahead without a reason.
     */
    private String getUploadTag(Intent intent) {
        String uploadTag = null;
        try {
            if (intent.getAction().equals(LogManagerActions.ACTION_UPLOAD_LOGS_BROADCAST)) {
                uploadTag = intent.getStringExtra(LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY);
            } else {
                Message commandMessage = Message.constructMessageFromIntent(intent);
                byte[] content = commandMessage.getPayload();
                JSONObject json = new JSONObject(new String(content));
                uploadTag = json.optString(UPLOAD_TAG, null);
            }
        } catch (Exception e) {
            log.info("getUploadTag", "Exception thrown while getting the upload tag", e);
        }
        return uploadTag;
    }
}
