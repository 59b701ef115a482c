/*
 * Boots the management services with a Session Manager that runs pool jobs through the
 * ExecutionSession bean, after installing a JVM-wide JAAS configuration. The beans are then
 * exercised in the embedded OpenEJB container. naming builds an InitialContext, optionally for a
 * caller whom the container signs in through the EpiCaller realm, whose single login module is
 * CallerLogin; container and sessionOf look up homes through it. The nested interfaces and classes
 * are the remote views and bean classes of the test beans. Each bean's principal method binds the
 * bean's session context only for the duration of the call. The tests cover creating and removing
 * sessions, principals taken from tickets, the lifetime of a stateful session, and pool jobs
 * running in the execution bean, including how their failures are passed on and counted.
 */
package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.concurrent.ThreadPoolItem;
import mellano.epi.management.Bootstrap;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.direct.DirectLoginService;

import org.junit.BeforeClass;
import org.junit.Test;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.openejb.core.security.jaas.UserPrincipal;

/**
 * The EJB bases in the embedded OpenEJB container: the test beans of the session bases from the test
 * META-INF/ejb-jar.xml, each called by its caller (signed in through the container's JAAS realm
 * EpiCaller), and ExecutionSessionBean from the project's META-INF/ejb-jar.xml (the message-driven
 * base runs there as JmsRunBean: JmsManagerClsTest).
 */
public class EnterpriseBeansTest {

    @BeforeClass
    public static void boot() throws Exception {
        // the host's JAAS configuration: the realm EpiCaller signs callers in through CallerLogin
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // A single REQUIRED entry with empty options, so a sign-in succeeds exactly when
                // CallerLogin.login does.
                return !name.equals("EpiCaller") ? null : new AppConfigurationEntry[] {new AppConfigurationEntry(
                    CallerLogin.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap())};
            }
        });
        // the session manager runs pool jobs through the ExecutionSession bean of the embedded container
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        // Sessions idle for 400 ms may be swept, but the sweep only runs every 600000 ms, so it
        // does not happen during the tests.
        HashMap sessions = TestServices.sessionManager(EpiSessionContext.class.getName(), 400, 600000L);
        sessions.put("useExecutionBean", Boolean.TRUE);
        // The same JNDI name that executionBeanPassesTheJobsFailureOn looks up directly.
        sessions.put("executionBeanJndiName", "ExecutionSessionLocalHome");
        System.setProperty("mellano.epi.util.TestUtil.enabled", "true");
        // Miscellaneous turns the ticket check on (its default) with the sign-in stand-in's helper
        new Bootstrap(new HashMap[] {TestServices.logManager(), TestServices.threadPool(), TestServices.eventManager(),
            TestServices.dataManager(), TestServices.service("Miscellaneous", mellano.epi.util.Miscellaneous.class, new Object[0]), sessions});
    }

    /** A bean's home, looked up in the embedded OpenEJB container (started by the first lookup). */
    static Object container(String name) throws javax.naming.NamingException {
        // An anonymous context: the lookup signs no caller in.
        return naming(null).lookup(name);
    }

    /**
     * The embedded container's naming; with a caller, the container signs it in through the JAAS
     * realm EpiCaller (until the context is closed), and its beans see it as their caller.
     */
    static Context naming(String caller) throws javax.naming.NamingException {
        Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        // Without a caller the context is anonymous. With one, the credential is an empty string,
        // since CallerLogin never reads a password and the name alone decides the principal.
        if (caller != null) {
            p.put(Context.SECURITY_PRINCIPAL, caller);
            p.put(Context.SECURITY_CREDENTIALS, "");
            p.put("openejb.authentication.realmName", "EpiCaller");
        }
        return new InitialContext(p);
    }

    /** The host's sign-in of the realm EpiCaller: the caller is the name it is given. */
    public static class CallerLogin implements LoginModule {
        /**
         * Set in initialize; commit and logout add and remove the principal here.
         */
        private Subject subject;
        private CallbackHandler handler;
        /**
         * Built in login and added to the subject only in commit; abort clears it.
         */
        private Principal caller;

        /**
         * The shared state and options are ignored.
         */
        public void initialize(Subject subject, CallbackHandler handler, Map shared, Map options) {
            this.subject = subject;
            this.handler = handler;
        }

        public boolean login() throws LoginException {
            NameCallback name = new NameCallback("name");
            try {
                // The container's handler fills in the name; a handler failure is turned into a
                // LoginException so the sign-in fails instead of going on without a name.
                handler.handle(new Callback[] {name});
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }
            // No check is made, so any name, including a ticket string, becomes the principal.
            caller = new UserPrincipal(name.getName());
            return true;
        }

        public boolean commit() {
            // Following the JAAS two-phase order, the subject changes only once every required
            // module has succeeded.
            subject.getPrincipals().add(caller);
            return true;
        }

        public boolean abort() {
            caller = null;
            return true;
        }

        public boolean logout() {
            // Removes only the principal this module added.
            subject.getPrincipals().remove(caller);
            return true;
        }
    }

    public interface StatelessRemote extends EpiStatelessSession {
        String principal() throws RemoteException;
    }

    public interface StatelessHome extends EJBHome {
        StatelessRemote create() throws CreateException, RemoteException;
    }

    public interface StatefulRemote extends EpiStatefulSession {
        EpiSessionId createSession(String principalName) throws EpiSessionException, RemoteException;

        String principal() throws RemoteException;
    }

    public interface StatefulHome extends EJBHome {
        StatefulRemote create() throws CreateException, RemoteException;
    }

    public static class Stateless extends EpiStatelessSessionBean {
        public void ejbCreate() {
        }

        /**
         * The bean's session context is bound for the call and unbound in finally, so the
         * container thread does not keep the session even when the read fails.
         */
        public String principal() throws Exception {
            setEpiSessionContext();
            try {
                return EpiSessionContext.getCurrentSession().getPrincipalName();
            } finally {
                unsetEpiSessionContext();
            }
        }
    }

    public static class Stateful extends EpiStatefulSessionBean {
        public void ejbCreate() {
        }

        public String principal() throws Exception {
            setEpiSessionContext();
            try {
                return EpiSessionContext.getCurrentSession().getPrincipalName();
            } finally {
                unsetEpiSessionContext();
            }
        }
    }

    @Test
    public void statelessCreateSessionAndRemove() throws Exception {
        // The id can be resolved with findSession here because the container runs in the same JVM
        // as the session registry.
        StatelessRemote bean = ((StatelessHome) container("EpiStatelessTestRemoteHome")).create();
        EpiSessionId id = bean.createSession("alice");
        assertEquals("alice", EpiSessionContext.findSession(id).getPrincipalName());
        assertNotNull(bean.principal());
        // Removal through the bean ends the session, so the following lookup must throw
        // InvalidSessionIdException.
        bean.remove(id);
        try {
            EpiSessionContext.findSession(id);
            fail("a removed session is still found");
        } catch (InvalidSessionIdException expected) {
        }
    }

    /** The session a stateless bean creates for the given caller. */
    static EpiSessionContext sessionOf(String caller) throws Exception {
        Context naming = naming(caller);
        try {
            // createSession without a name takes the principal from the signed-in caller; closing
            // the context in finally ends that sign-in, but the session it created stays
            // registered.
            return EpiSessionContext.findSession(((StatelessHome) naming.lookup("EpiStatelessTestRemoteHome")).create().createSession());
        } finally {
            naming.close();
        }
    }

    @Test
    public void callerTicketGivesThePrincipal() throws Exception {
        UamsSystem.addUser("dora", "pw");
        // A direct UAMS login for a user added just before yields a ticket, which is then passed
        // as the caller name.
        String ticket = ((DirectLoginService) UamsSystem.getService(null, "UamsDirectLogin"))
            .login(null, "dora", new UamsPasswordCredential("pw"), null, 0L, "host", "host", null).getTicket();
        EpiSessionContext s = sessionOf(ticket);
        assertEquals("dora", s.getPrincipalName());
        assertEquals(ticket, s.getAsmTicket());
        // A ticket that does not resolve still yields a session, with the principal
        // UNAUTHENTICATED rather than an error.
        assertEquals("UNAUTHENTICATED", sessionOf("UAMS-TKT:forged").getPrincipalName());
    }

    @Test
    public void statefulKeepsItsSession() throws Exception {
        StatefulRemote bean = ((StatefulHome) container("EpiStatefulTestRemoteHome")).create();
        EpiSessionId id = bean.createSession("bob");
        assertEquals("bob", bean.principal());
        // A second call sees the same principal, so the stateful bean keeps its session between
        // calls.
        assertEquals("bob", bean.principal());
        // The stateful bean's session is marked as not expiring.
        assertFalse(EpiSessionContext.findSession(id).getExpires());
        // Removing the bean also ends its session.
        bean.remove();
        try {
            EpiSessionContext.findSession(id);
            fail("the stateful session outlived its bean");
        } catch (InvalidSessionIdException expected) {
        }
    }

    @Test
    public void poolJobRunsInTheExecutionBeanInTheCallersSession() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("carol");
        // The job writes into array slots because an anonymous class can only capture final
        // locals, and the latch's countDown/await makes those writes visible to this thread.
        final Object[] seen = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        EpiSessionContext.run(new Runnable() {
            public void run() {
                seen[0] = EpiSessionContext.getCurrentSession();
                seen[1] = EpiSessionContext.getEJBContext();
                done.countDown();
            }
        }, s);
        // run returns before the job has run, so the test waits up to 10 s for it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertSame(s, seen[0]);
        // the container's context of the ExecutionSession bean
        assertTrue(String.valueOf(seen[1]), seen[1] instanceof SessionContext);
        // Ends the session created for this test.
        s.terminate();
    }

    @Test
    public void executionBeanPassesTheJobsFailureOn() throws Exception {
        ExecutionSessionLocal bean = ((ExecutionSessionLocalHome) container("ExecutionSessionLocalHome")).create();
        EpiSessionContext s = EpiSessionContext.create("dave");
        try {
            bean.run(new Runnable() {
                public void run() {
                    throw new IllegalArgumentException("job failed");
                }
            }, s.getSessionId(), false);
            // Reached only if run returned normally; the job's IllegalArgumentException is
            // expected to arrive as ExecBeanException.
            fail("the job's failure was lost");
        } catch (ExecBeanException expected) {
        }
        s.terminate();
    }

    /** A pool job that fails in the execution bean is counted as failed, not succeeded. */
    @Test
    public void failedExecutionBeanJobCountsAsFailed() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("erin");
        Runnable job = new Runnable() {
            public void run() {
                throw new IllegalStateException("job failed");
            }
        };
        // run hands the job over and returns before it has run, which is why the stats are polled
        // below.
        EpiSessionContext.run(job, s);
        long[] stats = null;
        // Polls up to 200 × 50 ms = 10 s until the stats exist and index 1 plus index 2 is
        // non-zero; the stats are keyed by this anonymous class's name, so no other job is counted
        // in. If time runs out while stats is still null, the next line throws
        // NullPointerException.
        for (int i = 0; i < 200 && (stats == null || stats[1] + stats[2] == 0); i++) {
            Thread.sleep(50);
            stats = ThreadPoolItem.getJobStats().get(job.getClass().getName());
        }
        // Index 1 counts succeeded runs and index 2 failed ones, so one failure and no success are
        // expected.
        assertEquals(0, stats[1]);
        assertEquals(1, stats[2]);
        s.terminate();
    }
}
