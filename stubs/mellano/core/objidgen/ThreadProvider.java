package mellano.core.objidgen;

import mellano.core.CoreSession;

/**
 * Stand-in for the core runtime's thread source: runs a CoreSessionRunnable on a thread of the
 * provider's choice.
 */
public interface ThreadProvider {

    void run(CoreSession session, CoreSessionRunnable runnable);
}
