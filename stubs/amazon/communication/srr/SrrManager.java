/*
 * Stand-in for the communication library's single request-response manager.
 */
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.authentication.RequestContext;
import amazon.communication.identity.EndpointIdentity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface SrrManager {
    /** Sends the request to the endpoint and returns the server's response. */
    HttpResponse makeRequestSync(EndpointIdentity endpoint, HttpRequestBase request, RequestContext requestContext)
            throws TimeoutException, RequestFailedException, MissingCredentialsException;
}
