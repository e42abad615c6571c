/*
 * Supplies the dmesg command to the inherited command-based event log source and labels its output
 * with the kernel log type.
 */
package com.amazon.device.logmanager;

/**
 * A LogSource that outputs kernel event logs.
 */
public class KernelEventLogSource extends AbstractCommandEventLogSource {
    private static final String[] COMMAND = {"/system/bin/dmesg"};

    @Override
    public LogType getLogType() {
        return LogType.KERNEL;
    }

    @Override
    protected String [] getCommand() {
        return COMMAND;
    }

}
