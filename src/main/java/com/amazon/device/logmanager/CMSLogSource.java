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

/**
 * A LogSource that pulls pre-existing CMS files from the device via a ContentProvider.
 */
public class CMSLogSource implements LogSource {
    /**
     * Content provider URI for the CMS logs.
     */
    private final static String CMS_LOG_URI = "content://com.amazon.kindle.cms.log";
    private DPLogger log = new DPLogger("KernelEventLogSource");
    /**
     * Ensures that getNextLogFile returns only 1 LogFile.
     * Set to true to return the CMS logs, the second time getNextLogFile
     * returns null.
     */
    private boolean mLogFileAvailable = true;

    private final ContentResolver mContentResolver;

    public CMSLogSource(ContentResolver contentResolver) {
        // Rejecting null here lets the later provider calls skip null checks.
        if (contentResolver == null)
            throw new IllegalArgumentException("ContentResolver is null");
        mContentResolver = contentResolver;
    }

    /**
     * Gets the CMS Log File
     */
    @Override
    public synchronized LogFile getNextLogFile() {

        LogFile eventLog = null;
        if (mLogFileAvailable) {
            // The flag is cleared before the query, so there is one attempt per instance, even if
            // the provider is missing or throws.
            mLogFileAvailable = false;

            Cursor cur = null;
            ByteArrayOutputStream byteArrayOutputStream;
            PrintWriter printWriter;
            try {
                log.verbose("getNextLogFile", "Starting to write CMS logs");
                cur = getCursor();
                // ContentResolver.query returns null when no provider serves the URI.
                if (cur == null) {
                    log.warn("getNextLogFile",
                            "Could not find CMS content provider to upload logs");
                    return eventLog;
                }

                byteArrayOutputStream = new ByteArrayOutputStream();
                printWriter = new PrintWriter(byteArrayOutputStream);
                // On an empty cursor isAfterLast is true at once, so nothing is written and null
                // is returned.
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String id = cur.getString(cur.getColumnIndex("_id"));
                    log.verbose("getNextLogFile", "Starting to write CMS logs", "id", id);
                    // A failure for one id is logged inside writeCmsLog, and the remaining ids are
                    // still written.
                    writeCmsLog(printWriter, id);
                    cur.moveToNext();
                    log.verbose("getNextLogFile", "Finished to write CMS logs", "id", id);
                }
            } catch (RuntimeException e) {
                // Output already written is dropped; the cursor is still closed in finally.
                log.error("getNextLogFile",
                        "RuntimeException occured while fetching CMS Log Provider.", e);
                return eventLog;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            // PrintWriter buffers internally, so without this flush size() could report 0 while
            // lines are pending.
            printWriter.flush();
            // Empty output returns null rather than an empty LogFile.
            if (byteArrayOutputStream.size() > 0) {
                eventLog = new LogFile(LogType.CMS_INFO, new ByteArrayInputStream(
                        byteArrayOutputStream.toByteArray()), System.currentTimeMillis());
            }
        }

        return eventLog;
    }

    /**
     * Writes the CMS log with the given id to the given printWriter.
     */
    private void writeCmsLog(PrintWriter printWriter, String id) {
        Uri fileUri = Uri.parse(CMS_LOG_URI + '/' + id);
        BufferedReader bufferedReader = null;
        try {
            InputStream cmsLogInputStream = getCmsLogInputStream(fileUri);
            bufferedReader = new BufferedReader(new InputStreamReader(cmsLogInputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // println uses the platform line separator, so the original line endings are
                // replaced.
                printWriter.println(line);
            }
        } catch (IOException e) {
            log.error("writeCmsLog", "IOException while pulling CMS Log", "id", id, e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    // BufferedReader throws IOException on close
                    bufferedReader.close();
                } catch (IOException e) {
                    log.error("writeCmsLog", "Failed to close CMS log", "id", id);
                }
            }
        }
    }

    /**
     * Returns the LogType of this LogSource.
     * @return The LogType of the LogFile instances returned via getNextLogFile()
     */
    @Override
    public LogType getLogType() {
        return LogType.CMS_INFO;
    }

    /** Opens CMS logs given the URI pointing to the file. */
    protected InputStream getCmsLogInputStream(Uri fileUri) throws IOException {
        // A missing file throws FileNotFoundException, which writeCmsLog catches as an
        // IOException. Closing the reader closes the descriptor through AutoCloseInputStream.
        ParcelFileDescriptor desc = mContentResolver.openFileDescriptor(fileUri, "r");
        return new ParcelFileDescriptor.AutoCloseInputStream(desc);
    }

    protected Cursor getCursor() {
        // With a null projection all columns are returned, but only _id is read.
        return mContentResolver.query(Uri.parse(CMS_LOG_URI), null, null,
                null, null);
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
