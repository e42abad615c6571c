/*
 * Turns a requested set of LogType values into the LogSource objects that will read them, in a
 * fixed order: the logcat types MAIN through KERNEL first, in enum order, then the other types in
 * the order of the checks below. The DropBoxManager and SharedPreferences given to the constructor
 * are shared by every logcat and DropBox-backed source built here. Types absent from the set
 * produce nothing, so an empty set yields an empty list.
 */
package com.amazon.device.logmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.DropBoxManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LogSourceFactory {
    private final SharedPreferences mSharedPreferences;
    private final DropBoxManager mDropBoxManager;

    public LogSourceFactory(final DropBoxManager dropBoxManager,
            final SharedPreferences sharedPreferences) {
        mDropBoxManager = dropBoxManager;
        mSharedPreferences = sharedPreferences;
    }

    /**
     * onlyNewLogs reaches only the logcat sources and isOffloading only the DropBox-backed
     * sources; the other sources get just the Context or a piece of it. The list order is the
     * order in which LogUploader.uploadLogs later visits and uploads the sources.
     */
    public List<LogSource> constructLogSources(final Set<LogType> logTypes, final Context context,
            final boolean onlyNewLogs, final boolean isOffloading) {
        final List<LogSource> logSourceList = new LinkedList<>();
        // Iterating the logcat range rather than the requested set keeps these sources in enum
        // order whatever the set's own iteration order is.
        for (final LogType logType : LogType.getLogcatLogTypes()) {
            if (logTypes.contains(logType)) {
                logSourceList.add(new LogcatLogSource(logType, mDropBoxManager, mSharedPreferences, onlyNewLogs));
            }
        }

        if (logTypes.contains(LogType.CMS_INFO)) {
            logSourceList.add(new CMSLogSource(context.getContentResolver()));
        }

        if (logTypes.contains(LogType.CSF_LOG)) {
            logSourceList.add(new CSFLogSource(context.getContentResolver()));
        }

        if (logTypes.contains(LogType.HARDWARE_INFO)) {
            logSourceList.add(new HardwareInfoLogSource(context));
        }

        if (logTypes.contains(LogType.KINDLE_STATE)) {
            logSourceList.add(new KindleStateLogSource(context.getContentResolver()));
        }

        if (logTypes.contains(LogType.LAUNCHER_STATE)) {
            logSourceList.add(new LauncherStateLogSource(context.getContentResolver()));
        }

        if (logTypes.contains(LogType.OTA_STATUS)) {
            logSourceList.add(new OTAStatusLogSource(context.getContentResolver()));
        }

        if (logTypes.contains(LogType.PACKAGE_INFO)) {
            logSourceList.add(new PackageInfoLogSource(context.getPackageManager(), context.getPackageName()));
        }

        if (logTypes.contains(LogType.AMON_REPORT)) {
            logSourceList.add(new AmonReportLogSource());
        }

        // Each DropBox-backed source gets its LogType plus a fixed tag string; for TEMPERATURE,
        // BATTERY, FREQUENCY and KMSG the tag is the type's toString with a "_log" suffix, while
        // for TCOMM_TCPDUMP it matches toString exactly.
        if (logTypes.contains(LogType.TEMPERATURE)) {
            logSourceList.add(new DropBoxLogSource(LogType.TEMPERATURE, mDropBoxManager, mSharedPreferences, isOffloading,
                    "temperature_log"));
        }
        if (logTypes.contains(LogType.BATTERY)) {
            logSourceList.add(new DropBoxLogSource(LogType.BATTERY, mDropBoxManager, mSharedPreferences, isOffloading,
                    "battery_log"));
        }
        if (logTypes.contains(LogType.FREQUENCY)) {
            logSourceList.add(new DropBoxLogSource(LogType.FREQUENCY, mDropBoxManager, mSharedPreferences, isOffloading,
                    "freq_log"));
        }
        if (logTypes.contains(LogType.KMSG)) {
            logSourceList.add(new DropBoxLogSource(LogType.KMSG, mDropBoxManager, mSharedPreferences, isOffloading,
                    "kmsg_log"));
        }

        if (logTypes.contains(LogType.BUG_REPORT)) {
            logSourceList.add(new BugReportEventLogSource());
        }

        if (logTypes.contains(LogType.HAVOK)) {
            logSourceList.add(new HavokLogSource());
        }

        if (logTypes.contains(LogType.LOCATION_INFO)) {
            logSourceList.add(new LocationInfoLogSource(context));
        }

        if (logTypes.contains(LogType.TCOMM_TCPDUMP)) {
            logSourceList.add(new DropBoxLogSource(LogType.TCOMM_TCPDUMP, mDropBoxManager, mSharedPreferences, isOffloading,
                    "tcomm_tcpdump"));
        }

        if (logTypes.contains(LogType.SNAPSHOT_LOGS)) {
            logSourceList.add(new SnapshotLogSource(context));
        }
        return logSourceList;
    }
}
