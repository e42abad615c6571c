package com.amazon.device.utils;

/**
 * The mode the device runs in.
 */
public enum DeviceMode {
    NORMAL("normal"),
    DEMO("demo");

    private final String mName;

    private DeviceMode(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
