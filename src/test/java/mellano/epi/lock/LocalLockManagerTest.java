/*
 * Tests the local lock manager, booted once with deadlock-free waiting, on read and write locks,
 * lock depth, shared locks, deadlock detection, interruption and JMX display. Each session lives
 * on its own SessionThread, and lock and unlock calls are run or submitted there as Callables, so
 * a blocked request can wait while the test thread checks it. Ending a SessionThread ends its
 * session, and several tests check that this releases its locks. Every test uses Items with keys
 * of its own, so no lock state passes from one test to another.
 */
package mellano.epi.lock;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.TestServices;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LocalLockManagerTest {

    @BeforeClass
    public static void boot() throws Exception {
        // The Lock Manager service is LocalLockManager with WaitWithoutDeadlockDetection set to
        // 100.
        LockTestServices.boot(new HashMap[] {
            TestServices.service("Lock Manager", LocalLockManager.class, new Object[] {
                "WaitWithoutDeadlockDetection", Integer.valueOf(100)})});
    }

    /**
     * Builds a Callable that locks l for session s with a wait of ms milliseconds; the deadlock
     * test passes -1.
     */
    private static Callable lock(final SessionThread s, final Lockable l, final LockType t, final int ms) {
        return new Callable() {
            public Object call() throws Exception {
                LockManagerFactory.get().lock(s.session, l, t, ms);
                return Boolean.TRUE;
            }
        };
    }

    private static Callable unlock(final SessionThread s, final Lockable l, final LockType t) {
        return new Callable() {
            public Object call() throws Exception {
                LockManagerFactory.get().unlock(s.session, l, t);
                return Boolean.TRUE;
            }
        };
    }

    /**
     * A 200 ms request must end in LockNotAvailableException; being granted fails the test.
     */
    private static void assertTimesOut(SessionThread s, Lockable l, LockType t) throws Exception {
        try {
            s.run(lock(s, l, t, 200));
            fail(t + " lock on " + l + " was granted");
        } catch (LockNotAvailableException expected) {
        }
    }

    @Test
    public void missingClassIdFileStopsTheClassIdManager() throws Exception {
        HashMap settings = new HashMap();
        settings.put("LockableClassesFilename", "/noSuchLockableClasses.properties");
        try {
            // Building the class id manager with a missing properties file must throw
            // LockException.
            new StaticClassIdManagerByString(settings, false);
            fail("a class id manager was built without its file");
        } catch (LockException expected) {
        }
    }

    @Test
    public void marshalledKeysAreReadBackOnlyOfAllowedClasses() throws Exception {
        // A String key and an int[] key round-trip through marshalKey and unmarshalPrimaryKey.
        assertEquals("k1", LockUtility.unmarshalPrimaryKey(LockUtility.marshalKey(7, "k1")));
        assertArrayEquals(new int[] {1, 2}, (int[]) LockUtility.unmarshalPrimaryKey(LockUtility.marshalKey(7, new int[] {1, 2})));
        try {
            // A JDOM Element key is refused on reading, with an InvalidClassException as the
            // cause.
            LockUtility.unmarshalPrimaryKey(LockUtility.marshalKey(7, new org.jdom.Element("k")));
            fail("a key of a class outside the allowed packages was read");
        } catch (LockException expected) {
            assertTrue(expected.getCause() instanceof java.io.InvalidClassException);
        }
    }

    @Test
    public void readAndWriteLocksWithTimeoutAndDepth() throws Exception {
        LockManager lm = LockManagerFactory.get();
        SessionThread a = new SessionThread("a");
        SessionThread b = new SessionThread("b");
        Item x = Item.get("rw");
        a.run(lock(a, x, LockType.writeCN, 1000));
        // A second write lock by the same session nests: depth 2, and b's write and read requests
        // both time out.
        a.run(lock(a, x, LockType.writeCN, 1000));
        assertEquals(2, lm.getLockDepth(a.session, x, LockType.writeCN));
        assertTrue(lm.isOwner(a.session, x, LockType.writeCN));
        assertSame(a.session, lm.getWriteOwner(x));
        assertTimesOut(b, x, LockType.writeCN);
        assertTimesOut(b, x, LockType.readCN);
        a.run(unlock(a, x, LockType.writeCN));
        // One unlock brings the depth to 1, so the object stays write-locked.
        assertTrue(lm.isLocked(x, LockType.writeCN));
        // b's read request waits, and completes only after a's second unlock.
        Future waiting = b.submit(lock(b, x, LockType.readCN, 5000));
        Thread.sleep(100);
        assertFalse(waiting.isDone());
        a.run(unlock(a, x, LockType.writeCN));
        waiting.get(5, TimeUnit.SECONDS);
        assertTrue(lm.isOwner(b.session, x, LockType.readCN));
        // readers share the lock, a writer waits for them
        a.run(lock(a, x, LockType.readCN, 200));
        assertEquals(2, lm.getReadOwners(x).length);
        // a holds a read lock next to b's, so its write request times out.
        assertTimesOut(a, x, LockType.writeCN);
        a.run(unlock(a, x, LockType.readCN));
        b.run(unlock(b, x, LockType.readCN));
        assertFalse(lm.isLocked(x));
        a.end();
        b.end();
    }

    @Test
    public void unlockAllAndReleaseWithTheSession() throws Exception {
        final LockManager lm = LockManagerFactory.get();
        final SessionThread a = new SessionThread("a");
        final Item x = Item.get("all1");
        final Item y = Item.get("all2");
        a.run(new Callable() {
            public Object call() throws Exception {
                // Locks both items in one call; a's session then owns exactly these 2 objects.
                lm.lock(a.session, Arrays.asList(new Lockable[] {x, y}), LockType.writeCN, 1000);
                return null;
            }
        });
        assertEquals(2, lm.getLockedObjects(a.session).size());
        a.run(new Callable() {
            public Object call() throws Exception {
                lm.unlockAll(a.session);
                return null;
            }
        });
        assertFalse(lm.isLocked(x));
        assertFalse(lm.isLocked(y));
        // After unlockAll a locks x again, so ending the session must release that lock.
        a.run(lock(a, x, LockType.writeCN, 1000));
        a.end();
        assertFalse("the ended session still holds its lock", lm.isLocked(x));
    }

    @Test
    public void deadlockBetweenTwoSessionsIsDetected() throws Exception {
        SessionThread a = new SessionThread("a");
        SessionThread b = new SessionThread("b");
        Item x = Item.get("dx");
        Item y = Item.get("dy");
        a.run(lock(a, x, LockType.writeCN, 1000));
        b.run(lock(b, y, LockType.writeCN, 1000));
        // a holds x and waits for y with no timeout; 300 ms later b holds y and waits for x, which
        // closes the cycle.
        Future aWaits = a.submit(lock(a, y, LockType.writeCN, -1));
        Thread.sleep(300);
        Future bWaits = b.submit(lock(b, x, LockType.writeCN, -1));
        Throwable failed = null;
        Future[] waits = {bWaits, aWaits};
        SessionThread[] sessions = {b, a};
        int i = 0;
        // Checks b's wait first, then a's, stopping at the first one that failed; afterwards i is
        // one past the failed future's index.
        for (; i < 2 && failed == null; i++) {
            try {
                waits[i].get(10, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                failed = e.getCause();
            }
        }
        assertTrue(String.valueOf(failed), failed instanceof LockDeadlockException);
        // the session refused ends first, so the other one gets its lock and ends too
        sessions[i - 1].end();
        sessions[2 - i].end();
    }

    @Test
    public void sharedLocksOfTwoSessions() throws Exception {
        final SharedLockManager slm = SharedLockManagerFactory.get();
        final SessionThread a = new SessionThread("a");
        final SessionThread b = new SessionThread("b");
        final Item x = Item.get("shared");
        SessionThread[] both = {a, b};
        for (int i = 0; i < 2; i++) {
            final SessionThread s = both[i];
            s.run(new Callable() {
                public Object call() throws Exception {
                    // Both sessions take a shared lock on the same item, each with a 1000 ms wait.
                    slm.sharedLock(s.session, x, 1000);
                    return null;
                }
            });
        }
        assertTrue(slm.isSharedLocked(x));
        assertEquals(2, slm.getSharedLockOwners(x).size());
        a.run(new Callable() {
            public Object call() throws Exception {
                slm.sharedUnlock(a.session, x);
                return null;
            }
        });
        assertEquals(1, slm.getSharedLockOwners(x).size());
        b.end();
        // Ending b releases the last remaining shared hold.
        assertFalse(slm.isSharedLocked(x));
        a.end();
    }

    /** A session of a domain of its own: it shares a lock with no other session. */
    public static class ApartSession extends EpiSessionContext {
        public boolean isSharedLockOwner(Collection sharedLockOwners) {
            return false;
        }
    }

    @Test
    public void sharedLockWaiterGetsItWhenTheLastOwnerLeaves() throws Exception {
        final SharedLockManager slm = SharedLockManagerFactory.get();
        final SessionThread a = new SessionThread("a");
        final EpiSessionContext w = EpiSessionContext.create(ApartSession.class);
        // Keeps w from expiring during the waits.
        w.setExpires(false);
        ExecutorService wThread = Executors.newSingleThreadExecutor();
        Item[] items = {Item.get("sharedWait"), Item.get("sharedWaitAll")};
        // Round 0: a holds x twice, drops one hold, then its last unlock frees x. Round 1: a holds
        // x twice and sharedUnlockAll drops both holds at once.
        for (int i = 0; i < 2; i++) {
            final Item x = items[i];
            final boolean all = i == 1;
            a.run(new Callable() {
                public Object call() throws Exception {
                    slm.sharedLock(a.session, x, 1000);
                    slm.sharedLock(a.session, x, 1000);
                    if (!all) {
                        slm.sharedUnlock(a.session, x);
                    }
                    return null;
                }
            });
            Future waiting = wThread.submit(new Callable() {
                public Object call() throws Exception {
                    // w waits up to 2000 ms and must still be waiting 200 ms later, while a holds
                    // x.
                    slm.sharedLock(w, x, 2000);
                    return null;
                }
            });
            Thread.sleep(200);
            assertFalse(waiting.isDone());
            // the last owner leaves: by its last unlock, or all its holds at once
            a.run(new Callable() {
                public Object call() throws Exception {
                    if (all) {
                        slm.sharedUnlockAll(a.session);
                    } else {
                        slm.sharedUnlock(a.session, x);
                    }
                    return null;
                }
            });
            // Once a is gone, w gets the lock; its own unlock then leaves x free for the next
            // round.
            waiting.get(5, TimeUnit.SECONDS);
            assertTrue(slm.isSharedLockOwner(w, x));
            slm.sharedUnlock(w, x);
            assertFalse(slm.isSharedLocked(x));
        }
        wThread.shutdown();
        w.terminate();
        a.end();
    }

    @Test
    public void interruptedWaitKeepsItsCause() throws Exception {
        final SessionThread a = new SessionThread("a");
        final SessionThread b = new SessionThread("b");
        final Item x = Item.get("interrupted");
        a.run(lock(a, x, LockType.writeCN, 1000));
        Object cause = b.run(new Callable() {
            public Object call() throws Exception {
                // The interrupt flag is set before locking, so the wait behind a's write lock ends
                // at once with LockInterruptedException.
                Thread.currentThread().interrupt();
                try {
                    LockManagerFactory.get().lock(b.session, x, LockType.writeCN, 1000);
                    return null;
                } catch (LockInterruptedException e) {
                    // The cause is returned instead of thrown, so the assertion runs on the test
                    // thread.
                    return e.getCause();
                }
            }
        });
        assertTrue(String.valueOf(cause), cause instanceof InterruptedException);
        a.end();
        b.end();
    }

    @Test
    public void jmxDisplayShowsTheLocks() throws Exception {
        SessionThread a = new SessionThread("a");
        Item x = Item.get("shown");
        a.run(lock(a, x, LockType.writeCN, 1000));
        String shown = ((LocalLockManager) LockManagerFactory.get()).displayAllLocks();
        // The display names the Item class and shows the single write hold as "holds 1".
        assertTrue(shown, shown.contains("mellano.epi.lock.Item") && shown.contains("holds 1"));
        a.end();
    }

    @Test
    public void forcefulUnlockOfALockableWithoutWriter() throws Exception {
        SessionThread a = new SessionThread("a");
        Item x = Item.get("forcedRead");
        a.run(lock(a, x, LockType.readCN, 1000));
        // Both forced unlocks, on an item with only a reader and on an item with no lock, must
        // complete without throwing.
        LockManagerFactory.get().forcefulUnlock(x, false);
        LockManagerFactory.get().forcefulUnlock(Item.get("forcedFree"), false);
        a.end();
    }

    @Test
    public void readLockGrantedWithDepthIsReleasedWhole() throws Exception {
        final SessionThread a = new SessionThread("a");
        SessionThread b = new SessionThread("b");
        final Item x = Item.get("readDepth");
        a.run(new Callable() {
            public Object call() throws Exception {
                LocalLock l = (LocalLock) x.getLock();
                // The read lock is granted with depth 2 directly on the LocalLock, holding its
                // monitor.
                synchronized (l) {
                    l.newReadLock(a.session, 2);
                }
                // unlockAll must drop both levels at once; b's write lock within 1000 ms proves
                // that nothing is left.
                LockManagerFactory.get().unlockAll(a.session);
                return null;
            }
        });
        b.run(lock(b, x, LockType.writeCN, 1000));
        a.end();
        b.end();
    }
}
