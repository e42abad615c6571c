/*
 * Stand-in for the sign-in service's error: its bundle holds "error_code_key".
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public class MAPCallbackErrorException extends Exception {
    private final Bundle mErrorBundle;

    MAPCallbackErrorException(Bundle errorBundle) {
        super("error code " + errorBundle.getInt("error_code_key"));
        mErrorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return mErrorBundle;
    }
}
