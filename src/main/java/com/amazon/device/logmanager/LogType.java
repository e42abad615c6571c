package com.amazon.device.logmanager;

import java.util.EnumSet;

/**
 * This enum lists the exact names of logs.
 */
public enum LogType  {
    // Binary Logcat Logs
    MAIN("main"),
    AMAZON_MAIN("amazon_main"),
    SYSTEM("system"),
    EVENTS("events"),
    RADIO("radio"),
    METRICS("metrics"),
    KERNEL("kernel"),

    // Internal logs.
    PACKAGE_INFO("package_info"),
    HARDWARE_INFO("hardware_info"),
    KINDLE_STATE("kindle_state"),
    LAUNCHER_STATE("launcher_state"),
    OTA_STATUS("ota_status"),
    CMS_INFO("cms_info"),

    // BugReport Log
    BUG_REPORT("bugreport"),

    // AMON Logs
    AMON_REPORT("amon_report"),

    // Dropbox logs.
    TEMPERATURE("temperature"),
    BATTERY("battery"),
    FREQUENCY("freq"),
    KMSG("kmsg"),

    // Location Log.
    LOCATION_INFO("location_info"),

    // Havok
    HAVOK("havok"),
    // TComm TCPDump
    TCOMM_TCPDUMP("tcomm_tcpdump"),
    // Snapshot Logs
    SNAPSHOT_LOGS("snapshot_log"),
    // Content sync service logs
    CSF_LOG("csf_log");

    /**
     * Masks are 1 << ordinal, so inserting or reordering constants changes every stored mask. An
     * int gives room for 32 constants, and Java masks the shift count, so a 33rd constant would
     * get 1 << 32 == 1 and collide with MAIN.
     */
    private final int mBitMask;
    private final String mLogName;

    private LogType(final String logName) {
        mLogName = logName;
        mBitMask = 1 << ordinal();
    }

    /**
     * toString implementation such that we can get our string name for each enum item.
     *
     * @return friendly pretty name of logtype.
     */
    @Override
    public String toString() {
        // This name is also used to build file names elsewhere, such as "Log.main" and
        // "/dev/log/main", so renaming it changes those paths.
        return mLogName;
    }

    public int bitMask() {
        return mBitMask;
    }

    /**
     * Deserialize a bit mask to a an EnumSet.
     * @param bitMask serialized log Types
     * @return EnumSet of log Types generated from the bit mask.
     */
    public static EnumSet<LogType> deserialize(final int bitMask) {
        final EnumSet<LogType> logTypeSet = EnumSet.noneOf(LogType.class);
        for (final LogType logType : LogType.values()) {
            // The "> 0" test holds only while bit 31 is unused: 1 << 31 is negative, and a 32nd
            // constant would never be deserialized. Bits that match no constant are ignored.
            if ((logType.bitMask() & bitMask) > 0) {
                logTypeSet.add(logType);
            }
        }
        return logTypeSet;
    }

    /**
     * Serialize a EnumSet<LogType> to a bit mask.
     * @param logTypeSet Log types to serialize.
     * @return integer bit mask from logTypes.
     */
    public static int serialize(final EnumSet<LogType> logTypeSet) {
        int bitMask = 0;
        for (final LogType logType : logTypeSet) {
            bitMask |= logType.bitMask();
        }
        return bitMask;
    }

    public static EnumSet<LogType> getLogcatLogTypes() {
        // Inclusive ordinal range, currently the seven constants MAIN through KERNEL.
        return EnumSet.range(LogType.MAIN, LogType.KERNEL);
    }
}
