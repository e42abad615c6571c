/*
 * Lets a pool's threads run work without taking CPU time from the foreground or keeping the
 * process alive.
 */
package com.amazon.device.utils;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads that run at background priority.
 */
public class BackgroundThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The call without a thread id changes the calling thread, so it runs inside the
                // new thread rather than in the thread that calls newThread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        });
        thread.setDaemon(true);
        return thread;
    }
}
