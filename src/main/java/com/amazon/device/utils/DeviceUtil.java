/*
 * Declares string lookups for device identity, locale, mode, session and account values, plus a
 * check of whether the serial number is anonymous; each implementation decides where the values
 * come from.
 */
package com.amazon.device.utils;

/**
 * Queries device-specific information.
 */
public interface DeviceUtil {
    String fetchDeviceType();

    String fetchDeviceSerialNumber();

    String fetchDeviceSerialNumberOrAnonymous();

    String fetchCountryOfResidence();

    String fetchPreferredMarketplace();

    String fetchDeviceLanguage();

    String fetchDeviceMode();

    String fetchSessionID();

    String fetchCustomerID();

    String fetchUserAgent();

    String fetchRemoteIP();

    String fetchRsmGroupName();

    String fetchStaticCredential();

    boolean isDeviceSerialNumberAnonymous();
}
