/*
 * Checks that Request.waitForResponse returns true when the response status was set and
 * stopWaiting was called before the waiting thread resumed. The test moves the request through
 * pre-send and post-send, starts the waiter on another thread, and polls isWaiting until the
 * waiter is inside its wait so that the response arrives only afterwards.
 */
package mellano.epi.lock.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RequestTest {

    @Test
    public void responseThatArrivedBeforeTheWaitWasStoppedIsReturned() throws Exception {
        final Request rq = new Request();
        rq.setRequestStatus(RequestStatus.preSendCN);
        rq.setRequestStatus(RequestStatus.postSendCN);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future answered = ex.submit(new Callable() {
                public Object call() throws Exception {
                    return Boolean.valueOf(rq.waitForResponse(10000));
                }
            });
            while (!rq.isWaiting()) Thread.sleep(10);
            // the response comes in, then the wait is stopped before the waiter runs again
            synchronized (rq) {
                // All three calls hold rq's monitor. notifyAll then wakes any thread waiting on
                // rq, after both the status and the stop are in place.
                rq.setRequestStatus(RequestStatus.hasResponseCN);
                rq.stopWaiting();
                rq.notifyAll();
            }
            // Bounded at five seconds so that a waiter that never wakes fails the test instead of
            // hanging it.
            assertTrue(((Boolean)answered.get(5, TimeUnit.SECONDS)).booleanValue());
        } finally {
            ex.shutdownNow();
        }
    }
}
