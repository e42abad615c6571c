/*
 * Stand-in for the communication library's account request context.
 */
package amazon.communication.authentication;

public final class AccountRequestContext implements RequestContext {
    /** A request made for no account. */
    public static final AccountRequestContext EMPTY_ACCOUNT = new AccountRequestContext();

    private AccountRequestContext() {
    }
}
