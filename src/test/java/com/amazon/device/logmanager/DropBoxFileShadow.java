package com.amazon.device.logmanager;

import android.os.DropBoxManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.SortedMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDropBoxManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's DropBoxManager keeps nothing that addFile gives it, nor the empty entry Android
 * keeps in place of one it dropped: this gives the host those pieces, each entry at its own time.
 */
@Implements(DropBoxManager.class)
public class DropBoxFileShadow extends ShadowDropBoxManager {
    private static long sLastTime;

    @Implementation
    protected void addFile(String tag, File file, int flags) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        synchronized (DropBoxFileShadow.class) {
            sLastTime = Math.max(ShadowSystem.currentTimeMillis(), sLastTime + 1);
            addData(tag, sLastTime, data);
        }
    }

    /** The empty (IS_EMPTY) entry Android keeps in place of one it dropped, for instance over its quota. */
    static void addDropped(String tag, long time) {
        SortedMap<Long, DropBoxManager.Entry> entries =
                ReflectionHelpers.getStaticField(ShadowDropBoxManager.class, "entries");
        entries.put(time, new DropBoxManager.Entry(tag, time));
    }
}
