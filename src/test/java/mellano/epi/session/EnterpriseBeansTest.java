package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.management.Bootstrap;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.direct.DirectLoginService;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJBContext;
import javax.ejb.SessionContext;

/**
 * The EJB bases, each with its own caller: {@link #context} plays the container's part for the session
 * bases, handing each bean its context with the caller, then calling its life-cycle and business methods
 * as a container would. ExecutionSessionBean runs in the embedded OpenEJB container from the project's
 * META-INF/ejb-jar.xml (the message-driven base runs there as JmsRunBean: JmsManagerClsTest).
 */
public class EnterpriseBeansTest {

    @BeforeClass
    public static void boot() throws Exception {
        // the session manager runs pool jobs through the ExecutionSession bean of the embedded container
        System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        HashMap sessions = TestServices.sessionManager(EpiSessionContext.class.getName(), 400, 600000L);
        sessions.put("useExecutionBean", Boolean.TRUE);
        sessions.put("executionBeanJndiName", "ExecutionSessionLocalHome");
        System.setProperty("mellano.epi.util.TestUtil.enabled", "true");
        // Miscellaneous turns the ticket check on (its default) with the sign-in stand-in's helper
        new Bootstrap(new HashMap[] {TestServices.logManager(), TestServices.threadPool(), TestServices.eventManager(),
            TestServices.dataManager(), TestServices.service("Miscellaneous", mellano.epi.util.Miscellaneous.class, new Object[0]), sessions});
    }

    /** The container's part: an EJB context whose caller is the given principal. */
    static EJBContext context(Class type, final String caller) {
        return (EJBContext) Proxy.newProxyInstance(EnterpriseBeansTest.class.getClassLoader(), new Class[] {type},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("getCallerPrincipal")) {
                        return new Principal() {
                            public String getName() {
                                return caller;
                            }
                        };
                    }
                    if (m.getName().equals("getRollbackOnly") || m.getName().equals("isCallerInRole")) {
                        return Boolean.FALSE;
                    }
                    if (m.getName().equals("toString")) {
                        return "context of " + caller;
                    }
                    if (m.getName().equals("hashCode")) {
                        return Integer.valueOf(System.identityHashCode(proxy));
                    }
                    if (m.getName().equals("equals")) {
                        return Boolean.valueOf(proxy == args[0]);
                    }
                    throw new IllegalStateException(m.getName() + " is not offered by this container");
                }
            });
    }

    /** A bean's home, looked up in the embedded OpenEJB container (started by the first lookup). */
    static Object container(String name) throws javax.naming.NamingException {
        java.util.Properties p = new java.util.Properties();
        p.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        return new javax.naming.InitialContext(p).lookup(name);
    }

    public static class Stateless extends EpiStatelessSessionBean {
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

    public static class Stateful extends EpiStatefulSessionBean {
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
        Stateless bean = new Stateless();
        bean.setSessionContext((SessionContext) context(SessionContext.class, "alice"));
        bean.ejbCreate();
        EpiSessionId id = bean.createSession("alice");
        assertEquals("alice", EpiSessionContext.findSession(id).getPrincipalName());
        assertNotNull(bean.principal());
        bean.remove(id);
        try {
            EpiSessionContext.findSession(id);
            fail("a removed session is still found");
        } catch (InvalidSessionIdException expected) {
        }
        bean.ejbRemove();
    }

    @Test
    public void callerTicketGivesThePrincipal() throws Exception {
        UamsSystem.addUser("dora", "pw");
        String ticket = ((DirectLoginService) UamsSystem.getService(null, "UamsDirectLogin"))
            .login(null, "dora", new UamsPasswordCredential("pw"), null, 0L, "host", "host", null).getTicket();
        Stateless bean = new Stateless();
        bean.setSessionContext((SessionContext) context(SessionContext.class, ticket));
        EpiSessionContext s = EpiSessionContext.findSession(bean.createSession());
        assertEquals("dora", s.getPrincipalName());
        assertEquals(ticket, s.getAsmTicket());
        bean.setSessionContext((SessionContext) context(SessionContext.class, "UAMS-TKT:forged"));
        assertEquals("UNAUTHENTICATED", EpiSessionContext.findSession(bean.createSession()).getPrincipalName());
    }

    @Test
    public void statefulKeepsItsSession() throws Exception {
        Stateful bean = new Stateful();
        bean.setSessionContext((SessionContext) context(SessionContext.class, "bob"));
        EpiSessionId id = bean.createSession("bob");
        assertEquals("bob", bean.principal());
        assertEquals("bob", bean.principal());
        assertFalse(EpiSessionContext.findSession(id).getExpires());
        bean.ejbRemove();
        try {
            EpiSessionContext.findSession(id);
            fail("the stateful session outlived its bean");
        } catch (InvalidSessionIdException expected) {
        }
    }

    @Test
    public void poolJobRunsInTheExecutionBeanInTheCallersSession() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("carol");
        final Object[] seen = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        EpiSessionContext.run(new Runnable() {
            public void run() {
                seen[0] = EpiSessionContext.getCurrentSession();
                seen[1] = EpiSessionContext.getEJBContext();
                done.countDown();
            }
        }, s);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertSame(s, seen[0]);
        // the container's context of the ExecutionSession bean
        assertTrue(String.valueOf(seen[1]), seen[1] instanceof SessionContext);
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
            fail("the job's failure was lost");
        } catch (ExecBeanException expected) {
        }
        s.terminate();
    }
}
