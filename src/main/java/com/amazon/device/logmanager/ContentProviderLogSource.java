package com.amazon.device.logmanager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.dp.logger.DPLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 *  A ContentProviderLogSource is for platform clients who desire to vend their
 *  logs via a ContentProvider.
 *
 *  Clients can subclass ContentProviderLogSource to return a log from a ContentProvider,
 *  specifying a log type. The log can be collected with calls to getNextLogFile(), and the
 *  data is ready to be uploaded.
 *
 *  The content provider is queried for all columns, and each row is written to the output
 *  in 'column1=value, column2=value, ...' format.
 */
public abstract class ContentProviderLogSource implements LogSource {

    /**
     * Per-instance logger tag used for every error and warning this class reports.
     */
    private DPLogger log = new DPLogger("ContentProviderLogSource");

    /**
     * flag to indicate if the log file is still available; once it has been
     * consumed, getNextLogFile() returns null
     */
    private boolean mLogFileAvailable = true;

    /**
     *  content provider Uri from which the log source are pulled
     */
    private final Uri mProviderUri;

    /**
     *  content resolver for querying the log providers
     */
    private final ContentResolver mContentResolver;

    /**
     *  log type supplied by subclass
     */
    private final LogType mLogType;

    /**
     * Constructor for a ContentProviderLogSource
     * @param contentResolver content resolver for querying the log providers
     * @param contentProviderUri content provider Uri from which the log source are pulled
     * @param logType LogType for this ContentProviderLogSource
     */
    public ContentProviderLogSource(ContentResolver contentResolver, Uri contentProviderUri,
                                    LogType logType) {

        // Arguments are checked up front so getNextLogFile() never has to handle a null resolver,
        // Uri or type.
        if (contentResolver == null) {
            throw new IllegalArgumentException("ContentResolver is null");
        }

        if (contentProviderUri == null) {
            throw new IllegalArgumentException("ContentProvider Uri is null");
        }

        if (logType == null) {
            throw new IllegalArgumentException("LogType is null");
        }

        mProviderUri = contentProviderUri;
        mContentResolver = contentResolver;
        mLogType = logType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized LogFile getNextLogFile() {
        LogFile result = null;
        // This source yields at most one log. The flag is cleared before any work, so a failed
        // query still uses up that one chance and later calls return null.
        if (mLogFileAvailable) {
            mLogFileAvailable = false;
            // A null MIME type means the Uri cannot be resolved, so no query is attempted.
            String type = mContentResolver.getType(mProviderUri);
            //ByteArrayOutputStream.close() is a no-op per the docs, so it is not in the finally block
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(outStream);
            if (type == null) {
                log.error("getNextLogFile", "Unrecognized content provideri", mProviderUri.toString());
            } else {
                Cursor cursor = getCursor();
                if (cursor == null) {
                    log.error("getNextLogFile", "unable to fetch cursor");
                } else {
                    // The cursor is closed in the finally block, including when an IOException
                    // returns early with null.
                    try {
                        dumpQueryToLog(writer, cursor);
                    } catch (IOException e) {
                        log.error("getNextLogFile", "IOException thrown while generating ContentProvider log");
                        return result;
                    } finally {
                        cursor.close();
                    }
                    writer.flush();
                    // An empty cursor writes nothing, so it produces no LogFile, and the result
                    // stays null.
                    if (outStream.size() > 0) {
                        result = new LogFile(mLogType, new ByteArrayInputStream(outStream.toByteArray()), System.currentTimeMillis());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String overrideUploadReason() {
        return null;
    }

    /**
     * Get the cursor to query the content provider
     * Make sure the caller closes the cursor
     * @return the cursor if the query is successful, otherwise return null
     */
    private Cursor getCursor() {
        // Any RuntimeException or Error from the query is logged and turned into a null return, so
        // callers only need a null check.
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(mProviderUri, null, null, null, null);
            if (cursor == null) {
                log.error("getCursor", "Null cursor received", mProviderUri.toString());
            }
        } catch (RuntimeException e) {
            log.error("getCursor", "RuntimeException occured while fetching content provider",
                    mProviderUri, e.getMessage());
        } catch (Error e) {
            log.error("getCursor", "Error occured while fetching content provider",
                    mProviderUri, e.getMessage());
        }
        return cursor;
    }

    /**
     * Iterate all rows in the cursor and write each one to the log file as a
     * 'column1=data, column2=data,...' line
     */
    private void dumpQueryToLog(PrintWriter writer, Cursor cursor) throws IOException {
        // moveToFirst() both positions the cursor and tells us whether there is any row. The
        // do/while then visits every row exactly once.
        if (!cursor.moveToFirst()) {
            log.warn("dumpQueryToLog", "Empty cursor received", mProviderUri.toString());
        } else {
            CursorReader cr = new CursorReader(cursor);
            do {
                writer.println(cr.readRow());
            } while (cursor.moveToNext());
        }
    }

    /**
     * Class to read the cursor and generate a String in the format of
     * 'column1=data, column2=data,...'
     */
    private static class CursorReader {

        /**
         * Reads whichever row the cursor currently points at; the caller moves the cursor.
         */
        private final Cursor mCursor;
        private final String[] mColumnNames;
        private final StringBuilder mStringBuilder;

        /**
         * Constructor for the CursorReader
         * @param cursor the cursor to read rows from
         */
        public CursorReader(Cursor cursor) {
            mCursor = cursor;
            // Column names are captured once. Their indexes line up with the getString(i) calls in
            // readRow().
            mColumnNames = cursor.getColumnNames();
            mStringBuilder = new StringBuilder();
        }

        /**
         * Generates a single line for the current row the cursor is iterating
         * Each line is in the format:
         * 'column1=data, column2=data, column3=data, ...'
         * @return the line, or null if the cursor is not on a row
         */
        public String readRow() {
            if (mCursor.isAfterLast() || mCursor.isBeforeFirst()) {
                return null;
            }
            // One builder is reused across rows, so it must be cleared before each row.
            mStringBuilder.setLength(0);
            for (int i = 0; i < mColumnNames.length; ++i) {
                String columnName = mColumnNames[i];
                // A null column value is appended as the text "null".
                String data = mCursor.getString(i);

                if (i != 0) {
                    mStringBuilder.append(", ");
                }

                // Columns (id, msg) with values (1, hi) give "id=1, msg=hi".
                mStringBuilder.append(columnName).append("=").append(data);
            }
            return mStringBuilder.toString();
        }
    }

}
