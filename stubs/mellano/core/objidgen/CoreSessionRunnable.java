package mellano.core.objidgen;

import mellano.core.CoreSession;

/**
 * Stand-in for the core runtime's job type: work that runs in a CoreSession.
 */
public interface CoreSessionRunnable {

    void run(CoreSession session);
}
