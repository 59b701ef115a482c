/*
 * Boots the services with the application server's naming and transaction settings and with a
 * session sweep every 100 ms. It then tests session handling directly: making a session current,
 * storing data in it, finding it and terminating it; running code in pooled sessions; the idle
 * sweep; transaction counters; and token handling in SyncExecutor. The short sweep period is what
 * lets idleSessionIsSwept see a session disappear within its five-second loop. Tests that need a
 * current session push it and pop it in finally, so the thread does not keep it after the test.
 */
package mellano.epi.session;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;

public class SessionManagerTest {

    @BeforeClass
    public static void boot() throws Exception {
        // The naming and Bitronix properties must be set before boot, which is the first thing to
        // use them.
        TestServices.jta();
        TestServices.boot(EpiSessionContext.class.getName(), 100L, new HashMap[0]);
    }

    @Test
    public void sessionLifecycle() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("alice");
        // s stays the thread's current session until popCurrentSession.
        s.pushCurrentSession();
        try {
            assertSame(s, EpiSessionContext.getCurrentSession());
            assertEquals("alice", s.getPrincipalName());
            s.putData("k", "v");
            assertEquals("v", s.getData("k"));
        } finally {
            s.popCurrentSession();
        }
        // After the pop the thread no longer has s as its current session, yet s can still be
        // found by its id.
        assertNotSame(s, EpiSessionContext.getCurrentSessionNoCheck());
        EpiSessionId id = s.getSessionId();
        assertSame(s, EpiSessionContext.findSession(id));
        s.terminate();
        try {
            EpiSessionContext.findSession(id);
            fail("a terminated session is still found");
        } catch (InvalidSessionIdException expected) {
        }
    }

    @Test
    public void pooledSessionRunsAndReturns() {
        final EpiSessionContext[] seen = new EpiSessionContext[1];
        // Read before the run, because the counter only ever needs to have grown afterwards.
        int released = EpiSessionPool.getPool().getReleasedSessionCounter();
        EpiSessionPool.runInPooledSession(new Runnable() {
            public void run() {
                seen[0] = EpiSessionContext.getCurrentSession();
            }
        });
        assertNotNull(seen[0]);
        // The session used for the run is still valid after it has been handed back to the pool.
        assertTrue(seen[0].isValidSession());
        // the session manager's sweep also runs in pooled sessions, so the count may have grown by more
        assertTrue(EpiSessionPool.getPool().getReleasedSessionCounter() > released);
    }

    /** A subclass is its own command: its toString, which a failed run logs, is the EpiRunnable's. */
    @Test
    public void runnableSubclassNamesItself() {
        EpiRunnable r = new EpiRunnable() {
            public void run() {
            }
        };
        // Object's default toString gives "class@hash", so a log of a failed run names the
        // subclass.
        assertTrue(r.toString().startsWith(r.getClass().getName() + "@"));
    }

    @Test
    public void idleSessionIsSwept() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("idle");
        EpiSessionId id = s.getSessionId();
        // With a 400 ms idle limit and a 100 ms sweep, removal is expected within about half a
        // second; the loop polls every 100 ms for up to 5 s before failing.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try {
                EpiSessionContext.findSession(id);
            } catch (InvalidSessionIdException swept) {
                return;
            }
            Thread.sleep(100);
        }
        fail("the idle session was not removed");
    }

    @Test
    public void commitAndRollbackThroughTheSession() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("tx");
        s.pushCurrentSession();
        try {
            // the first transaction of a thread also counts once more (Transaction.incrNumTxns)
            s.beginTransaction();
            s.commitTransaction();
            // The baselines are taken after one commit, so the extra count of the thread's first
            // transaction is already included in them.
            long committed = s.getNumCommittedTxns();
            long rolledBack = s.getNumRolledBackTxns();
            s.beginTransaction();
            s.commitTransaction();
            assertEquals(committed + 1, s.getNumCommittedTxns());

            s.beginTransaction();
            s.rollbackTransaction();
            assertEquals(rolledBack + 1, s.getNumRolledBackTxns());

            s.beginTransaction();
            s.setRollbackOnly();
            // After setRollbackOnly, the commit counts as a rollback: committed stays at its
            // previous value and rolled back grows by one more.
            s.commitTransaction();
            assertEquals(committed + 1, s.getNumCommittedTxns());
            assertEquals(rolledBack + 2, s.getNumRolledBackTxns());
        } finally {
            s.popCurrentSession();
            s.terminate();
        }
    }

    /** A waiter that gives up (no wait, or interrupted) leaves the token free and uncounted. */
    @Test
    public void tokenIsFreeAfterWaitersGiveUp() throws Exception {
        final SyncExecutor x = new SyncExecutor();
        // The first call takes the token; the second, with true as the third argument, does not
        // wait and returns false.
        x.acquireToken(null, false);
        assertFalse(x.acquireToken(null, false, true));
        Thread waiter = new Thread() {
            public void run() {
                try {
                    x.acquireToken(null, false);
                } catch (EpiSessionInterruptedException expected) {
                }
            }
        };
        waiter.start();
        // Waits until the thread is queued, so the interrupt hits it while it waits rather than
        // before it asks.
        while (x.getQueueSize() == 0) {
            Thread.sleep(10);
        }
        waiter.interrupt();
        waiter.join();
        x.releaseToken(null);
        // After the interrupted waiter has left and the token is released, nothing is counted and
        // the token can be taken again at once.
        assertEquals(0, x.getContextSetCount());
        assertTrue(x.acquireToken(null, false, true));
    }
}
