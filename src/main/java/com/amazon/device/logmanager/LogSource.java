/*
 * Describes one log source: its type, a reason override and its next files.
 */
package com.amazon.device.logmanager;

public interface LogSource {

    LogType getLogType();

    String overrideUploadReason();

    LogFile getNextLogFile();

}
