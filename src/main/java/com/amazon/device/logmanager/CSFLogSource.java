/*
 * Ties the content-provider log reader to one fixed provider URI and tags its output with the
 * CSF_LOG type.
 */
package com.amazon.device.logmanager;

import android.content.ContentResolver;

public class CSFLogSource extends AmazonContentSyncLogSource {

    private static final String CSF_LOG_URI = "content://com.amazon.sync.service.log";

    public CSFLogSource(ContentResolver contentResolver) {
        super(contentResolver, CSF_LOG_URI, LogType.CSF_LOG);
    }
}
