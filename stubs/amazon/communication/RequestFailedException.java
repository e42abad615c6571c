/*
 * Stand-in for the communication library's RequestFailedException.
 */
package amazon.communication;

public class RequestFailedException extends Exception {
    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
