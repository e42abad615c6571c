package com.amazon.device.logmanager;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.authentication.RequestContext;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.srr.SrrManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.device.logmanager.metrics.MetricsConstants;
import com.amazon.device.utils.DetUtil;
import com.amazon.device.utils.MfbsInputStream;
import com.amazon.device.utils.StatusNotifier;
import com.amazon.dp.logger.DPLogger;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * A DET utility for sending Log Files to DET.
 */
public class LogDetUtil extends DetUtil {

    /**
     * Possible responses from posting a log file.
     */
    public enum LogDetUtilResponse {
        /** The upload was successful. */
        SUCCESS,
        /**
         * There was a failure uploading the log file
         * and it was skipped.
         */
        SKIP
    }

    /**
     * The on device file size limit is 20MB.
     */
    private static final int MAX_LOG_FILE_SIZE =
            20 * 1024 * 1024; // 20MB

    /**
     * Logger.
     */
    private static final DPLogger log = new DPLogger("LogService.LogDetUtil");

    /**
     * The DET endpoint identity.
     */
    private final EndpointIdentity mDetEndpointIdentity;

    /**
     * The request context.
     */
    private final RequestContext mRequestContext;

    /**
     * The SRR manager.
     */
    private final SrrManager mSrrManager;

    /**
     * The status notifier.
     */
    private final StatusNotifier mStatusNotifier;

    /**
     * The device type.
     */
    private final String mDeviceType;

    /**
     * The serial number of the device.
     */
    private final String mDeviceSerialNumber;

    /**
     * The body writer.
     */
    private final BodyWriter mBodyWriter;

    /**
     * The default header processor.
     */
    private final DetUtil.HeaderProcessor mDefaultHeaderProcessor;

    /**
     * Creates a LogDetUtil.
     * @param deviceType The device type.
     * @param deviceSerialNumber The serial number of the device.
     * @param manager The SRR manager.
     * @param detEndpointIdentity The DET endpoint identity.
     * @param statusNotifier The status notifier.
     * @param requestContext The request context.
     */
    public LogDetUtil(final String deviceType,
                      final String deviceSerialNumber,
                      final SrrManager manager,
                      final EndpointIdentity detEndpointIdentity,
                      final StatusNotifier statusNotifier,
                      final RequestContext requestContext) {
        // Null arguments are only logged here; construction still completes and stores them as
        // given.
        if (deviceType == null) {
            log.error("LogDetUtil", "Device Type must not be null.");
        }
        if (deviceSerialNumber == null) {
            log.error("LogDetUtil",
                        "Device Serial Number must not be null.");
        }
        if (detEndpointIdentity == null) {
            log.error("LogDetUtil",
                        "Det Endpoint Identity must not be null.");
        }
        if (manager == null) {
            log.error("LogDetUtil", "Srr Manager must not be null.");
        }
        if (statusNotifier == null) {
            log.error("LogDetUtil", "Status notifier must not be null.");
        }
        mDeviceType = deviceType;
        mDeviceSerialNumber = deviceSerialNumber;
        mDetEndpointIdentity = detEndpointIdentity;
        mSrrManager = manager;
        mRequestContext = requestContext;
        mStatusNotifier = statusNotifier;
        mBodyWriter = new PlainBodyWriter();
        final Map<String, HeaderProcessor> customProcessors =
                new HashMap<String, HeaderProcessor>(1);
        final HeaderProcessor defaultProcessor = new HeaderWriter();
        mDefaultHeaderProcessor =
                new DefaultHeaderProcessor(customProcessors, defaultProcessor);
    }

    /**
     * Writes the log specific headers (time range, log type, upload reason
     * and time zone) for the given log file.
     */
    protected void addLogSpecificHeaders(final LogFile logFile,
                                final String overrideUploadReason,
                                final Writer headerWriter)
                throws Exception {

        // Both times are formatted the same way. StartTime is written before EndTime and LogType.
        final String startTime = formatDate(
                logFile.getStartTimeUtcMillis());
        final String endTime = formatDate(
                logFile.getEndTimeUtcMillis());

        mDefaultHeaderProcessor.process(
                    "StartTime",
                    startTime,
                    headerWriter);
        mDefaultHeaderProcessor.process(
                    "EndTime",
                    endTime,
                    headerWriter);
        mDefaultHeaderProcessor.process(
                    "LogType",
                    logFile.getLogType().toString(),
                    headerWriter);

        // The upload reason header is written only for a non-null, non-empty reason. The
        // X-Upload-Tag header follows the same rule.
        if (overrideUploadReason != null && overrideUploadReason.length() > 0) {
            mDefaultHeaderProcessor.process("UploadReason",
                                            overrideUploadReason,
                                            headerWriter);
        }

        // The raw offset ignores daylight saving, so a zone at UTC+5:30 gives 19800000. The short
        // display name is also the standard-time one.
        TimeZone tz = TimeZone.getDefault();
        mDefaultHeaderProcessor.process("Timezone",
                                        tz.getDisplayName(false, TimeZone.SHORT),
                                        headerWriter);
        mDefaultHeaderProcessor.process("UtcOffsetMs",
                                        Integer.toString(tz.getRawOffset()),
                                        headerWriter);
    }

    /**
     * Constructs the InputStream corresponding to the
     * upload message for the given log file.
     *
     * @param logFile The log file.
     * @param overrideUploadReason A string to be supplied as the X-Upload-Tag value, may be null.
     * @param extraMetadata Source-specific data to be added as metadata headers, may be null.
     * @return InputStream The input stream with data to be uploaded.
     * @throws Exception if an exception occurs.
     */
    InputStream constructLogUploadMessage(final LogFile logFile,
                                  final String overrideUploadReason,
                                  final Map<String, String> extraMetadata)
                    throws Exception {

        // The log file stream is closed before returning, whether building the message succeeded
        // or failed.
        final InputStream logFileStream = logFile.getInputStream();
        final MfbsInputStream inputStream;
        try {
            // Limit the log file part of the upload to 20MB.
            // Note: we do not check if truncation occurs or not.
            inputStream = new MfbsInputStream(ByteStreams.limit(
                              logFileStream, MAX_LOG_FILE_SIZE));
            // Header sections are written in a fixed order (metadata, log-specific headers,
            // events) before the body is pumped.
            final Writer headerWriter = inputStream.getHeaderWriter();
            addMetadataSectionHeader(mDefaultHeaderProcessor,
                                     mDeviceType,
                                     mDeviceSerialNumber,
                                     extraMetadata,
                                     headerWriter);
            addLogSpecificHeaders(logFile,
                                  overrideUploadReason,
                                  headerWriter);
            addEventsSectionHeader(headerWriter);
            inputStream.pump();
        } finally {
            try {
                logFileStream.close();
            } catch (IOException ex) {
                log.warn("constructLogUploadMessage",
                            "Error closing log file",
                            ex);
            }
        }
        return inputStream;
    }

    /**
     * Constructs a HttpPost with the upload information.
     *
     * @param logFile The log file.
     * @param overrideUploadReason A string to be supplied as the X-Upload-Tag value, may be null.
     * @param extraMetadata Source-specific data to be added as metadata headers, may be null.
     * @return HttpPost The http post.
     * @throws Exception if the http post cannot be constructed.
     */
    HttpPost constructLogUploadRequest(final LogFile logFile,
                                final String overrideUploadReason,
                                final Map<String, String> extraMetadata)
                    throws Exception {
        // The upload key combines the log type and start time. A type string "T" with start time
        // 1500 gives "T-1500".
        final String key = String.format("%s-%d",
                logFile.getLogType().toString(),
                logFile.getStartTimeUtcMillis());
        final HttpPost httpPost = createDefaultHttpPost(key, mDeviceType, mDeviceSerialNumber);

        log.debug("constructLogUploadRequest",
                    "Key for the file sent to DET",
                    key,
                    "uploadTag",
                    overrideUploadReason);

        // Except for havok, store logs in encrypted containers
        if (logFile.getLogType().equals(LogType.HAVOK)) {
            httpPost.addHeader("X-Content-Type", "BinaryFile");
        } else {
            httpPost.addHeader("X-Content-Type", "EncryptedLog");
        }

        if (overrideUploadReason != null && overrideUploadReason.length() > 0) {
            httpPost.addHeader("X-Upload-Tag", overrideUploadReason);
        }

        final InputStream inputStream = constructLogUploadMessage(logFile,
                                        overrideUploadReason,
                                        extraMetadata);
        // The entity length comes from available(), so the message stream must report its full
        // remaining size at this point. The entity is buffered so that each retry sends it whole.
        final HttpEntity entity = new BufferedHttpEntity(new InputStreamEntity(inputStream,
                inputStream.available()));
        httpPost.setEntity(entity);

        return httpPost;
    }

    /**
     * Handles posting a log file to DET.
     * @param logFile The log file to post.
     * @param overrideUploadReason A string to be supplied as the X-Upload-Tag value, may be null.
     * @param extraMetadata Source-specific data to be added as metadata headers, may be null.
     * @return SUCCESS if the log file was successfully posted, otherwise SKIP.
     * @throws IllegalStateException indicates the state to not continue.
     */
    public LogDetUtilResponse postLogFile(final LogFile logFile,
                                     final String overrideUploadReason,
                                     final Map<String, String> extraMetadata,
                                     MetricEvent logServiceMetricEvent)
                throws IllegalStateException {
        try {
            log.debug("postLogFile",
                        "Posting log file"
                            + ", start time: "
                            + logFile.getStartTimeUtcMillis()
                            + " endTime: "
                            + logFile.getEndTimeUtcMillis());
            final HttpPost postLogFile = constructLogUploadRequest(logFile,
                                                overrideUploadReason,
                                                extraMetadata);
            // The counter records the entity content length and is named per log type.
            final long logUploadSize =
                        postLogFile.getEntity().getContentLength();
            logServiceMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_UPLOAD_SIZE
                            + logFile.getLogType().toString(),
                    logUploadSize);
            // Missing credentials throw IllegalStateException so the caller stops the whole
            // upload. Every other failure returns SKIP so the caller can move on to the next file.
            return postLogFileWithRetries(postLogFile,
                                          logFile,
                                          overrideUploadReason,
                                          logServiceMetricEvent);
        } catch (final IllegalAccessException ex) {
            mStatusNotifier.broadcastUploadStatus(
                        "Illegal access exception while uploading logs.");
            log.error("postLogFile",
                        "IllegalAccessException while uploading logs",
                        ex);
            logServiceMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_UPLOAD_ACCESS_FAILURE, 1);
            return LogDetUtilResponse.SKIP;
        } catch (final IOException ex) {
            log.error("postLogFile", "IOException while uploading logs.", ex);
            logServiceMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_UPLOAD_REQUEST_IOEXCEPTION, 1);
            return LogDetUtilResponse.SKIP;
        } catch (final MissingCredentialsException ex) {
            mStatusNotifier.broadcastUploadStatus("Missing amazon account.");
            log.error("postLogFile",
                        "No Amazon account present on the device,"
                        + " unable to upload logs.",
                        ex);
            logServiceMetricEvent.addCounter(
                        MetricsConstants.COUNTER_LOG_UPLOAD_MISSING_CREDENTIALS_FAILURE, 1);
            throw new IllegalStateException(
                        "Can not continue log upload without user intervention.",
                        ex);
        } catch (final Exception ex) {
            mStatusNotifier.broadcastUploadStatus(
                        "Exception while uploading logs.");
            log.error("postLogFile", "Exception while uploading logs", ex);
            logServiceMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_UPLOAD_UNKNOWN_FAILURE, 1);
            return LogDetUtilResponse.SKIP;
        } finally {
            // The bufferType string is recorded on every exit path, including the
            // IllegalStateException.
            logServiceMetricEvent.addString(MetricsConstants.BUFFER_TYPE,
                            logFile.getLogType().toString());
        }
    }

    /**
     * Attempts to post a log file to DET with retries on failure.
     * @param postLogFile The HttpPost to upload.
     * @param logFile The log file post.
     * @param overrideUploadReason A string to be supplied as the X-Upload-Tag value, may be null.
     * @param logServiceMetricEvent To put live metric of the logs uploaded to DET.
     * @return SUCCESS if the log file was successfully posted, otherwise SKIP.
     * @throws Exception if there was a failure uploading the log file.
     */
    private LogDetUtilResponse postLogFileWithRetries(final HttpPost postLogFile,
                                final LogFile logFile,
                                final String overrideUploadReason,
                                MetricEvent logServiceMetricEvent)
                    throws Exception {
        // Up to 5 attempts in total. The waits before attempts 2 to 5 are 500, 1000, 2000 and 4000
        // ms, so at most 7500 ms is spent sleeping.
        int retryNumber = 0;
        long currentSleepMs = 500;
        while (retryNumber < 5) {
            if (retryNumber > 0) {
                try {
                    Thread.sleep(currentSleepMs);
                } catch (final InterruptedException ex) {
                    log.info("postLogFile",
                                "Interrupted exception while sleeping.");
                }
                log.info("postLogFile",
                        "Retry attempt number "
                        + retryNumber
                        + " for log file "
                        + logFile.getLogType().toString()
                        + " after sleeping "
                        + currentSleepMs
                        + " milliseconds.");
                currentSleepMs = currentSleepMs * 2;
            }
            try {
                DetResponse response = postFileToDet(postLogFile,
                        mSrrManager, mDetEndpointIdentity, mRequestContext);
                switch (response) {
                    case SUCCESS:
                        log.debug("postLogFile",
                            "Successfully posted log file"
                                    + ", start time: "
                                    + logFile.getStartTimeUtcMillis()
                                    + " endTime: "
                                    + logFile.getEndTimeUtcMillis());
                        return LogDetUtilResponse.SUCCESS;
                    // Client errors are not retried; the file is skipped at once.
                    case CLIENT_ERROR:
                        log.warn("postLogFile",
                                "Client error when uploading to DET.");
                        mStatusNotifier.broadcastUploadStatus(
                                "Client error while uploading "
                                + logFile.getLogType().toString()
                                + " log. Skipping.");
                        logServiceMetricEvent.addCounter(
                                   MetricsConstants.COUNTER_LOG_UPLOAD_HTTP_FAILURE, 1);
                        return LogDetUtilResponse.SKIP;
                    // Server errors fall through to the next attempt, as timeouts and failed
                    // requests do.
                    case SERVER_ERROR:
                        log.warn("postLogFile",
                                "Server error when uploading to DET.");
                        mStatusNotifier.broadcastUploadStatus(
                                    "Server error while uploading "
                                + logFile.getLogType().toString()
                                + " log. Retrying.");
                        logServiceMetricEvent.addCounter(
                                   MetricsConstants.COUNTER_LOG_UPLOAD_HTTP_FAILURE, 1);
                        break;
                    default:
                        log.error("postLogFile",
                                "Unknown response from DET: " + response);
                        return LogDetUtilResponse.SKIP;
                }
            } catch (final TimeoutException ex) {
                mStatusNotifier.broadcastUploadStatus(
                            "Timeout while uploading logs.");
                log.error("postLogFile",
                            "TimeoutException while uploading logs",
                            ex);
                logServiceMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_UPLOAD_TIMEOUT_FAILURE, 1);
            } catch (final RequestFailedException ex) {
                mStatusNotifier.broadcastUploadStatus(
                            "Upload logs request failed.");
                log.error("postLogFile",
                            "RequestFailedException while uploading logs",
                            ex);
                logServiceMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_UPLOAD_REQUEST_FAILURE, 1);
            }
            retryNumber++;
        }
        // Reached only after all 5 attempts have ended in a server error, timeout or failed
        // request.
        return LogDetUtilResponse.SKIP;
    }
}
