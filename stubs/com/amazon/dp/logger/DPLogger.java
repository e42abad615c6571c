/*
 * Stand-in for the device platform logging library: writes each call to android.util.Log.
 */
package com.amazon.dp.logger;

import android.util.Log;

public class DPLogger {
    private final String mTag;

    public DPLogger() {
        this("DPLogger");
    }

    public DPLogger(String tag) {
        mTag = tag;
    }

    public void verbose(String method, String message, Object... keyValuesOrThrowable) {
        write(Log.VERBOSE, method, message, keyValuesOrThrowable);
    }

    public void debug(String method, String message, Object... keyValuesOrThrowable) {
        write(Log.DEBUG, method, message, keyValuesOrThrowable);
    }

    public void info(String method, String message, Object... keyValuesOrThrowable) {
        write(Log.INFO, method, message, keyValuesOrThrowable);
    }

    public void warn(String method, String message, Object... keyValuesOrThrowable) {
        write(Log.WARN, method, message, keyValuesOrThrowable);
    }

    public void error(String method, String message, Object... keyValuesOrThrowable) {
        write(Log.ERROR, method, message, keyValuesOrThrowable);
    }

    /**
     * Writes "method: message key=value ..."; a Throwable in the arguments is appended with its
     * stack trace.
     */
    private void write(int priority, String method, String message, Object[] args) {
        StringBuilder sb = new StringBuilder().append(method).append(": ").append(message);
        Throwable throwable = null;
        int i = 0;
        while (args != null && i < args.length) {
            if (args[i] instanceof Throwable) {
                throwable = (Throwable) args[i++];
            } else if (i + 1 < args.length && !(args[i + 1] instanceof Throwable)) {
                sb.append(' ').append(args[i]).append('=').append(args[i + 1]);
                i += 2;
            } else {
                sb.append(' ').append(args[i++]);
            }
        }
        if (throwable != null) {
            sb.append('\n').append(Log.getStackTraceString(throwable));
        }
        Log.println(priority, mTag, sb.toString());
    }
}
