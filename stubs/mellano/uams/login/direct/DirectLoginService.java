package mellano.uams.login.direct;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;

/**
 * Stand-in for the sign-in service's direct login: checks the password against the accounts of
 * UamsSystem and issues a ticket through the ticket helper.
 */
public class DirectLoginService {

    public UamsDirectLoginContext login(Object context, String user, UamsPasswordCredential credential,
                                        Object domain, long options, String clientHost, String serverHost,
                                        Object extra) {
        if (!UamsSystem.checkPassword(user, credential.getPassword())) {
            return new UamsDirectLoginContext(0, null);
        }
        return new UamsDirectLoginContext(1, helper().issue(user));
    }

    public boolean logout(String ticket) {
        return helper().revoke(ticket);
    }

    private static UamsTicketHelper helper() {
        try {
            return (UamsTicketHelper) UamsSystem.getService(null, "UamsTicketHelper");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
