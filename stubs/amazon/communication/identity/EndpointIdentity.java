/*
 * Stand-in for the communication library's endpoint identity: a server's URL.
 */
package amazon.communication.identity;

public class EndpointIdentity {
    private final String mUrl;

    EndpointIdentity(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
