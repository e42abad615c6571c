/*
 * Points the generic content-provider log source at one fixed launcher provider URI and labels
 * everything it yields as launcher state.
 */
package com.amazon.device.logmanager;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Uses the Launcher content provider to get state manager information.
 */
public class LauncherStateLogSource extends ContentProviderLogSource {

    public LauncherStateLogSource(ContentResolver contentResolver) {
        super(
                contentResolver,
                Uri.parse("content://com.amazon.gardemanger/diagDump"),
                LogType.LAUNCHER_STATE);
    }

    /**
     * Must match the type given to the super constructor.
     */
    @Override
    public LogType getLogType() {
        return LogType.LAUNCHER_STATE;
    }

}
