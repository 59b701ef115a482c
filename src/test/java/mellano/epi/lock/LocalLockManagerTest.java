package mellano.epi.lock;

import static org.junit.Assert.*;

import mellano.epi.session.EpiSessionContext;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LocalLockManagerTest {

    private static final ExecutorService threads = Executors.newCachedThreadPool();

    @BeforeClass
    public static void boot() throws Exception {
        LockTestServices.boot(new HashMap[] {
            LockTestServices.service("Lock Manager", LocalLockManager.class, new Object[] {
                "WaitWithoutDeadlockDetection", Integer.valueOf(100)})});
    }

    /** Runs the call with the session as the current session of another thread. */
    private static Future in(final EpiSessionContext s, final Callable c) {
        return threads.submit(new Callable() {
            public Object call() throws Exception {
                s.pushCurrentSession();
                try {
                    return c.call();
                } finally {
                    s.popCurrentSession();
                }
            }
        });
    }

    private static Object run(EpiSessionContext s, Callable c) throws Exception {
        return in(s, c).get(10, TimeUnit.SECONDS);
    }

    private static Callable lock(final EpiSessionContext s, final Lockable l, final LockType t, final int ms) {
        return new Callable() {
            public Object call() throws Exception {
                LockManagerFactory.get().lock(s, l, t, ms);
                return Boolean.TRUE;
            }
        };
    }

    private static Callable unlock(final EpiSessionContext s, final Lockable l, final LockType t) {
        return new Callable() {
            public Object call() throws Exception {
                LockManagerFactory.get().unlock(s, l, t);
                return Boolean.TRUE;
            }
        };
    }

    private static void assertTimesOut(EpiSessionContext s, Lockable l, LockType t) throws Exception {
        try {
            run(s, lock(s, l, t, 200));
            fail(t + " lock on " + l + " was granted");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LockNotAvailableException);
        }
    }

    @Test
    public void readAndWriteLocksWithTimeoutAndDepth() throws Exception {
        LockManager lm = LockManagerFactory.get();
        EpiSessionContext a = EpiSessionContext.create("a");
        EpiSessionContext b = EpiSessionContext.create("b");
        Item x = Item.get("rw");
        run(a, lock(a, x, LockType.writeCN, 1000));
        run(a, lock(a, x, LockType.writeCN, 1000));
        assertEquals(2, lm.getLockDepth(a, x, LockType.writeCN));
        assertTrue(lm.isOwner(a, x, LockType.writeCN));
        assertSame(a, lm.getWriteOwner(x));
        assertTimesOut(b, x, LockType.writeCN);
        assertTimesOut(b, x, LockType.readCN);
        run(a, unlock(a, x, LockType.writeCN));
        assertTrue(lm.isLocked(x, LockType.writeCN));
        Future waiting = in(b, lock(b, x, LockType.readCN, 5000));
        Thread.sleep(100);
        assertFalse(waiting.isDone());
        run(a, unlock(a, x, LockType.writeCN));
        waiting.get(5, TimeUnit.SECONDS);
        assertTrue(lm.isOwner(b, x, LockType.readCN));
        // readers share the lock, a writer waits for them
        run(a, lock(a, x, LockType.readCN, 200));
        assertEquals(2, lm.getReadOwners(x).length);
        assertTimesOut(a, x, LockType.writeCN);
        run(a, unlock(a, x, LockType.readCN));
        run(b, unlock(b, x, LockType.readCN));
        assertFalse(lm.isLocked(x));
        a.terminate();
        b.terminate();
    }

    @Test
    public void unlockAllAndReleaseWithTheSession() throws Exception {
        final LockManager lm = LockManagerFactory.get();
        final EpiSessionContext a = EpiSessionContext.create("a");
        final Item x = Item.get("all1");
        final Item y = Item.get("all2");
        run(a, new Callable() {
            public Object call() throws Exception {
                lm.lock(a, Arrays.asList(new Lockable[] {x, y}), LockType.writeCN, 1000);
                return null;
            }
        });
        assertEquals(2, lm.getLockedObjects(a).size());
        run(a, new Callable() {
            public Object call() throws Exception {
                lm.unlockAll(a);
                return null;
            }
        });
        assertFalse(lm.isLocked(x));
        assertFalse(lm.isLocked(y));
        run(a, lock(a, x, LockType.writeCN, 1000));
        a.terminate();
        assertFalse("the terminated session still holds its lock", lm.isLocked(x));
    }

    @Test
    public void deadlockBetweenTwoSessionsIsDetected() throws Exception {
        EpiSessionContext a = EpiSessionContext.create("a");
        EpiSessionContext b = EpiSessionContext.create("b");
        Item x = Item.get("dx");
        Item y = Item.get("dy");
        run(a, lock(a, x, LockType.writeCN, 1000));
        run(b, lock(b, y, LockType.writeCN, 1000));
        Future aWaits = in(a, lock(a, y, LockType.writeCN, -1));
        Thread.sleep(300);
        Future bWaits = in(b, lock(b, x, LockType.writeCN, -1));
        Throwable failed = null;
        try {
            bWaits.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            failed = e.getCause();
        }
        if (failed == null) {
            try {
                aWaits.get(10, TimeUnit.SECONDS);
            } catch (java.util.concurrent.ExecutionException e) {
                failed = e.getCause();
            }
        }
        assertTrue(String.valueOf(failed), failed instanceof LockDeadlockException);
        a.terminate();
        b.terminate();
    }

    @Test
    public void sharedLocksOfTwoSessions() throws Exception {
        final SharedLockManager slm = SharedLockManagerFactory.get();
        final EpiSessionContext a = EpiSessionContext.create("a");
        final EpiSessionContext b = EpiSessionContext.create("b");
        final Item x = Item.get("shared");
        for (final EpiSessionContext s : new EpiSessionContext[] {a, b}) {
            run(s, new Callable() {
                public Object call() throws Exception {
                    slm.sharedLock(s, x, 1000);
                    return null;
                }
            });
        }
        assertTrue(slm.isSharedLocked(x));
        assertEquals(2, slm.getSharedLockOwners(x).size());
        run(a, new Callable() {
            public Object call() throws Exception {
                slm.sharedUnlock(a, x);
                return null;
            }
        });
        assertEquals(1, slm.getSharedLockOwners(x).size());
        b.terminate();
        assertFalse(slm.isSharedLocked(x));
        a.terminate();
    }

    @Test
    public void jmxDisplayShowsTheLocks() throws Exception {
        EpiSessionContext a = EpiSessionContext.create("a");
        Item x = Item.get("shown");
        run(a, lock(a, x, LockType.writeCN, 1000));
        String shown = ((LocalLockManager) LockManagerFactory.get()).displayAllLocks();
        assertTrue(shown, shown.contains("Item shown"));
        a.terminate();
    }
}
