package com.amazon.device.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner scan files, so they show over MTP.
 */
public class MediaScannerHelper {
    private final Context mContext;

    public MediaScannerHelper(final Context context) {
        mContext = context;
    }

    /** Scans the files in the directory; a missing or empty directory scans nothing. */
    public void scanDirectory(final File directory) {
        final File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        final String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(mContext, paths, null, null);
    }
}
