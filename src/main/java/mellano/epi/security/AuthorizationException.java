/*
 * Contract exception signalling authorization failures, built from a message and optionally a
 * cause.
 */
package mellano.epi.security;

import mellano.epi.error.ContractException;

public class AuthorizationException extends ContractException {
    static final long serialVersionUID = 5288884481898597202L;

    public AuthorizationException (String s) {
        super (s);
    }

    public AuthorizationException (String s, Throwable t) {
        super (s, t);
    }

}
