package com.amazon.device.logmanager;

/**
 * A LogSource that runs the bugreport tool on the device to obtain a dump, once
 *
 */
public class BugReportEventLogSource extends AbstractCommandEventLogSource {
    /**
     * The bugreport command and its arguments.
     */
    private static final String[] COMMAND = {"system/bin/bugreport", "-m"};

    @Override
    public LogType getLogType() {
        return LogType.BUG_REPORT;
    }

    @Override
    protected String[] getCommand() {
        // The inherited getNextLogFile runs this once per instance and returns null on every later
        // call.
        return COMMAND;
    }
}
