/*
 * Stand-in for the communication library's SRR manager over an HTTP client: signs the request,
 * sends it to the endpoint's URL and returns the response.
 */
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.authentication.RequestContext;
import amazon.communication.identity.EndpointIdentity;

import android.net.http.AndroidHttpClient;

import com.amazon.communication.authentication.RequestSigner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpClientSrrManager implements SrrManager {
    private final AndroidHttpClient mHttpClient;
    private final RequestSigner mRequestSigner;

    public HttpClientSrrManager(AndroidHttpClient httpClient, RequestSigner requestSigner) {
        mHttpClient = httpClient;
        mRequestSigner = requestSigner;
    }

    @Override
    public HttpResponse makeRequestSync(EndpointIdentity endpoint, HttpRequestBase request,
            RequestContext requestContext)
            throws TimeoutException, RequestFailedException, MissingCredentialsException {
        request.setURI(URI.create(endpoint.getUrl()));
        mRequestSigner.signRequest(request, requestContext);
        try {
            return mHttpClient.execute(request);
        } catch (SocketTimeoutException e) {
            throw new TimeoutException("Request to " + endpoint.getUrl() + " timed out", e);
        } catch (IOException e) {
            throw new RequestFailedException("Request to " + endpoint.getUrl() + " failed", e);
        }
    }
}
