/*
 * Stand-in for the signer that signs requests with the device's credentials. This host has no
 * device credentials, so requests go out unsigned.
 */
package com.amazon.communication.authentication;

import amazon.communication.authentication.RequestContext;

import android.content.Context;

import org.apache.http.HttpRequest;

public class IgnoreBodyDcpRequestSigner implements RequestSigner {
    public IgnoreBodyDcpRequestSigner(Context context) {
    }

    @Override
    public void signRequest(HttpRequest request, RequestContext requestContext) {
    }
}
