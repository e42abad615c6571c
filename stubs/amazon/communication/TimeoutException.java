/*
 * Stand-in for the communication library's TimeoutException.
 */
package amazon.communication;

public class TimeoutException extends Exception {
    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
