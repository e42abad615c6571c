/*
 * Stand-in for the sign-in service's initialisation: there is no service to start.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public final class MAPInit {
    private MAPInit() {
    }

    public static MAPInit getInstance(Context context) {
        return new MAPInit();
    }

    public void initialize() {
    }
}
