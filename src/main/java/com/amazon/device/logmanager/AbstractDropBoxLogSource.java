package com.amazon.device.logmanager;

import android.content.SharedPreferences;
import android.os.DropBoxManager;

import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class encapsulates logic to pull dropbox logs, track the last read
 * log time, and other shared functionality across DropBox sources such as the
 * type and tag.
 *
 * This class is thread safe, provided the DropBoxManager is thread safe; it
 * should be.
 */
public abstract class AbstractDropBoxLogSource implements LogSource {

    private static final DPLogger log = new DPLogger("AbstractDropBoxLogSource");

    protected final boolean mOnlyNewLogs;
    protected final LogType mLogType;
    protected final DropBoxManager mDropBoxManager;
    protected final SharedPreferences mSharedPreferences;
    protected final String mDropBoxPrefix;
    protected final String mReadTimeKey;
    /**
     * This is the time of the last entry consumed. getNextEntry returns the first entry strictly
     * after it, and 0 starts from the oldest entry kept.
     */
    protected long mDropBoxTimeIndex;

    /**
     * Constructs a representation of a source within the DropBox.
     *
     * @param logType The LogType to associate with this Source.
     * @param dropBoxManager The DropBox manager to call to read the data.
     * @param sharedPreferences A store to keep state between restarts; this is needed for DropBox timestamps.
     * @param onlyNewLogs  If set to true, the last read time is neither loaded from nor saved to the SharedPreferences.
     * @param dropBoxPrefix The prefix of the data in your DropBox.
     */
    public AbstractDropBoxLogSource(LogType logType, DropBoxManager dropBoxManager, SharedPreferences sharedPreferences, boolean onlyNewLogs, String dropBoxPrefix) {
        // dropBoxPrefix is not checked and may be null.
        if (logType == null) {
            throw new IllegalArgumentException("LogType must not be null.");
        }
        if (dropBoxManager == null) {
            throw new IllegalArgumentException("DropBoxManager must not be null.");
        }
        if (sharedPreferences == null) {
            throw new IllegalArgumentException("SharedPreferences must not be null.");
        }

        log.debug("DropBoxLog", "Creating a log source of type", logType, "dropboxPrefix", dropBoxPrefix);

        mOnlyNewLogs = onlyNewLogs;
        mLogType = logType;
        mDropBoxManager = dropBoxManager;
        mSharedPreferences = sharedPreferences;
        mDropBoxPrefix = dropBoxPrefix;

        // Keep track of DropBox entry timestamp in SharedPreferences
        mReadTimeKey = mLogType + ".time";
        // This must run after mReadTimeKey and mOnlyNewLogs are set, because getLastReadTime reads
        // both. Two sources with the same LogType share one stored time.
        mDropBoxTimeIndex = getLastReadTime();
    }

    /**
     * Obtains the next non-empty DropBox entry after the last read time as a LogFile.
     *
     * @return The next log file, or null if there is none.
     */
    @Override
    public synchronized LogFile getNextLogFile() {
        try {
            String dropBoxTag = getDropBoxTag();
            // This loops only to skip empty entries. Every pass moves the index forward, so it
            // ends once getNextEntry returns null.
            while (true) {

                DropBoxManager.Entry currentEntry = mDropBoxManager.getNextEntry(dropBoxTag, mDropBoxTimeIndex);
                // Check for no entries before checking flags; flags will crash on a null entry
                if (currentEntry == null) {
                    // at end of list
                    return null;
                }

                // skip over any empty entries; try to wait for one we can use
                if (DropBoxManager.IS_EMPTY == (currentEntry.getFlags() & DropBoxManager.IS_EMPTY)) {
                    // Step past the empty entry so it is not fetched again
                    mDropBoxTimeIndex = currentEntry.getTimeMillis();
                    // Empty entries are closed here, because they are never handed to a LogFile.
                    currentEntry.close();
                } else {

                    // Remember the last retrieved entry
                    mDropBoxTimeIndex = currentEntry.getTimeMillis();

                    log.debug("getNextLogFile", "Fetched " + dropBoxTag + " entry. DropBoxTimeIndex is " + mDropBoxTimeIndex);

                    // Wrap everything up in a LogFile and send it back
                    InputStream entryInputStream = currentEntry.getInputStream();
                    // The entry is not closed here, because its stream is passed on inside the
                    // LogFile.
                    LogFile file = new LogFile(mLogType, entryInputStream, System.currentTimeMillis());
                    // If getInputStream throws, the index has already advanced in memory but is
                    // not saved. That entry is skipped for the rest of this run and read again
                    // after a restart.
                    saveLastReadTime(mDropBoxTimeIndex);

                    return file;
                }
            }
        } catch (IOException e) {
            log.error("getNextLogFile", "Failed to get DropBox Entry InputStream");
            return null;
        }
    }

    /**
     * Returns the tag this log source is configured to read.  This is used to read logs from the appropriate set written via DropBoxManager.
     *
     * @return a String representing a constant value representing a group of DropBox logs.
     */
    protected abstract String getDropBoxTag();

    /**
     * Returns the LogType of this LogSource.
     * @return The LogType of the LogFile instances returned via getNextLogFile()
     */
    @Override
    public LogType getLogType() {
        return mLogType;
    }

    /**
     * Returns the last point in time this source was read from, for the configured LogType.
     * <p>
     * This value is persisted using SharedPreferences.
     * @return The time in millis since the epoch this DropBoxLog type was last read.
     * If this source was created to ignore old logs, then this value is 0.
     */
    protected long getLastReadTime() {
        // With mOnlyNewLogs set, the stored time is ignored and reading starts at 0 on every
        // construction. A missing key also gives 0.
        return (!mOnlyNewLogs) ? mSharedPreferences.getLong(mReadTimeKey, 0) : 0;
    }

    /**
     * Saves the last point in time this source was read from, for the configured LogType,
     * unless this source was created to ignore old logs.
     * @param lastReadTime The last time read.
     */
    protected void saveLastReadTime(long lastReadTime) {
        if (!mOnlyNewLogs) {
            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putLong(mReadTimeKey, lastReadTime);
            // commit writes synchronously, so the time is stored before the LogFile is returned.
            editor.commit();
        }
    }

    /**
     * Always returns null, so the upload reason is still calculated
     * @return Always null
     */
    @Override
    public String overrideUploadReason() {
        return null;
    }
}
