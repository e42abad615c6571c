package com.amazon.device.logmanager;

import java.util.Set;

/**
 * Interface for rotating a set of logs.
 */
public interface LogRotator {
    /**
     * Rotate the specified log buffers.
     *
     * @param logsToRotate This set of logs should be rotated
     */
    public void rotateLogBuffers(Set<LogType> logsToRotate);
}
