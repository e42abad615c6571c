/*
 * Waits for the given timeout on its own thread, then checks LogService's shared uploading flag;
 * if an upload is still running, it releases the Wi-Fi lock through the network manager, logs the
 * per-source upload times at wtf level and kills its own process.
 */
package com.amazon.device.logmanager;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.amazon.device.utils.NetworkManager;
import com.amazon.dp.logger.DPLogger;

class WatchDogThreadForWakeLock implements Runnable {

    private long mWakeLockTimeOut;
    private NetworkManager mNetworkManager;
    private final String tag = "LogService.WatchDogThreadForWakeLock";
    private final DPLogger log = new DPLogger(tag);

    private WifiManager.WifiLock mWifiLock;

    WatchDogThreadForWakeLock(final NetworkManager networkManager,
            final WifiManager.WifiLock wifiLock, final long wakeLockTimeOut) {
        this.mWakeLockTimeOut = wakeLockTimeOut;
        this.mNetworkManager = networkManager;
        this.mWifiLock = wifiLock;
    }

    @Override
    public void run() {
        log.debug(tag, "Starting watchdog thread with timeout: " + mWakeLockTimeOut);
        try {
            // A negative timeout makes Thread.sleep throw IllegalArgumentException, so the value
            // must be zero or more.
            Thread.sleep(mWakeLockTimeOut);
        } catch (InterruptedException e) {
           // An interrupt only ends the wait early; the uploading flag below still decides whether
           // the process is killed.
           log.debug(tag, "Log Upload Completed before Wakelock could expire");
        }

        if (LogService.IS_STILL_UPLOADING) {
            log.debug(tag, "WakeLock Time Expired and LogManager is still uploading logs. " +
                    "Throwing a crash and killing the process to release LogManager");
            // The lock is released before killProcess, since nothing runs after that call.
            mNetworkManager.releaseWifiLock(mWifiLock);
            Log.wtf(tag, LogUploader.mLogSourceUploadTime.toString());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
