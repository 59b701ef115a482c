/*
 * Builds a ThreadPoolCls from settings with two client pools and registers it so ThreadPoolFactory
 * reaches it, then runs jobs through the factory and checks which pool ran each, the configured
 * sizes and the statistics. Each test gets fresh pools, which are unregistered and shut down
 * afterwards.
 */
package mellano.epi.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.appserver.SimpleAppServerInfo;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.management.ComplexObj;
import mellano.epi.session.EpiRunnable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThreadPoolClsTest {

    private ThreadPoolCls pools;

    /** A job as the program writes them: an EpiRunnable that is its own command. */
    private static class Job extends EpiRunnable {
        /**
         * Shared by all jobs of a test; the test waits on it for every job to finish.
         */
        final CountDownLatch done;
        /**
         * volatile because it is written on a pool thread and may be read on the test thread.
         */
        volatile String threadName;

        Job(CountDownLatch done) {
            this.done = done;
        }

        public void run() {
            // The job brackets its work with startRunning and stopRunning(true); the fast pool's
            // succeeded count of 2 below relies on these calls.
            startRunning();
            threadName = Thread.currentThread().getName();
            stopRunning(true);
            // Counted down last, so when await returns every job has already passed stopRunning.
            done.countDown();
        }
    }

    @Before
    public void startPools() throws Exception {
        // The app server info is set once per JVM; the guard keeps later tests from setting it
        // again.
        if (!AppServerInfoFactory.isSet()) {
            AppServerInfoFactory.set(new SimpleAppServerInfo(Collections.EMPTY_MAP));
        }
        HashMap settings = new HashMap();
        settings.put("name", "ThreadPool");
        settings.put("domainName", "EPI");
        settings.put("description", "ThreadPool of the test");
        settings.put("verbose", Boolean.FALSE);
        settings.put("clientThreadPools", new Object[] {
            // name, max queue, max threads, min threads, initial threads, default?, keep-alive s, statistics
            new ComplexObj(new Object[] {"fast", 10, 2, 2, 1, Boolean.TRUE, 60, "all"}),
            new ComplexObj(new Object[] {"slow", -1, 1, 1, 0, Boolean.FALSE, -1})});
        pools = new ThreadPoolCls(settings);
        pools.register();
    }

    @After
    public void stopPools() {
        pools.unregister();
        pools.shutdown();
    }

    @Test
    public void runsJobsInNamedPoolsAndReportsThem() throws Exception {
        CountDownLatch done = new CountDownLatch(3);
        Job a = new Job(done), b = new Job(done), c = new Job(done);
        ThreadPoolFactory.get().execute("fast", a);
        // A null pool name runs in the pool marked default ("fast"), as the assertion on b shows.
        ThreadPoolFactory.get().execute(null, b);
        ThreadPoolFactory.get().execute("slow", c);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals("fast", a.getThreadPool().getName());
        assertEquals("fast", b.getThreadPool().getName());
        assertEquals("slow", c.getThreadPool().getName());
        assertEquals(2, pools.getMaxThreads("fast"));
        assertEquals(1, pools.getMaxThreads("slow"));

        // a and b both ran in "fast", so 2 succeeded and 2 completed.
        long[] fast = a.getThreadPool().getJobStatistics();
        assertEquals(2, fast[3]);   // succeeded
        assertEquals(2, fast[5]);   // completed
        String report = pools.getStatistics(false);
        assertTrue(report, report.contains("fast") && report.contains("slow") && report.contains(EpiRunnable.class.getName()));
    }

    @Test(expected = EpiIllegalArgumentException.class)
    public void unknownPoolIsRefused() {
        // A name that no configured pool has must be refused.
        ThreadPoolFactory.get().validateThreadPool("nowhere");
    }
}
