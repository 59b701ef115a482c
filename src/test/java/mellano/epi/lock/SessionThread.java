package mellano.epi.lock;

import mellano.epi.session.EpiSessionContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A session kept current on its own thread, as one long request: a session releases its locks
 * when it leaves its thread, so the calls of a test run here one after the other.
 */
public class SessionThread {

    final EpiSessionContext session;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public SessionThread(String name) throws Exception {
        session = EpiSessionContext.create(name);
        session.setExpires(false);
        thread.submit(new Callable() {
            public Object call() throws Exception {
                session.pushCurrentSession();
                return null;
            }
        }).get();
    }

    public Future submit(Callable c) {
        return thread.submit(c);
    }

    public Object run(Callable c) throws Exception {
        try {
            return submit(c).get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /** Ends the session on its thread, which releases what it holds. */
    public void end() throws Exception {
        thread.submit(new Callable() {
            public Object call() throws Exception {
                session.popCurrentSession();
                session.terminate();
                return null;
            }
        }).get(20, TimeUnit.SECONDS);
        thread.shutdown();
    }
}
