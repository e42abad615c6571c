package com.amazon.device.logmanager;

import java.io.InputStream;

/**
 * <p>
 * Wrapper object used to describe a log to upload.
 * This class envelopes the InputStream used to stream the contents of
 * the log to upload over a network.
 * </p>
 * <p>
 * The object also describes metadata about the log to include with the log.
 * </p>
 */
public class LogFile {
	private final LogType mLogType;
    private final InputStream mInputStream;
    private final long mStartTimeUtcMilllis;
    private final long mEndTimeUtcMillis;

    /**
     * Initializes an instance of LogFile.
     *
     * @param logType
     *            The LogType of the file. Must not be null.
     * @param inputStream
     *            An InputStream that represents the log to upload.
     * @param startTimeUtcMillis
     *            The start time of the data.
     * @param endTimeUtcMillis
     *            The end time of the data.
     */
    public LogFile(LogType logType, InputStream inputStream, long startTimeUtcMillis, long endTimeUtcMillis) {
        if (logType == null) {
            throw new IllegalArgumentException("logType must not be null."); //$NON-NLS-1$
        }

        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream must not be null."); //$NON-NLS-1$
        }

        if (startTimeUtcMillis < 0) {
            throw new IllegalArgumentException("StartTimeUtcMillis must not be negative."); //$NON-NLS-1$
        }

        if (endTimeUtcMillis < 0) {
            throw new IllegalArgumentException("EndTimeUtcMillis must not be negative."); //$NON-NLS-1$
        }

        if (endTimeUtcMillis < startTimeUtcMillis) {
            throw new IllegalArgumentException("EndTimeUtcMillis is less than StartTimeUtcMillis."); //$NON-NLS-1$
        }

        this.mLogType = logType;
        this.mInputStream = inputStream;
        this.mStartTimeUtcMilllis = startTimeUtcMillis;
        this.mEndTimeUtcMillis = endTimeUtcMillis;
    }
    
    /**
     * Initializes an instance of LogFile.
     *
     * @param logType
     *            The LogType of the file. Must not be null.
     * @param inputStream
     *            An InputStream that represents the log to upload.
     * @param timeUtcMillis
     *            The start time and end time of the data.
     */
    public LogFile(LogType logType, InputStream inputStream, long timeUtcMillis) {
    	this(logType, inputStream, timeUtcMillis, timeUtcMillis);
    }

    /**
     * Gets the InputStream that represents the log to upload.
     *
     * @return The InputStream.
     */
    protected InputStream getInputStream() {
        return this.mInputStream;
    }

    /**
     * Gets the start time of the log.
     *
     * @return The start time of the log.
     */
    protected long getStartTimeUtcMillis() {
        return this.mStartTimeUtcMilllis;
    }

    /**
     * Gets the end time of the log.
     *
     * @return The end time of the log.
     */
    protected long getEndTimeUtcMillis() {
        return this.mEndTimeUtcMillis;
    }

    /**
     * Gets the LogType for the log.
     *
     * @return The LogType.
     */
    protected LogType getLogType() {
        return mLogType;
    }
}
