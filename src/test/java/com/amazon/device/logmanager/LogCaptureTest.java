/*
 * Runs the log capture path end to end under Robolectric. Each test writes raw binary records into
 * device files, runs the service or a writer thread, and reads the DropBox entries that result
 * back through LogcatLogSource. A record is a 20-byte little-endian header with the payload
 * length, seconds and nanoseconds, followed by the payload. The tests check the times and the
 * rendered priority letter, tag and text. One test also puts entries into DropBox directly, to
 * check the header-time rules the source applies.
 */
package com.amazon.device.logmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.DropBoxManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDropBoxManager;

@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {
    /**
     * The directory comes from the environment, so a run must set LOGMANAGER_DEVICE_DIR. Tests
     * write one file here per log type, named after the type, and the writers read from it.
     */
    private static final File DEVICE_DIR = new File(System.getenv("LOGMANAGER_DEVICE_DIR"));

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final DropBoxManager mDropBox = (DropBoxManager) mApp.getSystemService(Context.DROPBOX_SERVICE);
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("test", Context.MODE_PRIVATE);

    @Before
    public void createDeviceDir() {
        DEVICE_DIR.mkdirs();
    }

    @After
    public void removeDevices() {
        // Deleting every device file means a later test sees only what it wrote itself; a missing
        // file, like radio in the shutdown test, gives no entry.
        for (File device : DEVICE_DIR.listFiles()) {
            device.delete();
        }
    }

    @Test
    public void shutdownRotatesEachRunningWriterIntoDropBox() throws IOException {
        // A time joins seconds and milliseconds: 1700000000 s and 123 ms give 1700000000123, the
        // start the main entry must report. Priorities 4, 6 and 3 are rendered as I, E and D.
        writeDevice("main", record(1700000000, 123, (byte) 4, "MainTag", "hello main"),
                record(1700000005, 456, (byte) 6, "OtherTag", "second line"));
        writeDevice("system", record(1700000100, 7, (byte) 3, "SysTag", "system says"));
        // The buffer is 17 bytes, which 4+1+1+1+4+1+4+1 fills exactly. It holds tag 2718, then
        // values that the events text is expected to show as [42,x].
        ByteBuffer event = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN);
        event.putInt(2718).put((byte) 3).put((byte) 2).put((byte) 0).putInt(42).put((byte) 2).putInt(1).put((byte) 'x');
        writeDevice("events", entry(1700000200, 0, event.array()));
        Robolectric.buildService(LogService.class).create();

        // The shutdown receiver does not stop the writers itself. Idling the main looper delivers
        // the broadcast, and the stop intent it starts is then run by hand through startCommand,
        // which moves each writer's data into DropBox.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf(mApp).getNextStartedService();
        assertEquals(LogManagerActions.ACTION_STOP_LOGSERVICE, stop.getAction());
        Robolectric.buildService(LogService.class, stop).create().startCommand(0, 1);

        // Each source reads the DropBox entries that the rotation wrote for its own type.
        LogFile main = new LogcatLogSource(LogType.MAIN, mDropBox, mPrefs, true).getNextLogFile();
        assertEquals(1700000000123L, main.getStartTimeUtcMillis());
        assertEquals(1700000005456L, main.getEndTimeUtcMillis());
        String mainText = read(main);
        assertTrue(mainText, mainText.contains(" I MainTag: hello main\n"));
        assertTrue(mainText, mainText.contains(" E OtherTag: second line\n"));

        LogFile system = new LogcatLogSource(LogType.SYSTEM, mDropBox, mPrefs, true).getNextLogFile();
        assertEquals(1700000100007L, system.getStartTimeUtcMillis());
        assertTrue(read(system).contains(" D SysTag: system says\n"));

        String events = read(new LogcatLogSource(LogType.EVENTS, mDropBox, mPrefs, true).getNextLogFile());
        assertTrue(events, events.contains(" I 2718: [42,x]\n"));
        // No device file: the radio writer ended quietly and left nothing.
        assertNull(new LogcatLogSource(LogType.RADIO, mDropBox, mPrefs, true).getNextLogFile());
    }

    @Test
    public void aFullEntryGoesToDropBoxWithoutRotation() throws Exception {
        writeDevice("radio", record(1, 0, (byte) 4, "R", "first message"), record(2, 0, (byte) 4, "R", "second"));
        // With the limit at 10, each record fills an entry by itself. So the first entry ends at
        // 1000 ms (1 s and 0 ms) and the second starts at 2000, with no call to rotate.
        LogWriterThread writer =
                new LogWriterThread(LogType.RADIO, mApp, 10, AndroidMetricsFactoryImpl.getInstance(mApp));
        writer.start();

        LogcatLogSource source = new LogcatLogSource(LogType.RADIO, mDropBox, mPrefs, true);
        // The writer runs on its own thread, so next() polls until an entry shows up.
        assertEquals(1000, next(source).getEndTimeUtcMillis());
        assertEquals(2000, next(source).getStartTimeUtcMillis());

        // The writer's loop ends only on an error, such as a staged file it cannot write.
        File staged = mApp.getFileStreamPath("Log.radio");
        // mkdirs on a path under the deleted staged file turns that path into a directory, so the
        // next write of the staged file fails. rotate() then reaches that error and the loop ends,
        // which the join checks within 10 s.
        staged.delete();
        new File(staged, "blocked").mkdirs();
        writer.rotate();
        writer.join(10000);
        assertFalse(writer.isAlive());
    }

    @Test
    public void logcatEntriesNeedTheirHeaderTimesAndText() throws Exception {
        ShadowDropBoxManager dropBox = shadowOf(mDropBox);
        // The four entries are: at time 10, header times but no text; at 15, a dropped entry; at
        // 20, start 3000, end 2500 and one text line; at 30, no header lines at all.
        dropBox.addData("Log.main", 10, "HEADER_TIME:1000\nHEADER_TIME:2000\n".getBytes(UTF_8));
        DropBoxFileShadow.addDropped("Log.main", 15);
        dropBox.addData("Log.main", 20, "HEADER_TIME:3000\nHEADER_TIME:2500\ntext\n".getBytes(UTF_8));
        dropBox.addData("Log.main", 30, "no header\nno time\ntext\n".getBytes(UTF_8));

        LogcatLogSource source = new LogcatLogSource(LogType.MAIN, mDropBox, mPrefs, false);
        // The header-only entry and the dropped one are skipped, in bounded time; an end before the start is
        // raised to the start.
        FutureTask<LogFile> next = new FutureTask<>(source::getNextLogFile);
        // The read runs off the test thread with a 10 s bound, so a source that keeps looping over
        // the skipped entries fails the test instead of hanging it.
        new Thread(next).start();
        LogFile file = next.get(10, TimeUnit.SECONDS);
        assertEquals(3000, file.getStartTimeUtcMillis());
        // The end of 2500 comes before the start of 3000, so it is raised to 3000.
        assertEquals(3000, file.getEndTimeUtcMillis());
        assertEquals("text\n", read(file));
        // Without header times the entry is dated now.
        long before = System.currentTimeMillis();
        assertTrue(source.getNextLogFile().getStartTimeUtcMillis() >= before);
        // After the entry dated now, no entries are left.
        assertNull(source.getNextLogFile());
    }

    /**
     * Polls up to 200 times at 50 ms each, about 10 s in all, and returns null if no entry shows
     * up in that time.
     */
    private static LogFile next(LogcatLogSource source) throws InterruptedException {
        LogFile file = source.getNextLogFile();
        for (int i = 0; i < 200 && file == null; i++) {
            Thread.sleep(50);
            file = source.getNextLogFile();
        }
        return file;
    }

    /**
     * The payload is the priority byte, then the tag and the message, each followed by a NUL byte.
     */
    private static byte[] record(int sec, int ms, byte priority, String tag, String message) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(priority);
        payload.writeBytes((tag + "\0" + message + "\0").getBytes(UTF_8));
        return entry(sec, ms, payload.toByteArray());
    }

    private static byte[] entry(int sec, int ms, byte[] payload) {
        // The header is 20 bytes: the payload length and a zero as shorts, two fixed ints, the
        // seconds, and the milliseconds turned into nanoseconds. The length is cast to a short, so
        // a payload must stay under 32768 bytes.
        ByteBuffer header = ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort((short) payload.length).putShort((short) 0).putInt(100).putInt(101).putInt(sec)
                .putInt(ms * 1000000).put(payload);
        return header.array();
    }

    private static void writeDevice(String name, byte[]... records) throws IOException {
        // Any earlier file of that name is overwritten, and the records go in the order given.
        try (FileOutputStream out = new FileOutputStream(new File(DEVICE_DIR, name))) {
            for (byte[] record : records) {
                out.write(record);
            }
        }
    }

    /**
     * Reads the whole file as UTF-8; LogSourcesTest uses this helper too.
     */
    static String read(LogFile file) throws IOException {
        return new String(file.getInputStream().readAllBytes(), UTF_8);
    }
}
