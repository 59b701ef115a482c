package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.appserver.AsyncLocal;
import mellano.epi.appserver.AsyncLocalHome;
import mellano.epi.appserver.WorkManagerAppServer;
import mellano.epi.concurrent.ThreadPoolItem;
import mellano.epi.management.Bootstrap;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.ejb.SessionContext;

/**
 * Jobs run through WorkManagerAppServer: the application server's work manager runs each job on a
 * thread of its own, where the AsyncLocal bean runs it in its EPI session. The work manager and
 * the local bean reference are the container's part, played by the small classes below.
 */
public class AsyncLocalTest {

    static int accepted;

    /** The container's work manager: each work on a new thread. */
    static final WorkManager workManager = new WorkManager() {
        public Object schedule(final Work work, final WorkListener listener) {
            accepted++;
            final WorkEvent event = new WorkEvent() {
            };
            listener.workAccepted(event);
            new Thread(new Runnable() {
                public void run() {
                    listener.workStarted(event);
                    work.run();
                    listener.workCompleted(event);
                }
            }).start();
            return work;
        }
    };

    /** The application server's part: its work manager serves every pool; AsyncLocal is the container's. */
    public static class WorkManagerServer extends WorkManagerAppServer {

        public WorkManagerServer(Map settings) {
            super(settings);
        }

        public String getAppServerName() {
            return "test";
        }

        public String getAppServerVersion() {
            return "1";
        }

        public boolean isXATransactionActive() {
            return false;
        }

        public boolean useAppserverThreadPool() {
            return true;
        }

        public void initThreadPool(ThreadPoolItem[] pools) {
            for (int i = 0; i < pools.length; i++) {
                pools[i].setAppserverData(workManager);
            }
        }

        protected AsyncLocal createAsyncLocal(String jndiName) throws Exception {
            return ((AsyncLocalHome) EnterpriseBeansTest.container("AsyncLocalLocalHome")).create();
        }

        protected void onWorkRejected(WorkEvent event, EpiRunnable command, String pool) {
            fail("work rejected for " + pool);
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        System.setProperty("mellano.epi.configurationUrl", "classpath:/mellano/epi/session/workmanager-epi.xml");
        new Bootstrap().startServices((SessionContext) EnterpriseBeansTest.context(SessionContext.class, "system"));
    }

    @Test
    public void jobRunsThroughTheWorkManagerInItsSession() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("job");
        final EpiSessionContext[] seen = new EpiSessionContext[1];
        final CountDownLatch done = new CountDownLatch(1);
        EpiSessionContext.run(new Runnable() {
            public void run() {
                seen[0] = EpiSessionContext.getCurrentSession();
                done.countDown();
            }
        }, s);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertSame(s, seen[0]);
        assertTrue(accepted >= 1);
    }
}
