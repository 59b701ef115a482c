/*
 * Checks client logon by installing a JAAS Configuration that maps epi-client to Module and
 * epi-session to Session, then starting the services of jaas-test.xml once for the class. The
 * tests observe logons only through the static counters logins and Session.open. Those counters
 * are shared across the class, so each assertion on them depends on every logon made before it in
 * this JVM. boot must therefore run before any connection is requested.
 */
package mellano.epi.appserver;

import static org.junit.Assert.*;

import mellano.epi.management.Bootstrap;

import org.junit.BeforeClass;
import org.junit.Test;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A ClientConnectionManagerCls connection (jaas-test.xml) that names the JAAS module epi-client
 * logs on through it, runs doAs as the logged-in user and is refused with a wrong password. The
 * module is the host's part: here one that knows the user ann with the password secret. A connection whose
 * JNDI class is missing (lost, module epi-session) logs off again.
 */
public class ClientLogonTest {

    /**
     * Counts the successful Module logons; the first test expects 1 after get and 2 after doAs, so
     * doAs logs on once more.
     */
    static int logins;

    public static class Module implements LoginModule {
        private Subject subject;
        private CallbackHandler handler;
        private String user;

        /**
         * Keeps the subject and handler because login and commit run later and need them.
         */
        public void initialize(Subject subject, CallbackHandler handler, Map shared, Map options) {
            this.subject = subject;
            this.handler = handler;
        }

        public boolean login() throws LoginException {
            NameCallback name = new NameCallback("user");
            PasswordCallback pw = new PasswordCallback("password", false);
            try {
                handler.handle(new Callback[] {name, pw});
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }
            // Anything but ann with secret fails with FailedLoginException, which the
            // wrong-password check finds two causes down.
            if (!"ann".equals(name.getName()) || !"secret".equals(new String(pw.getPassword()))) {
                throw new FailedLoginException(name.getName());
            }
            // Kept until commit, which turns it into a principal only once the whole login has
            // succeeded.
            user = name.getName();
            logins++;
            return true;
        }

        public boolean commit() {
            // This principal is the one the doAs action in the first test reads back as ann.
            subject.getPrincipals().add(new com.sun.security.auth.UserPrincipal(user));
            return true;
        }

        public boolean abort() {
            return true;
        }

        public boolean logout() {
            // Clearing the principals on logout leaves the subject without a user.
            subject.getPrincipals().clear();
            return true;
        }
    }

    /** A module that lets anyone in and counts the open logons (epi-session). */
    public static class Session implements LoginModule {
        /**
         * Goes up on each login and down on each abort or logout, so 0 means every logon was
         * undone.
         */
        static int open;

        public void initialize(Subject subject, CallbackHandler handler, Map shared, Map options) {
        }

        public boolean login() {
            open++;
            return true;
        }

        public boolean commit() {
            return true;
        }

        public boolean abort() {
            open--;
            return true;
        }

        public boolean logout() {
            open--;
            return true;
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // Any other name gets null, meaning no login entries exist for it.
                Class module = "epi-client".equals(name) ? Module.class : "epi-session".equals(name) ? Session.class : null;
                return module != null ? new AppConfigurationEntry[] {new AppConfigurationEntry(module.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap())} : null;
            }
        });
        // Starts after the configuration is set, so the manager's logons find these modules.
        new Bootstrap("classpath:/mellano/epi/appserver/jaas-test.xml").startServices();
    }

    @Test
    public void connectionLogsOnThroughItsJaasModule() throws Exception {
        ClientConnection conn = ClientConnectionManagerFactory.get().get("secure");
        assertEquals(1, logins);
        Object who = conn.doAs(new PrivilegedAction() {
            public Object run() {
                // Takes the first principal of the subject doAs runs under, which is the one
                // Module.commit added.
                Principal p = Subject.getSubject(AccessController.getContext()).getPrincipals().iterator().next();
                return p.getName();
            }
        });
        assertEquals("ann", who);
        assertEquals(2, logins);
        conn.close();
        try {
            // A wrong password makes Module.login throw, and the manager reports it as a
            // ClientConnectionException.
            ClientConnectionManagerFactory.get().get("secure", "ann", "wrong");
            fail("a wrong password logged on");
        } catch (ClientConnectionException expected) {
            assertTrue(expected.getCause().getCause() instanceof FailedLoginException);
        }
    }

    @Test
    public void connectionWithAnUnknownJndiClassLogsOff() throws Exception {
        try {
            ClientConnectionManagerFactory.get().get("lost");
            fail("a connection with an unknown JNDI class was made");
        } catch (ClientConnectionException expected) {
        }
        // The lost connection logged on through Session and must have logged off again when its
        // JNDI class was missing.
        assertEquals(0, Session.open);
    }
}
