/*
 * Stand-in for the communication library's request context: on whose behalf a request is made.
 */
package amazon.communication.authentication;

public interface RequestContext {
}
