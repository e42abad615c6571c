package com.amazon.device.logmanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
