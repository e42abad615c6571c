/*
 * Copies build and display facts into a caller's map as text, for a report of the device.
 */
package com.amazon.device.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Map;

/**
 * Collects the device's build and display details.
 */
public final class DeviceDetailsCollector {
    private DeviceDetailsCollector() {
    }

    /**
     * Puts thirteen fixed keys into the caller's map, replacing any earlier values under those
     * keys; every number is stored as a decimal string.
     */
    public static void collect(final Context context, final Map<String, String> details) {
        details.put("Manufacturer", Build.MANUFACTURER);
        details.put("Model", Build.MODEL);
        details.put("Device", Build.DEVICE);
        details.put("Product", Build.PRODUCT);
        details.put("Board", Build.BOARD);
        details.put("Hardware", Build.HARDWARE);
        details.put("BuildType", Build.TYPE);
        details.put("BuildIncremental", Build.VERSION.INCREMENTAL);
        details.put("AndroidRelease", Build.VERSION.RELEASE);
        details.put("SdkInt", Integer.toString(Build.VERSION.SDK_INT));
        // The sizes are the pixels and density of the display that the context's resources
        // describe.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        details.put("DisplayWidthPx", Integer.toString(metrics.widthPixels));
        details.put("DisplayHeightPx", Integer.toString(metrics.heightPixels));
        details.put("DisplayDensityDpi", Integer.toString(metrics.densityDpi));
    }
}
