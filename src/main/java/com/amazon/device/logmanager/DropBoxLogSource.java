package com.amazon.device.logmanager;

import android.content.SharedPreferences;
import android.os.DropBoxManager;

/**
 * <p>
 * A {@link LogSource} that handles driving the retrieval of DropBox entries
 * with a specific tag.  The DropBox tag is a piece of information passed
 * in that determines which DropBox entries will be dumped and returned.
 * </p>
 */
public class DropBoxLogSource extends AbstractDropBoxLogSource {
	private String mDropBoxTag;
	
    public DropBoxLogSource(LogType logType,
            DropBoxManager dropBoxManager,
            SharedPreferences sharedPreferences,
            boolean ignorePersistedIndex,
            String dropBoxTag) {
        super(logType, dropBoxManager, sharedPreferences, ignorePersistedIndex, dropBoxTag);
        mDropBoxTag = dropBoxTag;
    }

	@Override
	protected String getDropBoxTag() {
		return mDropBoxTag;
	}
}
