/*
 * Exercises two login paths. AsmSecurityAuthenticator checks accounts registered in UamsSystem,
 * and ClientLogin goes through JAAS under a JVM-wide Configuration installed before the tests.
 * That configuration answers only the entry name "other", with AccountLoginModule as a required
 * module whose options map user names to passwords. The module asks ClientLogin's callback handler
 * for a name and a password and accepts the login only when the password equals the mapped value.
 */
package mellano.epi.security;

import static org.junit.Assert.*;

import mellano.epi.security.jboss.ClientLogin;
import mellano.uams.UamsSystem;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class AuthenticationTest {

    @BeforeClass
    public static void accounts() {
        // Registered once for the class; every ASM test logs in with this account.
        UamsSystem.addUser("alice", "wonderland");
        // The login configuration of the test: module "other" accepts the account "svc" only.
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return "other".equals(name) ? new AppConfigurationEntry[] {new AppConfigurationEntry(
                    AccountLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                    Collections.singletonMap("svc", "svc"))} : null;
            }
        });
    }

    @Test
    public void asmLoginAuthenticateLogout() throws Exception {
        SecurityAuthenticator auth = new AsmSecurityAuthenticator();
        // authenticate throws AuthenticationException for data it refuses, so reaching logout
        // means the fresh ticket was accepted.
        AuthenticationData data = auth.login(new LoginData("alice", "wonderland"));
        auth.authenticate(data);
        assertTrue(auth.logout(data));
        try {
            auth.authenticate(data);
            fail("a logged-out ticket still authenticates");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void asmRefusals() throws Exception {
        SecurityAuthenticator auth = new AsmSecurityAuthenticator();
        try {
            auth.login(new LoginData("alice", "wrong"));
            fail("a wrong password logged in");
        } catch (AuthenticationException expected) {
        }
        try {
            auth.login(new LoginData("mallory", "wonderland"));
            fail("an unknown user logged in");
        } catch (AuthenticationException expected) {
        }
        try {
            // createAuthenticationData builds data from the credentials without logging in, so the
            // data carries no ticket.
            auth.authenticate(auth.createAuthenticationData(new LoginData("alice", "wonderland")));
            fail("data without a ticket authenticated");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void jaasClientLogin() throws Exception {
        // The options map the name "svc" to the password "svc". This login succeeds only if the
        // handler answers that password for that name.
        new ClientLogin("svc");
        try {
            // The account map has no such key, so get returns null, the comparison fails and login
            // throws.
            new ClientLogin("alice");
            fail("an unknown JAAS user logged in");
        } catch (LoginException expected) {
        }
    }

    /** Test login module: asks for name and password and checks them against its options. */
    public static class AccountLoginModule implements LoginModule {

        /**
         * Set by initialize, so login works only after initialize has been called.
         */
        private CallbackHandler handler;

        /**
         * The options of the configuration entry, used as the map from user name to password.
         */
        private Map accounts;

        public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
            this.handler = handler;
            this.accounts = options;
        }

        public boolean login() throws LoginException {
            NameCallback name = new NameCallback("user");
            PasswordCallback password = new PasswordCallback("password", false);
            try {
                // Any failure of the handler, such as an unsupported callback, becomes a
                // LoginException carrying the exception's text.
                handler.handle(new Callback[] {name, password});
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }
            // An unknown name maps to null, and equals(null) is false, so unknown names are
            // refused by the same check.
            if (!new String(password.getPassword()).equals(accounts.get(name.getName()))) {
                throw new LoginException("refused: " + name.getName());
            }
            return true;
        }

        /**
         * commit, abort and logout all report success without touching the Subject, so the module
         * adds no principals.
         */
        public boolean commit() {
            return true;
        }

        public boolean abort() {
            return true;
        }

        public boolean logout() {
            return true;
        }
    }
}
