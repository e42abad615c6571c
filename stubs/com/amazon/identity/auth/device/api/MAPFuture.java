/*
 * Stand-in for the sign-in service's future: the stand-in answers at once.
 */
package com.amazon.identity.auth.device.api;

import java.util.concurrent.TimeUnit;

public class MAPFuture<T> {
    private final T mValue;
    private final MAPCallbackErrorException mError;

    MAPFuture(T value, MAPCallbackErrorException error) {
        mValue = value;
        mError = error;
    }

    public T get(long timeout, TimeUnit unit) throws MAPCallbackErrorException {
        if (mError != null) {
            throw mError;
        }
        return mValue;
    }
}
