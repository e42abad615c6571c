package com.amazon.device.logmanager;

import com.amazon.dcp.settings.SettingLong;
import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * All ProcessBuilder command event log sources extend this class.
 */
abstract class AbstractCommandEventLogSource implements LogSource {

    protected DPLogger log = new DPLogger("AbstractCommandEventLogSource");

    /** Default timeout of the command watchdog, in milliseconds. */
    private static final long DEFAULT_COMMAND_EXECUTE_TIMEOUT = 60000;

    /**
     * Ensures that getNextLogFile returns only 1 LogFile.  Set to true to
     * return the exec file, the second time getNextLogFile returns null.
     */
    protected boolean mLogFileAvailable = true;

    private final String mCommandKeyExecuteTimeOut;

    AbstractCommandEventLogSource() {
        this.mCommandKeyExecuteTimeOut =  "LogManagerCommandTimeOut";
    }

    /**
     * Returns the LogType of this LogSource.
     * @return The LogType of the LogFile instances returned via getNextLogFile()
     */
    @Override
    public abstract LogType getLogType();

    /**
     * Gets the command to run from the sub-class
     * @return The Command, each parameter as an element of the array
     */
    protected abstract String[] getCommand();

    /**
     * Always returns null, so the upload reason is still calculated
     * @return Always null
     */
    @Override
    public String overrideUploadReason() {
        return null;
    }

    /**
     * Executes a command as a background process, and returns its output as a LogFile.
     * This method only returns a single LogFile, the output of the command.
     * All other calls will return null.
     *
     * @return The LogFile associated with a command execution, or null if there has already
     *         been a command execution linked to this object, or if we couldn't execute the command for some reason.
     */
    @Override
    public synchronized LogFile getNextLogFile() {
        // This method forever returns null after the first call
        LogFile eventLog = null;

        // The flag is cleared before the command runs, so a failed execution is never retried;
        // every later call returns null.
        if (mLogFileAvailable) {
            mLogFileAvailable = false;
            // run the command, keep its output stream
            InputStream in = executeCommand();

            // create the LogFile from the command output
            if (in != null) {
                // The timestamp is taken when the process starts, not when it ends; the stream is
                // still live and is read while the command runs.
                eventLog = new LogFile(getLogType(), in, System.currentTimeMillis());
            }
        }
        return eventLog;
    }

    /**
     * Runs the command and returns the output stream of the started process,
     * or null if the command could not be executed.
     */
    protected InputStream executeCommand() {
        log.info("executeCommand", "Executing", getCommand());

        try {
            // Merging stderr into stdout puts all output in the one returned stream, and the
            // process cannot stall on an unread error pipe.
            ProcessBuilder pb = new ProcessBuilder().command(getCommand()).redirectErrorStream(true);
            Process p = pb.start();

            // The timeout is read from the setting on every execution; the default 60000 ms is one
            // minute.
            SettingLong setting = new SettingLong(mCommandKeyExecuteTimeOut, DEFAULT_COMMAND_EXECUTE_TIMEOUT);
            long commandExecuteTimeout = setting.getValue();
            // A zero or negative timeout starts no watchdog, so the process may run for as long as
            // it likes.
            if(commandExecuteTimeout > 0) {
                log.debug("executeCommand", "TimeOut obtained is positive. Starting the watchdog thread with timeout: "+commandExecuteTimeout);
                // The watchdog runs on its own thread so this method returns at once with the
                // stream.
                new Thread(new watchDogThreadForCommand(p, getLogType(), commandExecuteTimeout)).start();
            } else {
                log.debug("executeCommand", "TimeOut obtained is non-positive. Watchdog thread would not be started for timeout: "+commandExecuteTimeout);
            }

            // The caller owns this stream and must close it.
            return p.getInputStream();
        } catch (IOException e) {
            log.error("executeCommand", String.format("Failed to  properly execute the command: %s, for LogType: %s", getCommand(), getLogType()), e);
        } catch (NullPointerException e) {
            log.error("executeCommand", String.format("The command provided is a null value: %s, for LogType: %s", getCommand(), getLogType()), e);
        } catch (IndexOutOfBoundsException e) {
            log.error("executeCommand", String.format("The command provided is blank or empty: %s, for LogType: %s", getCommand(), getLogType()), e);
        }

        return null;
    }
}
