/*
 * Checks that broadcasts reach the app's receivers and become LogService start requests. Each test
 * sends through send, which drains the main looper and takes the next service start recorded by
 * the shadow application. The tests then check that start's action and reason extra, or check that
 * an unrelated topic or search text starts nothing.
 */
package com.amazon.device.logmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazon.dcp.messaging.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Broadcasts reach the receivers of the manifest, which ask LogService for the work. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void pushedMessageAsksForAnUploadWithItsTag() {
        // The payload is JSON, and its UPLOAD_TAG value must come out as the upload reason extra.
        Intent request = send(new Intent(Message.ACTION_MESSAGE).putExtra(Message.EXTRA_TOPIC, "UPLOAD_LOGS")
                .putExtra(Message.EXTRA_PAYLOAD, "{\"UPLOAD_TAG\":\"pushed\"}"));

        assertEquals(LogManagerActions.ACTION_UPLOAD_LOGS, request.getAction());
        assertEquals("pushed", request.getStringExtra(LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY));
        // A message on any topic other than UPLOAD_LOGS must not start the service.
        assertNull(send(new Intent(Message.ACTION_MESSAGE).putExtra(Message.EXTRA_TOPIC, "OTHER")));
    }

    @Test
    public void uploadBroadcastHandsItsReasonOn() {
        Intent request = send(new Intent(LogManagerActions.ACTION_UPLOAD_LOGS_BROADCAST)
                .putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY, "mine"));

        assertEquals(LogManagerActions.ACTION_UPLOAD_LOGS, request.getAction());
        assertEquals("mine", request.getStringExtra(LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY));
    }

    @Test
    public void searchTextDmAsksForAnOffload() {
        // The search text ";dm" leads to an offload, while "books" below starts nothing.
        Intent request = send(new Intent(LogManagerActions.ACTION_UNIFIED_SEARCH_EASTER_EGG)
                .putExtra(Intent.EXTRA_TEXT, ";dm"));

        assertEquals(LogManagerActions.ACTION_OFFLOAD_LOGS, request.getAction());
        assertNull(send(new Intent(LogManagerActions.ACTION_UNIFIED_SEARCH_EASTER_EGG)
                .putExtra(Intent.EXTRA_TEXT, "books")));
    }

    /** Sends the broadcast and returns the service request it led to, or null. */
    private Intent send(Intent broadcast) {
        mApp.sendBroadcast(broadcast);
        // Broadcast delivery is queued on the main looper, so idling it runs the receivers before
        // the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the next start also consumes it, so each call sees only the start caused by its
        // own broadcast.
        Intent request = shadowOf(mApp).getNextStartedService();
        // The component is checked only when a start happened; null is returned as-is for callers
        // that expect no start.
        if (request != null) {
            assertEquals(LogService.class.getName(), request.getComponent().getClassName());
        }
        return request;
    }
}
