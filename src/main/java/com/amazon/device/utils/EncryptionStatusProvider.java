/*
 * Reads the two crypto system properties into a value object that cannot change, whose has methods
 * tell an empty value from a set one.
 */
package com.amazon.device.utils;

import android.os.SystemProperties;

/**
 * Reads the storage encryption type and state from the system properties.
 */
public class EncryptionStatusProvider {
    public EncryptionStatus getEncryptionStatus() {
        // A missing property reads as the empty default. For such a property the has method
        // returns false and the getter returns an empty string, never null.
        return new EncryptionStatus(SystemProperties.get("ro.crypto.type", ""),
                SystemProperties.get("ro.crypto.state", ""));
    }

    public static class EncryptionStatus {
        private final String mEncryptionType;
        private final String mEncryptionState;

        EncryptionStatus(final String encryptionType, final String encryptionState) {
            mEncryptionType = encryptionType;
            mEncryptionState = encryptionState;
        }

        public boolean hasEncryptionType() {
            return mEncryptionType.length() > 0;
        }

        public String getEncryptionType() {
            return mEncryptionType;
        }

        public boolean hasEncryptionState() {
            return mEncryptionState.length() > 0;
        }

        public String getEncryptionState() {
            return mEncryptionState;
        }
    }
}
