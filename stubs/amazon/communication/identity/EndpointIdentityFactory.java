/*
 * Stand-in for the communication library's endpoint identity factory.
 */
package amazon.communication.identity;

public final class EndpointIdentityFactory {
    private EndpointIdentityFactory() {
    }

    public static EndpointIdentity createFromUrn(String url) {
        return new EndpointIdentity(url);
    }
}
