/*
 * Stand-in for the communication library's request signer.
 */
package com.amazon.communication.authentication;

import amazon.communication.MissingCredentialsException;
import amazon.communication.authentication.RequestContext;

import org.apache.http.HttpRequest;

public interface RequestSigner {
    void signRequest(HttpRequest request, RequestContext requestContext) throws MissingCredentialsException;
}
