package com.amazon.device.logmanager;

import android.app.Application;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.device.utils.ThreadUtil;
import com.amazon.dp.logger.DPLogger;
import com.amazon.identity.auth.device.api.MAPInit;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * The core log gathering is performed by LogWriterThreads which each manage one of the LogTypes.
 * 
 * LogManagerApplication is responsible for managing the LogTypes and their associated LogWriterThreads
 */

public class LogManagerApplication extends Application implements LogRotator {
    private final static DPLogger log = new DPLogger("LogManager.LogManagerApplication");

    /**
     * Contains a map of the types of logs that need to be written to a LogWriterThread responsible for that log.
     */
    private Map<LogType, LogWriterThread> mWriterThreads;

    /**
     * Default constructor
     */
    public LogManagerApplication() {
        // Keyed by LogType. Every access goes through a synchronized method, so start and rotate
        // requests never interleave.
        mWriterThreads = new EnumMap<LogType, LogWriterThread>(LogType.class);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        ThreadUtil.tryToBackgroundAllThreads();

        SettingsCache.setContext(this.getApplicationContext());


        // Initialize MAP authentication.
        MAPInit.getInstance(this).initialize();
    }

    /**
     * For all of the selected LogTypes which do not have their corresponding threads already started:
     * create and start the corresponding thread
     */
    protected synchronized void startWriterThreads(final Set<LogType> requestedLogTypes, final MetricsFactory metricsFactory) {
        // Types that already have an entry are skipped, so repeating a request starts no second
        // thread. Entries are never removed in this class.
        for (final LogType logType : requestedLogTypes) {
            LogWriterThread logWriterThread = mWriterThreads.get(logType);
            if (logWriterThread == null) {
                log.verbose("startWriterThreads", "Starting " + logType + " log writer thread.");
                logWriterThread = new LogWriterThread(logType, getApplicationContext(), metricsFactory);
                logWriterThread.start();
                mWriterThreads.put(logType, logWriterThread);
            } 
        }
    }

    /**
     * Rotates the logs of the given LogTypes whose writer threads are running
     */
    @Override
    public synchronized void rotateLogBuffers(final Set<LogType> logTypesToRotate) {
        for (final LogType logType : logTypesToRotate) {
            log.verbose("rotateLogBuffers", "Rotating " + logType + " log.");
            LogWriterThread loggingThread = mWriterThreads.get(logType);
            // Types with no thread, or whose thread is not alive, are skipped without notice.
            if (loggingThread != null && loggingThread.isAlive()) {
                loggingThread.rotate();
            }
        }
    }

}
