/*
 * Contract exception for authentication failures that can carry a numeric security status.
 */
package mellano.epi.security;

import mellano.epi.error.ContractException;

public class AuthenticationException extends ContractException {
    static final long serialVersionUID = 1L;
    /**
     * Stays -1 unless a constructor taking a status sets it; AsmSecurityAuthenticator passes the
     * login service's status here.
     */
    private long securityStatus = -1;

    public AuthenticationException(String message) {
        super(message);
    }
    public AuthenticationException(String message, long status) {
        super(message);
        securityStatus = status;
    }

    public AuthenticationException(String message, Throwable stack) {
        super(message, stack);
    }
    public AuthenticationException(String message, Throwable stack, long status) {
        super(message, stack);
        securityStatus = status;
    }

    public long getStatus() {
        return securityStatus;
    }

}
