/*
 * Builds one log file from a content provider's rows. The provider URI is queried, and each row's
 * _id is appended to that URI to open a child file through the resolver. The text of every child
 * file is copied line by line into an in-memory buffer, which becomes the LogFile. A one-shot flag
 * lets only the first call to getNextLogFile do any work. getCursor and getLogInputStream are
 * protected hooks that decide where the rows and file streams come from.
 */
package com.amazon.device.logmanager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.amazon.dp.logger.DPLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public abstract class AmazonContentSyncLogSource implements LogSource {

    private final ContentResolver mContentResolver;
    private String                mLogURI;
    private LogType               mLogType;
    private DPLogger              log             = new DPLogger(
                                                          "AmazonContentSyncLogSource");
    /**
     * One-shot flag: it is set in the constructor and cleared on the first getNextLogFile call,
     * and no shown code sets it again.
     */
    private boolean               mLogFileAvailable;

    public AmazonContentSyncLogSource(ContentResolver contentResolver,
                                      String logURI, LogType logType) {

        mLogFileAvailable = true;

        // The checks run in order (resolver, then URI null or empty, then type), and the first one
        // that fails decides the message.
        if (contentResolver == null) {
            throw new IllegalArgumentException("ContentResolver is null");
        } else if ((logURI == null) || (logURI.isEmpty())) {
            throw new IllegalArgumentException("Log Uri is empty");
        } else if (logType == null) {
            throw new IllegalArgumentException("Log Type is null");
        }

        mContentResolver = contentResolver;
        mLogURI = logURI;
        mLogType = logType;
    }

    /**
     * Synchronized so that two concurrent callers cannot both see the flag as true and build the
     * file twice.
     */
    @Override
    public synchronized LogFile getNextLogFile() {

        LogFile file = null;
        if (mLogFileAvailable) {
            // The flag is cleared before any work, so a failed or empty attempt is not retried;
            // later calls return null.
            mLogFileAvailable = false;
            Cursor cur = null;
            try {
                log.verbose("getNextLogFile",
                            "Starting to write logs for: " + mLogType.name());
                cur = getCursor();
                if (cur == null) {
                    log.warn(
                             "getNextLogFile",
                             "Could not find content provider to upload logs for: "
                                     + mLogType.name());
                } else {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    PrintWriter printWriter = new PrintWriter(
                                                              byteArrayOutputStream);
                    // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop
                    // body never runs and the buffer stays empty.
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur
                            .moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex("_id"));
                        log.verbose("getNextLogFile",
                                    "Starting to write " + mLogType.name()
                                            + " logs", "id", id);
                        writeLog(printWriter, id);
                        log.verbose("getNextLogFile",
                                    "Finished to write " + mLogType.name()
                                            + " logs", "id", id);
                    }
                    // PrintWriter buffers its output internally, so without this flush the byte
                    // array could miss the last text written.
                    printWriter.flush();

                    // An empty buffer gives null instead of a zero-length LogFile.
                    if (byteArrayOutputStream.size() > 0) {
                        file = new LogFile(
                                           mLogType,
                                           new ByteArrayInputStream(
                                                                    byteArrayOutputStream
                                                                            .toByteArray()),
                                           System.currentTimeMillis());
                    }
                }
            } catch (RuntimeException re) {
                log.error("getNextLogFile", "RuntimeException occured while "
                        + "fetching " + mLogType.name() + " Log Provider.", re);
            } finally {
                // The cursor is closed on every path, including the one that throws.
                if (cur != null) {
                    cur.close();
                }
            }
        }

        return file;
    }

    private void writeLog(PrintWriter printWriter, String id) {
        BufferedReader reader = null;

        Uri fileUri = Uri.parse(mLogURI + "/" + id);
        try {
            InputStream is = getLogInputStream(fileUri);
            // The bytes are decoded with the platform's default charset.
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                printWriter.println(line);
            }

        } catch (IOException e) {
            log.error("writeLog", "IOException while pulling " + mLogType.name()
                    + " Log", "id", id, e.getMessage());
        } finally {
            // Closing the reader also closes the stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.error("writeLog", "Failed to close " + mLogType.name()
                            + " log", "id", id);
                }
            }
        }
    }

    /**
     * openFileDescriptor throws FileNotFoundException, an IOException, when the URI cannot be
     * opened. AutoCloseInputStream closes the descriptor when the stream is closed.
     */
    protected InputStream getLogInputStream(Uri fileUri) throws IOException {
        ParcelFileDescriptor desc = mContentResolver.openFileDescriptor(
                                                                        fileUri,
                                                                        "r");
        return new ParcelFileDescriptor.AutoCloseInputStream(desc);
    }

    /**
     * A null projection, selection and sort order ask for every column of every row in the
     * provider's default order.
     */
    protected Cursor getCursor() {
        return mContentResolver.query(Uri.parse(mLogURI), null, null, null,
                                      null);
    }

    @Override
    public String overrideUploadReason() {
        return null;
    }

    @Override
    public LogType getLogType() {
        return mLogType;
    }

}
