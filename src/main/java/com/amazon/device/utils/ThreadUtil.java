package com.amazon.device.utils;

import android.os.Process;

import java.io.File;

/**
 * Thread helpers.
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    /**
     * Lowers every thread of this process to background priority, best effort: a thread that
     * cannot be lowered is left as it is.
     */
    public static void tryToBackgroundAllThreads() {
        final File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) {
            return;
        }
        for (final File task : tasks) {
            try {
                Process.setThreadPriority(Integer.parseInt(task.getName()), Process.THREAD_PRIORITY_BACKGROUND);
            } catch (RuntimeException e) {
                // Best effort.
            }
        }
    }
}
