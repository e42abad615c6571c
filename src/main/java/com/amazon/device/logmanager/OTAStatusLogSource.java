package com.amazon.device.logmanager;

import android.content.ContentResolver;
import android.net.Uri;

public class OTAStatusLogSource extends ContentProviderLogSource {

	/**
	 * Constructs an on-demand log source for the OTA status content provider.
	 * @param contentResolver the content resolver used to query the provider.
	 */
	public OTAStatusLogSource(ContentResolver contentResolver) {
		super(contentResolver, Uri.parse("content://com.amazon.dcp.ota.otastatusprovider"), LogType.OTA_STATUS);
	}

	@Override
	public LogType getLogType() {
		return LogType.OTA_STATUS;
	}
}
