package com.amazon.identity.platform.util;

import android.util.Log;

import java.util.HashSet;

/**
 * Utilities for working with different platforms that the code runs on.
 *
 */
public final class PlatformUtils {
    private static final String TAG = PlatformUtils.class.getSimpleName();

    /**
     * Cache to remember info from platform checks
     */
    private static final HashSet<String> CACHE = new HashSet<String>();

    /**
     * Not instantiable.
     */
    private PlatformUtils() {
    }

    /**
     * Checks to see if class is available on the platform
     *
     * @param className
     *            the class name in question
     * @return true if the class is available on the platform
     */
    public static synchronized boolean isClassAvailable(final String className) {
        boolean classAvailable = true;
        if (!CACHE.contains(className)) {
            try {
                Class.forName(className);
                CACHE.add(className);
                Log.i(TAG, "The platform has " + className);
            } catch (final ClassNotFoundException e) {
                classAvailable = false;
                Log.i(TAG, "The platform does not have " + className);
            }
        }

        return classAvailable;
    }
}
