package com.amazon.device.logmanager;

import android.os.DropBoxManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDropBoxManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * Robolectric's DropBoxManager keeps nothing that addFile gives it: this gives the host that
 * piece, each entry at its own time.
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
}
