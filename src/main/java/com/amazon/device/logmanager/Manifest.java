package com.amazon.device.logmanager;

/**
 * Keeps permission names as constants so all callers share one spelling.
 */
public final class Manifest {
    public static final class permission {

        /**
         * Permission to use the Log manager service at all.
         */
        public static final String USE_LOG_MANAGER_SERVICE = "com.amazon.device.logmanager.permission.USE_LOG_MANAGER_SERVICE";
    }
}
