package com.amazon.device.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Broadcasts upload status lines with the action of the subclass, in the extra "status", and
 * shows toasts on the main thread, as callers run on background threads.
 */
public abstract class AbstractStatusNotifier implements StatusNotifier {
    private final Context mContext;

    public AbstractStatusNotifier(final Context context) {
        mContext = context;
    }

    public abstract String getBroadcastAction();

    @Override
    public void broadcastUploadStatus(final String status) {
        final Intent intent = new Intent(getBroadcastAction());
        intent.putExtra("status", status);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void fireToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
