package com.amazon.device.logmanager;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * A {@link LogSource} that handles grabbing the state dump from the
 * Kindle book metadata content provider.
 */
public class KindleStateLogSource extends ContentProviderLogSource {

    public KindleStateLogSource(ContentResolver contentResolver) {
        super(
                contentResolver,
                Uri.parse("content://com.amazon.kindle.bookmetadataprovider/dumpContent"),
                LogType.KINDLE_STATE);
    }

    @Override
    public LogType getLogType() {
        return LogType.KINDLE_STATE;
    }

}
