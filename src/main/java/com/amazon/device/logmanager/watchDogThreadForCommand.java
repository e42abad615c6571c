package com.amazon.device.logmanager;

import com.amazon.dp.logger.DPLogger;

/**
 * The watchdog thread is started for every command which is executed by command line
 * interface. Once the given timeout has elapsed, the sub-process is destroyed
 */
class watchDogThreadForCommand implements Runnable {

    private Process mProcess;
    private long mCommandExecuteTimeOut;
    private String mLogType;
    private final String tag = "AbstractCommandEventLogSource.watchDogThreadForCommand";
    private DPLogger log = new DPLogger (tag);

    /**
     * @param process as the sub-process whose life (time) needs to be monitored
     * @param logType as the type of the logType from which command was sent
     */
    public watchDogThreadForCommand(
            Process process, LogType logType, long commandExecuteTimeOut) {

        // The timeout is in milliseconds and must not be negative. With a negative value,
        // Thread.sleep throws, and run ends without destroying the process.
        this.mProcess = process ;
        this.mLogType = logType.toString();
        mCommandExecuteTimeOut = commandExecuteTimeOut;
    }

    @Override
    public void run() {
        log.debug(tag, "Starting watchdog thread with timeout: " + mCommandExecuteTimeOut);
        // The whole timeout is always waited out, with no check for earlier exit. An interrupt
        // only ends the wait early; the process is still destroyed below.
        try {
            //sleep for the timeout in ms
            Thread.sleep (mCommandExecuteTimeOut);
        } catch (InterruptedException e) {
            log.error (tag, String.format("Interrupted while waiting for the command to execute", e));
        }

        //kill the process which has exceeded the limit
        if (mProcess != null) {
            //TODO
            //This log should say how long the watchdog saw the command as running
            log.warn (tag, "Destroying the sub-process for LogType: " + mLogType);
            mProcess.destroy();
            log.warn (tag, "Destroyed the sub-process for LogType: " + mLogType);
        }
    }
}
