/*
 * Checks that ObjectPoolCls, capped at one object, makes a second getObject fail with
 * EpiIllegalArgumentException after waiting rather than hand out another object. The first object
 * is taken and never returned, so the pool stays full. The second request runs on its own thread,
 * bounded by a five-second get, so a pool that blocks forever fails the test instead of hanging
 * it.
 */
package mellano.epi.lock.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mellano.epi.error.EpiIllegalArgumentException;

import org.junit.Test;

public class ObjectPoolClsTest {

    public static class Item implements ResourceObject {
        public void refresh() {
        }
    }

    @Test
    public void aFullPoolGivesUpAfterTheWaitTime() throws Exception {
        final ObjectPoolCls pool = new ObjectPoolCls(Item.class, (short) 1, (short) 1, 200);
        pool.getObject();
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future second = ex.submit(new Callable() {
                public Object call() throws Exception {
                    return pool.getObject();
                }
            });
            try {
                second.get(5, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof EpiIllegalArgumentException);
                return;
            }
            // Reached only if the second getObject returned normally; a get that times out fails
            // the test with its TimeoutException.
            throw new AssertionError("an object was handed out beyond the cap");
        } finally {
            // shutdownNow interrupts a second call that is still blocked.
            ex.shutdownNow();
        }
    }
}
