/*
 * Authenticates users against the ASM direct login service and checks the tickets that service
 * issues. The constructor looks up the login service once. login sends the user name and password
 * with this host's canonical name, and on status 1 it returns an AsmAuthenticationData holding the
 * ticket and the original login data. authenticate and logout accept only that kind of data.
 * authenticate checks the ticket through the ticket helper service, and logout hands the ticket to
 * the login service.
 */
package mellano.epi.security;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;

import java.net.InetAddress;

/**
 * <P>This authenticator is based on the ASM direct login and ticket services.</P>
 */
public class AsmSecurityAuthenticator implements SecurityAuthenticator {
   
    private static final Log log = LogManagerFactory.get().find(AsmSecurityAuthenticator.class);
    private DirectLoginService loginSvc;
    /**
     * Resolved once when the class loads. If the host lookup fails, class initialisation fails
     * with the IllegalStateException from getLocalHostName.
     */
    private static final String LOCAL_HOST_NAME = getLocalHostName();

    public AsmSecurityAuthenticator() throws AuthenticationException {
        try {
            // get the ASM service for direct login
            loginSvc = (DirectLoginService) UamsSystem.getService(null,
                "UamsDirectLogin");
        } catch (Exception ex) {
            // Any lookup failure, including a failed cast to DirectLoginService, surfaces as an
            // AuthenticationException that keeps the original cause.
            throw new AuthenticationException(ex.getMessage(), ex);
        }
    }

    public AuthenticationData login(LoginData input) throws AuthenticationException {
        String usr = input.getUserName();
        String psw = input.getUserPassword();

        // The local host name fills two of the call's arguments; the remaining optional arguments
        // are null or 0.
        UamsDirectLoginContext result = loginSvc.login(null, usr, new UamsPasswordCredential(psw),
            null, 0L, LOCAL_HOST_NAME, LOCAL_HOST_NAME, null);

        // status 1 means a successful login
        if (result.getStatus() == 1) {
	        // The cast holds because createAuthenticationData in this class always returns an
	        // AsmAuthenticationData.
	        AsmAuthenticationData asmData = (AsmAuthenticationData) createAuthenticationData(input);
	        asmData.setAsmTicket(result.getTicket());
	        asmData.setLoginData(input);

            return asmData;
       
        } else {
            // The service's status code travels in the exception, where callers can read it with
            // getStatus.
            throw new AuthenticationException(Msg.def.get( Msg.expFailedUseruthenticationCN, usr), result.getStatus());
        }
    }
 	
    /**
     * Returns whatever the login service reports for the ticket. It does not mark the data as
     * expired; AuthenticationData.logout is a separate call.
     */
    public boolean logout(AuthenticationData input) throws AuthenticationException {
        if (!(input instanceof AsmAuthenticationData)) {
            throw new AuthenticationException(Msg.def.get( Msg.expNoAsmTicketCN));
        }
        AsmAuthenticationData asmData = (AsmAuthenticationData) input;
        String ticket = asmData.getAsmTicket();

        return loginSvc.logout(ticket);

    }

    /**
     * Returns normally only when the data carries a non-null ticket that the helper both
     * recognises as a ticket and reports as valid; every other path throws.
     */
    public void authenticate(AuthenticationData input) throws AuthenticationException {
        if (!(input instanceof AsmAuthenticationData)) {
            throw new AuthenticationException(Msg.def.get( Msg.expNoAsmTicketCN));
        }

        AsmAuthenticationData asmData = (AsmAuthenticationData) input;
        String ticket = asmData.getAsmTicket();
        if (ticket != null) {
            try {

                // get the ASM ticket helper for authenticate
                UamsTicketHelper helper = (UamsTicketHelper) UamsSystem.getService(null, "UamsTicketHelper");
                //try the ticket
               if (!helper.isTicket(null, ticket) || !helper.isValid(null, ticket)) {
	                // The ticket value appears only in debug output.
	                if (log.canLogDebug()) {
	                    log.debug(Msg.def.get( Msg.dbgInvalidAsmTicketCN, ticket));
	                }
	                throw new AuthenticationException(Msg.def.get( Msg.expInvalidAsmTicketCN));
	            }

            } catch (AuthenticationException e) {
                // Rethrown unchanged so the invalid-ticket error above is not rewrapped by the
                // generic handler below.
                throw e;
            } catch (Exception e) {
                if (log.canLogDebug()) {
                    log.debug(Msg.def.get( Msg.dbgFailedAsmAuthenticationCN, ticket), e);
                }
                // Failures of the helper lookup or the ticket checks become a generic ASM
                // authentication error that keeps the cause.
                throw new AuthenticationException(Msg.def.get( Msg.expFailedAsmAuthenticationCN), e);
            }
        } else {
            throw new AuthenticationException(Msg.def.get( Msg.expNoAsmTicketCN));
        }
    }

    /**
     * Ignores its input; login attaches the login data afterwards.
     */
    public AuthenticationData createAuthenticationData(LoginData input) {
    	return new AsmAuthenticationData();
    }

    private static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();

        } catch (Exception e) {
            throw new IllegalStateException("Can't access our local host name", e);
        }
    }
       
}
