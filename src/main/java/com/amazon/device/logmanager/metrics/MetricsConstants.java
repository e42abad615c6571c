/*
 * Holds the string names used for metrics: one program name, plus source, counter and timer names,
 * and a key named bufferType, grouped under the comment headings below. Every member is a public
 * static final String, so each value is a compile-time constant copied into calling classes, and
 * changing one means rebuilding those callers.
 */
package com.amazon.device.logmanager.metrics;

public class MetricsConstants {
    public static final String PROGRAM_NAME_METRICS = "LogManager";

    //Sources
    public static final String SOURCE_LOG_UPLOADER = "LogUploader";

    public static final String SOURCE_DROP_BOX_INSERTION = "DropBoxInsertion";
    public static final String PREFIX_SOURCE_LOG_WRITER = "LogWriter_";

    //Counters
    public static final String COUNTER_LOG_UPLOAD_REQUEST = "logUploadRequest";
    /**
     * The string value does not always match the constant name: here "logs" is plural, and the
     * failure values drop "log". Search by the value when matching recorded names.
     */
    public static final String COUNTER_LOG_UPLOAD_SUCCESS = "logsUploadSuccess";
    public static final String COUNTER_LOG_PARTIAL_UPLOAD_SUCCESS = "logsPartialUploadSuccess";
    public static final String COUNTER_LOG_UPLOAD_REQUEST_FAILURE = "uploadRequestFailure";

    public static final String COUNTER_LOG_UPLOAD_MISSING_CREDENTIALS_FAILURE = "uploadRequestMissingCredentialsFailure";
    public static final String COUNTER_LOG_UPLOAD_REQUEST_IOEXCEPTION = "uploadRequestIOException";

    public static final String COUNTER_LOG_UPLOAD_HTTP_FAILURE = "uploadHTTPFailure";
    public static final String COUNTER_LOG_UPLOAD_UNKNOWN_FAILURE = "uploadUnknownFailure";
    public static final String COUNTER_LOG_UPLOAD_TIMEOUT_FAILURE = "uploadTimeoutFailure";
    public static final String COUNTER_LOG_UPLOAD_ACCESS_FAILURE = "uploadIllegalAccessFailure";

    public static final String COUNTER_DROPBOX_SIZE_KB = "dropBoxSizeKB";
    /**
     * The value ends in an underscore, like PREFIX_SOURCE_LOG_WRITER and TIMER_LOG_UPLOAD_FILES,
     * unlike the other counter names.
     */
    public static final String COUNTER_LOG_UPLOAD_SIZE = "logUploadSizeKB_";
    public static final String COUNTER_LOG_UPLOAD_FILE = "logFilesUploadCount_";

    //Timers
    public static final String TIMER_LOG_UPLOAD_FILES = "uploadLogBufferTime_";
    public static final String TIMER_LOG_DATA_RATE = "dataRateBPS";


    public static final String BUFFER_TYPE = "bufferType";
}
