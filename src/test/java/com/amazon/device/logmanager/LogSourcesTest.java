/*
 * Builds real log sources through LogSourceFactory and checks what each one yields, with
 * Robolectric supplying the DropBox, content providers, clock and location manager. Each source is
 * read through getNextLogFile until it returns null, which means it is spent. Provider sources
 * read RowsProvider instances registered under the authorities their types query. DropBox and
 * snapshot sources get entries or a zip written first. The location test runs its source on
 * another thread while the test thread moves the clock.
 */
package com.amazon.device.logmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.DropBoxManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the log sources rest on, each source as LogSourceFactory builds it. */
@RunWith(RobolectricTestRunner.class)
public class LogSourcesTest {
    /**
     * JUnit gives each test a fresh temporary folder and deletes it after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final DropBoxManager mDropBox = (DropBoxManager) mApp.getSystemService(Context.DROPBOX_SERVICE);
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("test", Context.MODE_PRIVATE);

    /** Another app's provider: rows of name and value columns; each file holds "log <id>". */
    public static class RowsProvider extends ContentProvider {
        /**
         * Rows come back in the order they were added: each is the _id, then the value, and a null
         * value stays null.
         */
        private final List<String[]> mRows = new ArrayList<>();

        void add(String... row) {
            mRows.add(row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order are all ignored, so every query returns
            // every row under the same two columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "value"});
            for (String[] row : mRows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each open writes a new temp file holding "log " and the URI's last segment. The
                // sources ask by row id, so id 7 gives "log 7\n".
                File file = File.createTempFile("log", ".txt");
                Files.write(file.toPath(), ("log " + uri.getLastPathSegment() + "\n").getBytes(UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may throw only FileNotFoundException, so a write failure is rethrown as
                // one.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void providerRowsBecomeColumnValueLines() throws IOException {
        // The authorities must be the ones the factory's sources query. The second provider gets
        // no rows, and no provider is registered for OTA_STATUS.
        RowsProvider kindle = provider("com.amazon.kindle.bookmetadataprovider");
        kindle.add("1", "hi");
        kindle.add("2", null);
        provider("com.amazon.gardemanger");

        List<LogSource> sources = sources(LogType.KINDLE_STATE, LogType.LAUNCHER_STATE, LogType.OTA_STATUS);

        // Each row becomes one line of column=value pairs joined by ", ", with a null value
        // written as null; the source is then spent.
        assertEquals("_id=1, value=hi\n_id=2, value=null\n", LogCaptureTest.read(sources.get(0).getNextLogFile()));
        assertNull(sources.get(0).getNextLogFile());
        // An empty provider, and one that is not there, give no file.
        assertNull(sources.get(1).getNextLogFile());
        assertNull(sources.get(2).getNextLogFile());
    }

    @Test
    public void syncedLogProvidersGiveEachListedFile() throws IOException {
        RowsProvider cms = provider("com.amazon.kindle.cms.log");
        cms.add("7", "a");
        cms.add("8", "b");
        provider("com.amazon.sync.service.log").add("9", "c");

        List<LogSource> sources = sources(LogType.CMS_INFO, LogType.CSF_LOG);

        // CMS_INFO joins the files of every listed row, in row order, into one log: rows 7 and 8
        // give "log 7\nlog 8\n".
        assertEquals("log 7\nlog 8\n", LogCaptureTest.read(sources.get(0).getNextLogFile()));
        assertEquals("log 9\n", LogCaptureTest.read(sources.get(1).getNextLogFile()));
        assertNull(sources.get(1).getNextLogFile());
    }

    @Test
    public void dropBoxReadTimeIsKeptForUploadsOnly() throws IOException {
        // At first, the entry at time 10 is the only kmsg entry.
        shadowOf(mDropBox).addData("kmsg_log", 10, "one\n".getBytes(UTF_8));

        assertEquals("one\n", LogCaptureTest.read(kmsg(false).getNextLogFile()));
        // The read time is kept, so a new source starts after the last entry read.
        assertNull(kmsg(false).getNextLogFile());
        // Offloading ignores the kept time and leaves it as it is.
        shadowOf(mDropBox).addData("kmsg_log", 20, "two\n".getBytes(UTF_8));
        LogSource offload = kmsg(true);
        // The offload source starts from the beginning, so it returns both entries, one per call.
        assertEquals("one\n", LogCaptureTest.read(offload.getNextLogFile()));
        assertEquals("two\n", LogCaptureTest.read(offload.getNextLogFile()));
        // A new upload source returns only the second entry, which shows that offloading left the
        // kept read time at the first entry.
        assertEquals("two\n", LogCaptureTest.read(kmsg(false).getNextLogFile()));
    }

    @Test
    public void commandSourcesRunTheDeviceProgramsOnce() throws IOException {
        List<LogSource> sources = sources(LogType.AMON_REPORT, LogType.BUG_REPORT);

        // No amon-service on this host: no log, no failure.
        assertNull(sources.get(0).getNextLogFile());
        // The bug report output opens with a header line naming its command. A second call gives
        // null because each command runs once per source.
        assertTrue(LogCaptureTest.read(sources.get(1).getNextLogFile()).startsWith("== bugreport -m ==\n"));
        assertNull(sources.get(1).getNextLogFile());
    }

    @Test
    public void hardwareInfoHasItsSections() throws IOException {
        String text = LogCaptureTest.read(sources(LogType.HARDWARE_INFO).get(0).getNextLogFile());

        // The sections run in order from AudioSettings to EthernetData, and the last header ends
        // the text, so that section has no lines on this host.
        assertTrue(text, text.startsWith("*********AudioSettings*********\n"));
        assertTrue(text, text.contains("*********DeviceDetails*********\n"));
        // DeviceDetails writes key=value lines, and the host reports SDK 35.
        assertTrue(text, text.contains("\nSdkInt=35\n"));
        assertTrue(text, text.contains("*********WifiData*********\n"));
        assertTrue(text, text.endsWith("*********EthernetData*********\n"));
    }

    @Test
    public void locationInfoReportsEachProviderAfterItsWait() throws Exception {
        // This device has no fused provider: Android refuses its request, and an exception that
        // nothing catches on a thread of the app ends the app.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The handler is saved so finally can restore it, even if waiting for the report throws.
        Thread.UncaughtExceptionHandler appEnds = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception a thread fails with is collected here instead of ending the run, so the
        // test can assert that there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        LogSource location = sources(LogType.LOCATION_INFO).get(0);
        FutureTask<LogFile> report = new FutureTask<>(location::getNextLogFile);
        // The report runs off the test thread, so the test thread is free to advance the clock.
        new Thread(report).start();
        try {
            // The source's waits follow the Robolectric clock, which moves only when advanced.
            // Each 50 ms of real time moves it 5 s until the report is done, so a reported wait is
            // a multiple of 5, here 20 s for PASSIVE.
            while (!report.isDone()) {
                Thread.sleep(50);
                ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appEnds);
        }

        // Comparing against an empty list makes a failure print every exception that was caught.
        assertEquals(new ArrayList<Throwable>(), uncaught);
        String text = LogCaptureTest.read(report.get());
        assertTrue(text, text.startsWith("\n*********** Device Hardware ***********\nGPS Hardware Available = "));
        assertTrue(text, text.contains("\n*********** Current Location ***********\n[ PASSIVE ] \nTimeToResponseSecs = 20\n"));
        assertTrue(text, text.contains("\n*********** Wifi Scan Result ***********\n"));
    }

    @Test
    public void snapshotEntriesTakeTheirTypeFromTheirName() throws IOException {
        // The zip goes into the private directory the snapshot source reads.
        File zip = new File(mApp.getDir(SnapshotLogSource.SNAPSHOT_PRIVATE_DIR, Context.MODE_PRIVATE), "s.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry's content is its own name, and the entries keep the order they are
            // written in.
            for (String name : new String[] {"amazon_main1", "notes"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(UTF_8));
            }
        }
        LogSource snapshot = sources(LogType.SNAPSHOT_LOGS).get(0);

        LogFile first = snapshot.getNextLogFile();
        // The first entry gets its log type from its name. The second entry's name gives no type,
        // so it keeps SNAPSHOT_LOGS.
        assertEquals(LogType.AMAZON_MAIN, first.getLogType());
        assertEquals(LogType.SNAPSHOT_LOGS, snapshot.getNextLogFile().getLogType());
        assertNull(snapshot.getNextLogFile());
    }

    private RowsProvider provider(String authority) {
        return Robolectric.setupContentProvider(RowsProvider.class, authority);
    }

    /**
     * EnumSet iterates in LogType's declaration order, not argument order, and drops duplicates.
     * So the indexes the tests use hold only when types are passed in declaration order. The final
     * false means not offloading, the argument kmsg varies.
     */
    private List<LogSource> sources(LogType... types) {
        EnumSet<LogType> set = EnumSet.noneOf(LogType.class);
        for (LogType type : types) {
            set.add(type);
        }
        return new LogSourceFactory(mDropBox, mPrefs).constructLogSources(set, mApp, true, false);
    }

    /**
     * Each call builds a new factory and source, so anything a later call sees as kept has to
     * outlive both.
     */
    private LogSource kmsg(boolean offload) {
        EnumSet<LogType> kmsg = EnumSet.of(LogType.KMSG);
        return new LogSourceFactory(mDropBox, mPrefs).constructLogSources(kmsg, mApp, true, offload).get(0);
    }
}
