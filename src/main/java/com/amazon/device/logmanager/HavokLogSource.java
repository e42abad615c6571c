/*
 * Gives the command-based log source a fixed executable path with a "-u" argument, and reports the
 * result as the HAVOK log type.
 */
package com.amazon.device.logmanager;

public class HavokLogSource extends AbstractCommandEventLogSource {

    private static final String[] COMMAND = new String[] {
            "system/xbin/havok", "-u" };

    @Override
    public LogType getLogType() {
        return LogType.HAVOK;
    }

    @Override
    protected String[] getCommand() {
        return COMMAND;
    }

}
