/*
 * Checks how LogUploader reacts to each kind of server answer, with a lambda SrrManager in place
 * of the network. Each request is recorded in mRequests and answered by the next item taken from
 * mAnswers: an Integer becomes an HTTP response with that status, and the two exception types are
 * thrown instead. A StatusNotifier collects every status line into mStatus and ignores toasts.
 * Before each test, two battery entries and one temperature entry are added to the dropbox.
 */
package com.amazon.device.logmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.communication.MissingCredentialsException;
import amazon.communication.TimeoutException;
import amazon.communication.authentication.AccountRequestContext;
import amazon.communication.identity.EndpointIdentityFactory;
import amazon.communication.srr.SrrManager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.DropBoxManager;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.device.utils.StatusNotifier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How LogUploader and LogDetUtil treat the server's answers, one answer (status or exception) a request. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final DropBoxManager mDropBox = (DropBoxManager) mApp.getSystemService(Context.DROPBOX_SERVICE);
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("test", Context.MODE_PRIVATE);
    /**
     * The scripted answers, in request order. remove() throws once the deque is empty, so any
     * request beyond the script makes the test fail.
     */
    private final Deque<Object> mAnswers = new ArrayDeque<>();
    /**
     * Holds every request the uploader sent, so tests can count them and inspect their headers.
     */
    private final List<HttpRequestBase> mRequests = new ArrayList<>();
    private final List<String> mStatus = new ArrayList<>();

    @Before
    public void addEntries() {
        shadowOf(mDropBox).addData("battery_log", 10, "battery one\n".getBytes(UTF_8));
        shadowOf(mDropBox).addData("battery_log", 20, "battery two\n".getBytes(UTF_8));
        shadowOf(mDropBox).addData("temperature_log", 30, "temperature\n".getBytes(UTF_8));
    }

    @Test
    public void failuresAreRetriedOrSkippedFileByFile() {
        // Four answers for three files: one battery file times out and then gets 200 on its retry,
        // the other battery file gets 404 and is skipped, and the temperature file gets 200.
        mAnswers.addAll(Arrays.asList(new TimeoutException("slow", null), 200, 404, 200));

        // The result is a partial upload because one of the three files was skipped.
        assertEquals(LogUploader.LogUploadResult.PARTIAL_UPLOAD, upload(battery(), temperature()));

        assertEquals(4, mRequests.size());
        // The upload reason passed below is empty, so no X-Upload-Tag header is sent.
        assertNull(mRequests.get(0).getFirstHeader("X-Upload-Tag"));
        assertTrue(mStatus.toString(), mStatus.containsAll(Arrays.asList("Timeout while uploading logs.",
                "Client error while uploading battery log. Skipping.",
                "Uploaded 1 logs for battery and then failed.")));
    }

    @Test
    public void missingCredentialsStopTheWholeUpload() {
        // Only one answer is scripted, so any second request would empty the deque and fail the
        // test.
        mAnswers.add(new MissingCredentialsException("no account", null));

        assertEquals(LogUploader.LogUploadResult.FAILURE, upload(battery(), temperature()));
        // Exactly one request was sent: the credentials error stops the whole upload, and no later
        // file is tried.
        assertEquals(1, mRequests.size());
        assertTrue(mStatus.contains("Missing amazon account."));
    }

    private DropBoxLogSource battery() {
        return new DropBoxLogSource(LogType.BATTERY, mDropBox, mPrefs, true, "battery_log");
    }

    private DropBoxLogSource temperature() {
        return new DropBoxLogSource(LogType.TEMPERATURE, mDropBox, mPrefs, true, "temperature_log");
    }

    private LogUploader.LogUploadResult upload(LogSource... sources) {
        // The lambda ignores the endpoint and request context and works only from the scripted
        // answers.
        SrrManager server = (endpoint, request, requestContext) -> {
            mRequests.add(request);
            Object answer = mAnswers.remove();
            if (answer instanceof TimeoutException) {
                throw (TimeoutException) answer;
            } else if (answer instanceof MissingCredentialsException) {
                throw (MissingCredentialsException) answer;
            }
            // Every answer that is not one of the two exceptions is cast to Integer and used as
            // the status code.
            return new BasicHttpResponse(HttpVersion.HTTP_1_1, (Integer) answer, "");
        };
        StatusNotifier notifier = new StatusNotifier() {
            @Override
            public void broadcastUploadStatus(String status) {
                mStatus.add(status);
            }

            @Override
            public void fireToast(String text) {
            }
        };
        // Passes fixed type and serial strings. The endpoint identity is never looked at, because
        // the fake server ignores its endpoint argument.
        LogDetUtil detUtil = new LogDetUtil("TYPE", "SERIAL", server, EndpointIdentityFactory.createFromUrn("unused"),
                notifier, AccountRequestContext.EMPTY_ACCOUNT);
        return new LogUploader(detUtil, AndroidMetricsFactoryImpl.getInstance(mApp), notifier)
                .uploadLogs(Arrays.asList(sources), "", null);
    }
}
