/*
 * Stand-in for the communication library's MissingCredentialsException.
 */
package amazon.communication;

public class MissingCredentialsException extends Exception {
    public MissingCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
