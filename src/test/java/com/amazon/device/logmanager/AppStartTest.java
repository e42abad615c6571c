/*
 * Checks the two ways the app asks for log work: the upload button on the debug screen and the
 * boot broadcast. Robolectric records started services instead of running them, so each test reads
 * the request intent back and checks its action.
 */
package com.amazon.device.logmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void debugScreenButtonAsksForAnUploadWithTheTagItShows() {
        LogManagerDebugActivity activity = Robolectric.buildActivity(LogManagerDebugActivity.class).setup().get();
        Button button = activity.findViewById(R.id.uploadLogsButton);
        assertEquals("Send Logs", button.getText().toString());

        // The click starts the upload request. The reason tag it carries must be the same one the
        // screen shows.
        button.performClick();

        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LogManagerActions.ACTION_UPLOAD_LOGS, request.getAction());
        String tag = request.getStringExtra(LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY);
        TextView tagView = activity.findViewById(R.id.uploadTagTextView);
        assertEquals("Logs Upload Tag: " + tag, tagView.getText().toString());
    }

    @Test
    public void bootStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is delivered on the main looper, so idle() runs the boot receiver before
        // the test reads the started service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(LogManagerActions.ACTION_START_LOGSERVICE, request.getAction());
        // Checking the component as well as the action makes sure the intent is aimed at
        // LogService by class.
        assertEquals(LogService.class.getName(), request.getComponent().getClassName());
    }
}
