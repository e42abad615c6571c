/*
 * Tests the log offload and snapshot paths end to end under Robolectric. Each test starts
 * LogService with an intent, waits on the background task's future, and then checks the archives,
 * uploads, toasts and media scans it left behind. addLogs runs before every test and seeds one
 * dropbox temperature entry and one provider row, so each test reads the same two log types. The
 * snapshot test starts the service twice: the first start keeps the archive in a private folder,
 * and the second uploads it to a local LogServer and leaves that folder empty. The last test calls
 * LogOffLoader directly to check how an archive folder is split and pruned.
 */
package com.amazon.device.logmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import logserver.LogServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OffloadTest {
    /**
     * In the snapshot test this folder holds the files LogServer stores; in the split test it
     * holds the archive folder. The rule recreates it for each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void addLogs() {
        DropBoxManager dropBox = (DropBoxManager) mApp.getSystemService(Context.DROPBOX_SERVICE);
        // The entry is one line with timestamp 10, and the archive's temperature1 entry must match
        // it byte for byte.
        shadowOf(dropBox).addData("temperature_log", 10, "temp=40C\n".getBytes(UTF_8));
        // Registers a rows provider under this authority with a single row, which the
        // launcher-state log reads back as "_id=1, value=idle\n".
        LogSourcesTest.RowsProvider launcher = Robolectric.setupContentProvider(LogSourcesTest.RowsProvider.class,
                "com.amazon.gardemanger");
        launcher.add("1", "idle");
    }

    @Test
    public void offloadZipsTheLogsOntoExternalStorage() throws Exception {
        Intent offload = new Intent(LogManagerActions.ACTION_OFFLOAD_LOGS).putExtra(
                LogManagerActions.ACTION_UPLOAD_LOGS_BUFFERS_KEY,
                LogType.serialize(EnumSet.of(LogType.TEMPERATURE, LogType.LAUNCHER_STATE)));
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, which starts the
        // background task.
        LogService service = Robolectric.buildService(LogService.class, offload).create().startCommand(0, 1).get();
        // Blocks for up to 60 seconds on the task's Boolean result, which must be true.
        assertTrue(service.mLogSideloaderAsyncTask.get(60, TimeUnit.SECONDS));
        // Drains the main looper so the toasts and media scan posted when the task finishes have
        // run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        File[] archives = new File(Environment.getExternalStorageDirectory(), "KindleLogs").listFiles();
        assertEquals(1, archives.length);
        // The name must end in _1_of_1 because the two small logs fit into a single archive.
        assertTrue(archives[0].getName(), archives[0].getName().matches("logs_.+_[0-9.-]+_1_of_1\\.zip"));
        try (ZipFile zip = new ZipFile(archives[0])) {
            // The archive holds one entry per requested type, named after the type with the suffix
            // 1.
            assertEquals(2, zip.size());
            assertEquals("temp=40C\n", text(zip, "temperature1"));
            assertEquals("_id=1, value=idle\n", text(zip, "launcher_state1"));
        }
        assertTrue(ShadowToast.showedToast("Log offload started."));
        assertTrue(ShadowToast.showedToast("Log offload finished."));
        // The finished archive must have been handed to the media scanner under its absolute path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(archives[0].getAbsolutePath()));
    }

    @Test
    public void snapshotIsKeptPrivatelyThenUploadedWithItsReason() throws Exception {
        Intent snapshot = new Intent(LogManagerActions.ACTION_UPLOAD_LOGS)
                .putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_SNAPSHOT, true)
                .putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_BUFFERS_KEY, LogType.serialize(
                        EnumSet.of(LogType.TEMPERATURE, LogType.LAUNCHER_STATE)));
        LogService service = Robolectric.buildService(LogService.class, snapshot).create().startCommand(0, 1).get();
        assertTrue(service.mLogSideloaderAsyncTask.get(60, TimeUnit.SECONDS));
        // Because of the snapshot extra, the archive goes to this private app directory instead of
        // external storage.
        File snapshotDir = mApp.getDir(SnapshotLogSource.SNAPSHOT_PRIVATE_DIR, Context.MODE_PRIVATE);
        File[] archives = snapshotDir.listFiles();
        assertEquals(1, archives.length);
        // The expected upload reason is built from the archive's last-modified time, so it has to
        // be read before the upload removes the file.
        String reason = "CS:SNAPSHOT:" + archives[0].lastModified();

        // Port 0 lets the server pick a free port, and its URL is then stored as the endpoint in
        // the settings preferences.
        LogServer server = new LogServer(0, mFolder.getRoot());
        server.start();
        mApp.getSharedPreferences("com.amazon.dcp.settings", Context.MODE_PRIVATE).edit()
                .putString("LogManagerDetEndpoint", server.getUrl()).commit();
        // This upload asks only for snapshot logs, passing the type's bit mask instead of a
        // serialized set.
        Intent upload = new Intent(LogManagerActions.ACTION_UPLOAD_LOGS).putExtra(
                LogManagerActions.ACTION_UPLOAD_LOGS_BUFFERS_KEY, LogType.SNAPSHOT_LOGS.bitMask());
        service = Robolectric.buildService(LogService.class, upload).create().startCommand(0, 1).get();
        try {
            assertTrue(service.mLogUploaderAsyncTask.get(60, TimeUnit.SECONDS));
        } finally {
            // Runs in finally so the server stops even when the wait fails or times out.
            server.stop();
        }

        StringBuilder bodies = new StringBuilder();
        File[] stored = mFolder.getRoot().listFiles();
        for (File file : stored) {
            bodies.append(new String(Files.readAllBytes(file.toPath()), UTF_8));
        }
        // The checks below search the concatenated text of all stored files, so the order in which
        // listFiles returns them does not matter.
        assertEquals(4, stored.length);
        // Using > 0 instead of >= 0 requires text before the match, and the leading newline pins
        // LogType to the start of a line.
        assertTrue(bodies.toString(), bodies.indexOf("\nLogType: launcher_state\nUploadReason: " + reason + "\n") > 0);
        assertTrue(bodies.toString(), bodies.indexOf("[Events]\n_id=1, value=idle\n") > 0);
        // Nothing in the sign-in store: no device type.
        assertTrue(bodies.toString(), bodies.indexOf("DeviceType: UNKNOWN_DEVICE_TYPE\n") > 0);
        assertTrue(bodies.toString(), bodies.indexOf("\nLogType: temperature\nUploadReason: " + reason + "\n") > 0);
        // The uploaded snapshot archive must be gone from the private folder.
        assertArrayEquals(new File[0], snapshotDir.listFiles());
    }

    @Test
    public void archivesAreSplitPastTheirSizeAndOldOnesCleared() throws Exception {
        File dir = mFolder.newFolder("archives");
        long now = System.currentTimeMillis();
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, which is more than a week.
        long eightDays = 8L * 24 * 60 * 60 * 1000;
        String[] names = {"a.zip", "b.zip", "c.zip", "d.zip", "e.zip", "f.zip", "g.zip"};
        for (int i = 0; i < names.length; i++) {
            File archive = new File(dir, names[i]);
            archive.createNewFile();
            // Files a and b get times about eight days in the past, b one second after a. Files c
            // to g get now − 10 s + i s, so c is at now − 8 s and g at now − 4 s.
            archive.setLastModified(i < 2 ? now - eightDays + i * 1000 : now - 10000 + i * 1000);
        }
        // Three 5 MiB entries of random bytes give 15 MiB that barely compresses, which is enough
        // to split the offload into two parts.
        byte[] noise = new byte[5 * 1024 * 1024];
        DropBoxManager dropBox = (DropBoxManager) mApp.getSystemService(Context.DROPBOX_SERVICE);
        for (int i = 0; i < 3; i++) {
            // Seeding with i gives each entry different bytes while keeping every run identical.
            new Random(i).nextBytes(noise);
            shadowOf(dropBox).addData("battery_log", 100 + i, noise);
        }
        LogSource battery = new DropBoxLogSource(LogType.BATTERY, dropBox, mApp.getSharedPreferences("t", 0), true,
                "battery_log");

        // Calls the offloader with no service around it; the generated names then carry
        // UNKNOWN_DSN, as the pattern below expects.
        assertTrue(new LogOffLoader(dir, null).offLoadLogs(Arrays.asList(battery), true));

        // Two more than a week old and one over the count of four are cleared, oldest first.
        String[] left = dir.list();
        // The order of File.list is unspecified, so the names are sorted before positions are
        // checked.
        Arrays.sort(left);
        assertEquals(6, left.length);
        // Worked through: a and b are over a week old, leaving c to g, five files. c is the oldest
        // of those at now − 8 s, so it goes too. d to g sort before the new "logs_" names because
        // 'd' to 'g' come before 'l'.
        assertEquals(Arrays.asList("d.zip", "e.zip", "f.zip", "g.zip"), Arrays.asList(left).subList(0, 4));
        // Reduces each new archive name to its part number; the two parts can sort either way
        // because the timestamp part of their names may differ.
        String split = (left[4] + " " + left[5]).replaceAll("logs_UNKNOWN_DSN_[0-9.-]+_([12])_of_2\\.zip", "$1");
        assertTrue(split, split.equals("1 2") || split.equals("2 1"));
    }

    /**
     * Reads the whole named zip entry as UTF-8 text.
     */
    private static String text(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        return new String(zip.getInputStream(entry).readAllBytes(), UTF_8);
    }
}
