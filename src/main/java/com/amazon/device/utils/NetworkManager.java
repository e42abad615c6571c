/*
 * Hands out one NetworkManager per application context and wraps the connectivity, Wi-Fi and power
 * services. Creating a lock only builds it. The acquire and release methods check isHeld while
 * holding this instance's monitor, so a repeated or late call from another thread changes nothing.
 */
package com.amazon.device.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Network state, and the Wi-Fi and wake locks an upload holds. Acquire and release take null and
 * locks in any state, as both the upload and its watchdog release them.
 */
public class NetworkManager {
    private static NetworkManager sInstance;
    private final Context mContext;

    private NetworkManager(final Context context) {
        mContext = context;
    }

    public static synchronized NetworkManager instance(final Context context) {
        final Context appContext = context.getApplicationContext();
        // A caller with a different application context gets a new instance, and the old one is
        // dropped.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new NetworkManager(appContext);
        }
        return sInstance;
    }

    public boolean isConnected() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is null, which counts as not connected.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public WifiManager.WifiLock createWifiLock(final String tag) {
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
    }

    public synchronized void acquireWifiLock(final WifiManager.WifiLock wifiLock) {
        // The isHeld check gives at most one hold to a lock that is acquired only through here, so
        // a second acquire does not add a count that a single release would leave behind.
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public synchronized void releaseWifiLock(final WifiManager.WifiLock wifiLock) {
        // Android throws when a reference-counted lock is released more often than it was
        // acquired, so a lock that is not held is skipped.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public PowerManager.WakeLock createWakeLock(final String tag) {
        final PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    public synchronized void acquireWakeLock(final PowerManager.WakeLock wakeLock, final long timeoutMs) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            // A positive timeout lets the system drop the lock after that many milliseconds; zero
            // or a negative value holds it until it is released.
            if (timeoutMs > 0) {
                wakeLock.acquire(timeoutMs);
            } else {
                wakeLock.acquire();
            }
        }
    }

    public synchronized void releaseWakeLock(final PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
