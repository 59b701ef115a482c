package com.clarify.cbo;

import com.clarify.lpoms.LPomsCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CRM business-object context. It holds no business objects; a commit runs the
 * commit-begin callbacks, then the post-update (LPOMS) callbacks, then the commit-end callbacks
 * with the outcome. A session marked rollback-only, or a failing callback, fails the commit.
 */
public class BoContext {

    private Session session;

    private final List postUpdateCallbacks = new ArrayList();

    private final List commitBeginCallbacks = new ArrayList();

    private final List commitEndCallbacks = new ArrayList();

    BoContext(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public void beginTransaction() {
    }

    public void updateAll() {
    }

    public void commitTransaction() {
        TransactionStatus status = TransactionStatus.FAILURE;
        try {
            if (session.takeRollbackOnly()) {
                throw new CboError("The transaction is marked rollback-only");
            }
            for (int i = 0; i < commitBeginCallbacks.size(); i++) {
                ((CBOCallback) commitBeginCallbacks.get(i)).onBeginCommit();
            }
            for (int i = 0; i < postUpdateCallbacks.size(); i++) {
                ((LPomsCallback) postUpdateCallbacks.get(i)).lpomsCallback(null);
            }
            status = TransactionStatus.SUCCESS;
        } finally {
            for (int i = 0; i < commitEndCallbacks.size(); i++) {
                ((CBOCallback) commitEndCallbacks.get(i)).onEndCommit(status);
            }
        }
    }

    public void rollbackTransaction() {
        session.takeRollbackOnly();
    }

    public void release() {
        if (session != null) {
            Session s = session;
            session = null;
            s.boContextReleased(this);
        }
    }

    public void addPostUpdateCallback(LPomsCallback callback) {
        postUpdateCallbacks.add(callback);
    }

    public void addCommitBeginCallback(CBOCallback callback) {
        commitBeginCallbacks.add(callback);
    }

    public void addCommitEndCallback(CBOCallback callback) {
        commitEndCallbacks.add(callback);
    }
}
