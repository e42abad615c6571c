/*
 * Uploads logs source by source: for each LogSource it pulls files until getNextLogFile returns
 * null, posts each through LogDetUtil.postLogFile, and counts attempts and successes in a
 * LogUploadStatistics. uploadLogs folds the per-source statistics into SUCCESS, PARTIAL_UPLOAD or
 * FAILURE and records one MetricEvent per call, carrying a timer per log type and a counter per
 * uploaded file. An IllegalStateException from any upload stops the remaining sources. Start time
 * and per-source durations are appended to a static StringBuilder.
 */
package com.amazon.device.logmanager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.device.logmanager.metrics.MetricsConstants;
import com.amazon.device.utils.StatusNotifier;
import com.amazon.dp.logger.DPLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * LogUploader class to handle upload of collected logs to Logservice.
 */
public class LogUploader {
    /**
     * Static and so shared by all instances; each constructor replaces it with an empty builder
     * and uploadLogs only appends, so entries from successive calls accumulate, e.g. "[Log Upload
     * StartTime, <millis>];[main,420];".
     */
    static StringBuilder mLogSourceUploadTime;

    private static final DPLogger log = new DPLogger("LogService.LogUploader");
    private final LogDetUtil mLogDetUtil;
    private final MetricsFactory mMetricsFactory;
    private final StatusNotifier mStatusNotifier;

    public LogUploader(final LogDetUtil logDetUtil, final MetricsFactory metricsFactory,
            final StatusNotifier statusNotifier) {
        if (logDetUtil == null) {
            throw new IllegalStateException("logDetUtil cannot be null");
        }
        if (metricsFactory == null) {
            throw new IllegalStateException("metricsFactory cannot be null");
        }
        if (statusNotifier == null) {
            throw new IllegalStateException("statusNotifier cannot be null");
        }
        mLogDetUtil = logDetUtil;
        mMetricsFactory = metricsFactory;
        mStatusNotifier = statusNotifier;
        mLogSourceUploadTime = new StringBuilder();
    }

    /**
     * Upload for the given log source list.
     *
     * @param logSourceList
     * the LogSource list to upload.
     * @return LogUploadResult
     */
    public LogUploadResult uploadLogs(final List<LogSource> logSourceList,
            final String uploadReason, final Map<String, String> extraInfo) {
        final List<LogUploadStatistics> logUploadStatistics = new LinkedList<>();
        LogUploadResult result = LogUploadResult.SUCCESS;
        final MetricEvent logUploadMetricEvent = mMetricsFactory.createMetricEvent(
                MetricsConstants.PROGRAM_NAME_METRICS, MetricsConstants.SOURCE_LOG_UPLOADER);

        // Counted before any upload, so every call registers as a request even when it ends in
        // FAILURE.
        logUploadMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_UPLOAD_REQUEST, 1);
        try {
            mLogSourceUploadTime.append(
                    "[" + "Log Upload StartTime" + ", " + System.currentTimeMillis() + "];");
            for (LogSource logSource : logSourceList) {

                log.debug("uploadLogs", "Attempting to upload for: " + logSource.getLogType());
                final String uploadLogTypeTimer = MetricsConstants.TIMER_LOG_UPLOAD_FILES + logSource.getLogType();

                mStatusNotifier.broadcastUploadStatus("Uploading " + logSource.getLogType());
                long startTimeUpload = 0;
                try {
                    startTimeUpload = System.currentTimeMillis();
                    logUploadMetricEvent.startTimer(uploadLogTypeTimer);
                    // An IllegalStateException thrown here skips the statistics below, passes
                    // through the inner finally, and ends the whole loop in the outer catch.
                    final LogUploadStatistics specificLogUploadStatistics = uploadLog(
                            logSource, uploadReason, extraInfo, logUploadMetricEvent);
                    // Add to log upload statistics list.
                    logUploadStatistics.add(specificLogUploadStatistics);
                    // A source with zero attempts matches neither branch, since uploadLog already
                    // broadcast that it had nothing, and a fully successful source broadcasts
                    // nothing more.
                    if (specificLogUploadStatistics.skippedAllLogs()) {
                        final String broadcastResultOfUpload = "Failed to upload any logs for "
                                + logSource.getLogType();
                        mStatusNotifier.broadcastUploadStatus(broadcastResultOfUpload);
                        log.debug("uploadLogs", broadcastResultOfUpload);
                    } else if (specificLogUploadStatistics.skippedAtLeastOneLog()) {
                        final String broadcastResultOfUpload = "Uploaded "
                                + specificLogUploadStatistics.getLogsUploadedSuccesfully()
                                + " logs for " + logSource.getLogType() + " and then failed.";
                        mStatusNotifier.broadcastUploadStatus(broadcastResultOfUpload);
                        log.debug("uploadLogs", broadcastResultOfUpload);
                    }
                } finally {
                    // In a finally so the timer is stopped and this type's elapsed milliseconds
                    // appended even when uploadLog throws.
                    logUploadMetricEvent.stopTimer(uploadLogTypeTimer);
                    mLogSourceUploadTime.append(
                            "[" + logSource.getLogType().toString() + ","
                            + (System.currentTimeMillis() - startTimeUpload) + "];");
                }
            }
        } catch (IllegalStateException ise) {
            // Stop the log upload and record a failed attempt.
            log.warn("uploadLogs", "Stopped log upload.", ise);
            // One attempt with zero successes marks the aborted run: if the first source uploaded
            // 3 of 3 and the second threw, the list holds (3 of 3, 0 of 1) and the result is
            // PARTIAL_UPLOAD rather than SUCCESS.
            final LogUploadStatistics failedLogUploadStatistic = new LogUploadStatistics();
            failedLogUploadStatistic.logUploadAttempt();
            logUploadStatistics.add(failedLogUploadStatistic);
        } finally {
            // Calculate result
            result = calculateLogUploadResult(logUploadStatistics);

            // Add metrics
            if (result != LogUploadResult.FAILURE) {
                // PARTIAL_UPLOAD also counts as a success, so it increments both counters.
                logUploadMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_UPLOAD_SUCCESS, 1);
                if (result == LogUploadResult.PARTIAL_UPLOAD) {
                    logUploadMetricEvent.addCounter(MetricsConstants.COUNTER_LOG_PARTIAL_UPLOAD_SUCCESS, 1);
                }
            }
            // Recording in the finally sends the event even if some other exception type leaves
            // the loop.
            mMetricsFactory.record(logUploadMetricEvent);
        }
        return result;
    }

    /**
     * Method to upload a specific log source.
     *
     * @param logSource
     * The log types to upload
     * @return LogUploadStatistics about the log source upload.
     */
    protected LogUploadStatistics uploadLog(final LogSource logSource,
            final String uploadReason, final Map<String, String> extraInfo,
            final MetricEvent logUploadMetricEvent) throws IllegalStateException {
        log.debug("uploadLog", "Uploading log type", logSource.getLogType());
        final LogUploadStatistics logUploadStatistics = new LogUploadStatistics();

        // The first file is fetched before the loop, so a source with no files returns statistics
        // with zero attempts, which calculateLogUploadResult accepts toward SUCCESS.
        LogFile currentLogFile = logSource.getNextLogFile();
        String currentUploadReason = logSource.overrideUploadReason();

        if (currentLogFile == null) {
            mStatusNotifier.broadcastUploadStatus("No logs to upload for " + logSource.getLogType());
        } else {
            // A non-null reason from the source replaces the caller's uploadReason for every file
            // of this source.
            if (currentUploadReason == null) {
                currentUploadReason = uploadReason;
            } else {
                log.info("Using override Upload Reason", "UploadReason", currentUploadReason);
            }
            do {
                logUploadStatistics.logUploadAttempt();
                // Any result other than SUCCESS counts as an attempt without success; the loop
                // still moves on to the next file, so one failed post does not stop the rest of
                // this source.
                switch (mLogDetUtil.postLogFile(
                        currentLogFile, currentUploadReason, extraInfo, logUploadMetricEvent)) {
                    case SUCCESS:
                        logUploadMetricEvent.addCounter(
                                MetricsConstants.COUNTER_LOG_UPLOAD_FILE + logSource.getLogType(), 1);
                        logUploadStatistics.logUploadedSuccesfully();
                        break;
                    default:
                        break;
                }
                currentLogFile = logSource.getNextLogFile();
            } while (currentLogFile != null);
        }
        return logUploadStatistics;
    }


    /**
     * An empty list gives FAILURE. SUCCESS needs every source to have had no files or to have
     * uploaded all of them, so a run where no source had files is SUCCESS; otherwise any source
     * with at least one upload gives PARTIAL_UPLOAD. Example: (0 of 0, 2 of 3) gives
     * PARTIAL_UPLOAD, (0 of 2, 0 of 0) gives FAILURE.
     */
    private LogUploadResult calculateLogUploadResult(final List<LogUploadStatistics> logUploadStatistics) {
        if (!logUploadStatistics.isEmpty()) {
            // Check for success if they succeeded in all uploads.
            boolean allLogsUploadedSuccesfully=true;
            for (LogUploadStatistics logUploadStatistic : logUploadStatistics) {
                if(!(logUploadStatistic.hadNoLogsToUpload() || logUploadStatistic.allLogsUploadedSuccesfully())) {
                    allLogsUploadedSuccesfully=false;
                    break;

                }
            }

            if(allLogsUploadedSuccesfully)
                return LogUploadResult.SUCCESS;

            // Check for partial upload
            boolean uploadedAtLeastOneLog=false;
            for (LogUploadStatistics logUploadStatistic : logUploadStatistics) {
                if(!(logUploadStatistic.hadNoLogsToUpload() || logUploadStatistic.skippedAllLogs())) {
                    uploadedAtLeastOneLog=true;
                    break;

                }
            }
            return uploadedAtLeastOneLog?LogUploadResult.PARTIAL_UPLOAD:LogUploadResult.FAILURE;

        } else {
            return LogUploadResult.FAILURE;
        }
    }

    /**
     * Per-source counters of attempts A and successes S: A = 0 means nothing to upload, S = A > 0
     * all uploaded, A > 0 with S = 0 all skipped, and 0 < S < A partial.
     */
    class LogUploadStatistics {
        private int mLogUploadAttempts = 0;
        private int mLogsUploadedSuccesfully = 0;

        public void logUploadAttempt() {
            ++mLogUploadAttempts;
        }

        public void logUploadedSuccesfully() {
            ++mLogsUploadedSuccesfully;
        }

        public int getLogsUploadedSuccesfully() {
            return mLogsUploadedSuccesfully;
        }

        public boolean hadNoLogsToUpload() {
            return mLogUploadAttempts == 0;
        }

        public boolean allLogsUploadedSuccesfully() {
            return mLogsUploadedSuccesfully == mLogUploadAttempts && mLogsUploadedSuccesfully > 0;
        }

        public boolean skippedAllLogs() {
            return mLogUploadAttempts > 0 && mLogsUploadedSuccesfully == 0;
        }

        public boolean skippedAtLeastOneLog() {
            return mLogUploadAttempts > 0 && mLogsUploadedSuccesfully > 0
                    && mLogsUploadedSuccesfully != mLogUploadAttempts;
        }
    }

    public enum LogUploadResult {
        SUCCESS,
        PARTIAL_UPLOAD,
        FAILURE
    }
}
