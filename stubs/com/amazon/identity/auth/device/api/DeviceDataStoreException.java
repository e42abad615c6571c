/*
 * Stand-in for the sign-in service's device data error.
 */
package com.amazon.identity.auth.device.api;

public class DeviceDataStoreException extends Exception {
    DeviceDataStoreException(String message) {
        super(message);
    }
}
