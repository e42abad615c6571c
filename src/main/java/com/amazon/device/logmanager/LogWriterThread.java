package com.amazon.device.logmanager;

import android.content.Context;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.SystemClock;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.device.logmanager.metrics.MetricsConstants;
import com.amazon.dp.logger.DPLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A LogWriterThread class handles the buffering of a single {@link LogType} into the
 * DropBoxManager, and rotation of the log.
 */
public class LogWriterThread extends Thread {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per staged entry.
     */
    private static final int DEFAULT_ENTRY_SIZE_BYTES = 5 * 1024 * 1024;
    private static final String DEVICE_LOG_DIR = "/dev/log/";
    private static final String DROPBOX_PREFIX = "Log.";
    private static final String DROPBOX_DIR = "/data/system/dropbox";
    private static final FilenameFilter DROPBOX_FILENAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return dir.isFile() && filename.startsWith(DROPBOX_PREFIX);
        }
    };
    private static final String TAG = "LogWriterThread";
    private static final DPLogger log = new DPLogger("LogManager.LogWriterThread");
    private static boolean sLibraryLoaded = false;
    static {
        try {
            System.loadLibrary("logmanager");
            postLibraryLoadInit(!Build.TYPE.equals("eng") && !Build.TYPE.equals("userdebug"));
            sLibraryLoaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            log.error("LogWriterThread", "Failed to load logmanager library", e);
        }
    }

    private Context mContext;
    private DropBoxManager mDropBoxManager;
    private MetricsFactory mMetricsFactory;
    private LogType mLogType;
    private String mThreadTag;
    protected final int mEntrySize;
    /**
     * The writer thread increments this after each handoff to DropBox, and rotate() reads it from
     * another thread.
     */
    private AtomicInteger mRotationCount = new AtomicInteger(0);

    /**
     * Basic constructor for LogWriterThread.
     * @param logType LogType to write to dropbox.
     * @param appContext Application context.
     * @param entrySize Entry size in bytes.
     * @param metricsFactory Mechanism for logging metrics
     */
    public LogWriterThread(final LogType logType, final Context appContext, final int entrySize, final MetricsFactory metricsFactory) {
        // One below Thread.NORM_PRIORITY (5).
        setPriority(4);
        mLogType = logType;
        mContext = appContext;
        mEntrySize = entrySize;
        mMetricsFactory = metricsFactory;
        mDropBoxManager = (DropBoxManager) mContext.getSystemService(Context.DROPBOX_SERVICE);
        // For example "LogWriterThread.main".
        mThreadTag = String.format("%s.%s", TAG, mLogType);
    }

    /**
     * Basic constructor for LogWriterThread.
     * @param logType LogType to write to dropbox.
     * @param appContext Application context.
     */
    public LogWriterThread(final LogType logType, final Context appContext, final MetricsFactory metricsFactory) {
        this(logType, appContext, DEFAULT_ENTRY_SIZE_BYTES, metricsFactory);
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        if (sLibraryLoaded) {
            log.debug(mThreadTag, "Started Log Writer");

            // Flush any staged file left from a previous run before opening the device.
            try {
                // This must run before stageNextEntry, which deletes the staged file, or an entry
                // left from an earlier run would be lost.
                addStagedFileToDropBox();
                openDevice();
                // The loop ends only through an exception. An IOException from staging or adding
                // is logged with the "opening" message, and closeDevice runs in every case.
                while (true) {
                    stageNextEntry();
                    addStagedFileToDropBox();
                    // Counted only after the entry reaches DropBox, which is the event
                    // waitForRotation waits for.
                    mRotationCount.addAndGet(1);
                }
            } catch (IOException e) {
                log.error(mThreadTag, "Log Writer failed opening device: ", e);
            } finally {
                try {
                    closeDevice();
                } catch (IOException e) {
                    log.error(mThreadTag, "Log Writer failed closing device: ", e);
                }
            }
            log.debug(mThreadTag, "Stopped Log Writer ");
        }
    }

    /**
     * Write the next entry to the staged file.
     * @throws IOException when an IOException occurs
     * <br><b>Note:</b> This function blocks
     */
    protected void stageNextEntry() throws IOException {
        log.debug(mThreadTag, "Staging next entry");
        String stagedFileName = getStagedFileName();
        File stagedFile = mContext.getFileStreamPath(stagedFileName);
        // Deleting the file first means the native call always writes a fresh file; any older
        // content was already handed off by addStagedFileToDropBox.
        if (stagedFile.exists()) {
            stagedFile.delete();
        }
        final boolean isEventsLog = mLogType == LogType.EVENTS;

        long beforeStage = SystemClock.elapsedRealtime();
        stageNextEntryNative(mLogType.ordinal(), stagedFile.getAbsolutePath(), isEventsLog, mEntrySize);
        // Example: 5,242,880 bytes staged in 10 s gives 524,288 bytes per second.
        double elapsed_s = (SystemClock.elapsedRealtime() - beforeStage) / 1000.0;
        double bytesStaged = stagedFile.length();

        // Protect against the extremely rare case where the elapsed time or number of bytes staged is zero.
        if (elapsed_s > 0 && bytesStaged > 0) {
            final MetricEvent logWriterEvent = mMetricsFactory.createMetricEvent(MetricsConstants.PROGRAM_NAME_METRICS,
                    MetricsConstants.PREFIX_SOURCE_LOG_WRITER + mLogType);
            logWriterEvent.addCounter(MetricsConstants.TIMER_LOG_DATA_RATE, bytesStaged / elapsed_s);
            mMetricsFactory.record(logWriterEvent);
        }
        log.debug(mThreadTag, "Done staging entry");
    }

    /**
     * Add the staged file to the dropboxmanager.
     * @throws IOException when an IOException occurs.
     */
    protected void addStagedFileToDropBox() throws IOException {
        log.debug(mThreadTag, "Adding file to DropBox");
        String stagedFileName = getStagedFileName();
        File stagedFile = mContext.getFileStreamPath(stagedFileName);
        if (!stagedFile.exists()) {
            log.debug(mThreadTag, stagedFile.getName() + " staged file does not exist. Skipping.");
        } else if (!stagedFile.canRead()) {
            log.debug(mThreadTag, stagedFile.getName() + " staged file exists, but is not readable. Skipping.");
        } else if (stagedFile.length() <= 0) {
            log.debug(mThreadTag, stagedFile.getName() + " staged file exists but is empty. Skipping.");
        } else {
            // The staged file name doubles as the DropBox tag, for example "Log.main".
            mDropBoxManager.addFile(stagedFileName, stagedFile, DropBoxManager.IS_TEXT);
            log.debug(mThreadTag, stagedFile.getName() + " staged file added to dropbox");
        }
    }

    /**
     * Get the name of our staged file.
     * @return Private staged file name for this LogWriterThread.
     */
    protected String getStagedFileName() {
        return DROPBOX_PREFIX + mLogType;
    }

    /**
     * Called from a thread other than the writer. The count is read before rotating, and the
     * newline write wakes a read that is blocked. The wait then lasts up to 20 × 100 ms, about 2
     * s, and a timeout only logs a warning.
     */
    protected void rotate() {
        int rotationCount = mRotationCount.get();
        rotateNative(mLogType.ordinal());
        unblockLogDevice();
        if (!waitForRotation(rotationCount)) {
            log.warn(mThreadTag, "Log did not rotate in time.");
        }
    }

    /**
     * Open the log device for reading.
     * @throws IOException when an IOException occurs.
     */
    protected void openDevice() throws IOException {
        openDeviceNative(mLogType.ordinal());
    }

    /**
     * Close the log device.
     * @throws IOException when an IOException occurs.
     */
    protected void closeDevice() throws IOException {
        closeDeviceNative(mLogType.ordinal());
    }

    private void unblockLogDevice() {
        try {
            // For example "/dev/log/main". If the file does not exist, nothing is written.
            File logFile = new File(DEVICE_LOG_DIR + mLogType.toString());
            if (logFile.exists()) {
                FileOutputStream fos = new FileOutputStream(logFile);
                try {
                    fos.write("\n".getBytes());
                } finally {
                    fos.close();
                }
            }
        } catch (IOException ioe) {
            log.error(mThreadTag, "Exception while unblocking device read.", ioe);
        }
    }

    private boolean waitForRotation(int previousRotationCount) {
        final int NUM_ITERATIONS = 20;
        for (int i = 0; i < NUM_ITERATIONS; i++) {
            if (previousRotationCount != mRotationCount.get()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        return false;
    }

    private static native void postLibraryLoadInit(boolean buildShipping);

    /**
     * Native calls receive the ordinal, so reordering LogType changes the value native code sees.
     */
    private native void openDeviceNative(int logType) throws IOException;

    private native void closeDeviceNative(int logType) throws IOException;

    private native void rotateNative(int logType);

    /**
     * Reads the next log entry from the given device.  This operation blocks until one entry is read the specified entry
     * size is written to stagedFileName.
     *
     * @param logType The log type to read from.
     * @param stagedFilePath The file path to write to.
     * @param entrySize The size of the entry to read in bytes.
     * @param isEventsLog whether or not this log is the events log
     * @throws IOException if there was an error opening the file.
     */
    protected native void stageNextEntryNative(int logType, String stagedFilePath, boolean isEventsLog, int entrySize)
            throws IOException;
}
