package com.amazon.device.utils;

/**
 * Tells the user how an upload or offload goes.
 */
public interface StatusNotifier {
    void broadcastUploadStatus(String status);

    void fireToast(String text);
}
