/*
 * Runs real uploads through LogService against a local LogServer, which stores each posted body
 * and its headers as files in the temporary folder. Before each test it starts the server, stores
 * the server's URL as the endpoint, sets device type TESTTYPE in the sign-in preferences and adds
 * one temperature entry. upload starts the service, waits for the uploader task and drains the
 * main looper. The tests then read the stored files and the debug screen's steps text. The error
 * tests send traffic through a proxy that refuses the first post, point the endpoint at an unknown
 * path, or remove the network.
 */
package com.amazon.device.logmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.DropBoxManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logserver.LogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private LogServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new LogServer(0, mFolder.getRoot());
        mServer.start();
        setEndpoint(mServer.getUrl());
        // The device type in this store must show up both in the body's metadata and in the
        // X-device-type header.
        mApp.getSharedPreferences("com.amazon.identity.map", Context.MODE_PRIVATE).edit()
                .putString("DeviceType", "TESTTYPE").commit();
        DropBoxManager dropBox = (DropBoxManager) mApp.getSystemService(Context.DROPBOX_SERVICE);
        shadowOf(dropBox).addData("temperature_log", 10, "temp=40C\n".getBytes(UTF_8));
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void uploadPostsEachLogFileWithItsHeadersAndTag() throws Exception {
        // The activity is built before the upload so it is already showing the status lines as
        // they arrive.
        LogManagerDebugActivity screen = Robolectric.buildActivity(LogManagerDebugActivity.class).setup().get();

        assertTrue(upload("mytag", EnumSet.of(LogType.PACKAGE_INFO, LogType.TEMPERATURE)));

        String[] stored = mFolder.getRoot().list();
        // Two log types, each stored as a body file and a .headers file, give four files.
        assertEquals(4, stored.length);
        String temperature = read(stored, "temperature-", false);
        // The body starts with a [Metadata] block and must end with [Events] followed by the raw
        // dropbox entry.
        assertTrue(temperature, temperature.startsWith("[Metadata]\nDeviceType: TESTTYPE\nDeviceSerialNumber: "));
        assertTrue(temperature, temperature.contains("\nLogType: temperature\nUploadReason: mytag\nTimezone: "));
        assertTrue(temperature, temperature.endsWith("\n[Events]\ntemp=40C\n"));
        // package_info needs no seeded data, and its body must contain the OS package line.
        assertTrue(read(stored, "package_info-", false).contains("PackageName:OS"));
        String headers = read(stored, "temperature-", true);
        assertTrue(headers, headers.contains("X-upload-tag: mytag\n"));
        assertTrue(headers, headers.contains("X-content-type: EncryptedLog\n"));
        assertTrue(headers, headers.contains("X-device-type: TESTTYPE\n"));
        // The debug screen lists the status lines it receives.
        String steps = ((TextView) screen.findViewById(R.id.uploadStepsTextView)).getText().toString();
        assertTrue(steps, steps.contains("Uploading temperature\n"));
        // This line must be the last status line of a successful upload.
        assertTrue(steps, steps.endsWith("Uploaded logs succesfully!\n"));
    }

    @Test
    public void aServerErrorIsRetriedWithTheWholeFile() throws Exception {
        // In front of the log server: answers 503 to the first post, keeping its body, and hands on the rest.
        List<byte[]> refused = new ArrayList<>();
        // Listens on the loopback address with port 0, so a free port is chosen; backlog 0 uses
        // the system default.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", exchange -> {
            // Once one post has been refused, every later exchange goes to the log server's
            // handler, so the retry is stored as usual.
            if (!refused.isEmpty()) {
                mServer.handle(exchange);
                return;
            }
            // Reads the whole refused body before answering, so it can later be compared with the
            // stored retry.
            refused.add(exchange.getRequestBody().readAllBytes());
            // A length of -1 sends the 503 with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        busy.start();
        setEndpoint("http://127.0.0.1:" + busy.getAddress().getPort() + "/");
        LogManagerDebugActivity screen = Robolectric.buildActivity(LogManagerDebugActivity.class).setup().get();

        try {
            assertTrue(upload("", EnumSet.of(LogType.TEMPERATURE)));
        } finally {
            // stop(0) closes the proxy without waiting; it runs in finally so a failed assert
            // still stops it.
            busy.stop(0);
        }

        String steps = ((TextView) screen.findViewById(R.id.uploadStepsTextView)).getText().toString();
        assertTrue(steps, steps.contains("Server error while uploading temperature log. Retrying.\n"));
        String first = new String(refused.get(0), UTF_8);
        assertTrue(first, first.endsWith("\n[Events]\ntemp=40C\n"));
        // The retry must send exactly the same whole body as the refused first attempt.
        assertEquals(first, read(mFolder.getRoot().list(), "temperature-", false));
    }

    @Test
    public void aClientErrorSkipsTheFile() throws Exception {
        // A path the server does not know gets a client-error answer, which makes the uploader
        // skip the file.
        setEndpoint(mServer.getUrl() + "nowhere");
        LogManagerDebugActivity screen = Robolectric.buildActivity(LogManagerDebugActivity.class).setup().get();

        assertFalse(upload("", EnumSet.of(LogType.TEMPERATURE)));

        String steps = ((TextView) screen.findViewById(R.id.uploadStepsTextView)).getText().toString();
        assertTrue(steps, steps.contains("Client error while uploading temperature log. Skipping.\n"));
        assertTrue(steps, steps.contains("Failed to upload any logs for temperature\n"));
        assertTrue(steps, steps.endsWith("Log upload failed.\n"));
        // Nothing was stored, because the only post was rejected.
        assertEquals(0, mFolder.getRoot().list().length);
    }

    @Test
    public void noNetworkSkipsTheUpload() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service must give up before sending any request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LogManagerDebugActivity screen = Robolectric.buildActivity(LogManagerDebugActivity.class).setup().get();

        assertFalse(upload("", EnumSet.of(LogType.TEMPERATURE)));

        String steps = ((TextView) screen.findViewById(R.id.uploadStepsTextView)).getText().toString();
        // This must be the only status line, which shows the upload stopped before it started.
        assertEquals("No network connection available.\n", steps);
    }

    private boolean upload(String reason, EnumSet<LogType> types) throws Exception {
        Intent intent = new Intent(LogManagerActions.ACTION_UPLOAD_LOGS)
                .putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_BUFFERS_KEY, LogType.serialize(types))
                .putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY, reason);
        LogService service = Robolectric.buildService(LogService.class, intent).create().startCommand(0, 1).get();
        // Unboxes the task's Boolean result after waiting up to 60 seconds for it.
        boolean result = service.mLogUploaderAsyncTask.get(60, TimeUnit.SECONDS);
        // Drains the main looper so the status broadcasts reach the activity before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void setEndpoint(String url) {
        mApp.getSharedPreferences("com.amazon.dcp.settings", Context.MODE_PRIVATE).edit()
                .putString("LogManagerDetEndpoint", url).commit();
    }

    /**
     * Returns the first stored file whose name has the prefix and whose .headers suffix matches
     * the flag, which tells a body apart from its headers file. Throws AssertionError when no file
     * matches.
     */
    private String read(String[] stored, String prefix, boolean headers) throws Exception {
        for (String name : stored) {
            if (name.startsWith(prefix) && name.endsWith(".headers") == headers) {
                return new String(Files.readAllBytes(new File(mFolder.getRoot(), name).toPath()), UTF_8);
            }
        }
        throw new AssertionError("Nothing stored for " + prefix);
    }
}
