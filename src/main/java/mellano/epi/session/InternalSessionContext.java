package mellano.epi.session;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.TimeManagerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal class for caching sessions
 */
public final class InternalSessionContext extends HashMap {

    static final long serialVersionUID = 978418540109987058L;

    private static final Log s_Log = LogManagerFactory.get().find(InternalSessionContext.class);

    /**
     * Timeout of the most recent sweep, shared by all sessions. 0 means no sweep has run yet, and
     * setLastActivatedTime then never refuses.
     */
    private static long lastInterval = 0;

    /**
     * Remove inactive sessions as part of session timeout.
     * 
     * @param sessionTimeout The session timeout
     */
    public static void removeInactiveSessions(long sessionTimeout) {
        // Recorded before sweeping so setLastActivatedTime can refuse to revive a session that
        // this sweep may already treat as expired.
        lastInterval = sessionTimeout;
        boolean bTraceEnabled = s_Log.canLogDebug();
        // Example: now 1,000,000 ms with a 600,000 ms timeout gives maxTime 400,000; a session
        // last active before that is idle.
        long maxTime = TimeManagerFactory.get().getCurrentTimeMillis() - sessionTimeout;
        Iterator iter = beanList.values().iterator();
        if (bTraceEnabled) {
            s_Log.debug("InternalSessionContext: considering terminating sessions inactive since " + new Date(maxTime));
        }
        while (iter.hasNext()) {
            InternalSessionContext ctx = (InternalSessionContext) iter.next();
            if (bTraceEnabled) {
                s_Log.debug(ctx.getTerminationDetails());
            } // if

            boolean isActiveStateful = ctx.sessType == SessionType.statefulCN && ctx.bActive;
            // never terminate stateful sessions that have an associated
            // currently active stateful session bean
            if (isActiveStateful) {
                if (bTraceEnabled) {
                    s_Log.debug("InternalSessionContext: not terminating " + ctx.epiSessionContext
                            + " because it's associated with an active stateful session bean");
                }
                continue;
            }
            // A session with any held reference is skipped, even if it was interrupted.
            boolean isFree = ctx.isFree();
            if (!isFree) {
                if (bTraceEnabled) {
                    Thread t = ctx.epiSessionContext.getSessionThread();
                    s_Log.debug("InternalSessionContext: not terminating " + ctx.epiSessionContext
                            + " because it's not free right now: refcount=" + ctx.syncExecutor.getContextSetCount()
                            + ", currThread=" + (t == null ? "<none>" : t.getName()));
                }
                continue;
            }
            boolean isIdle = ctx.lastActivatedTime < maxTime;
            boolean canExpire = ctx.epiSessionContext.getExpires();
            boolean isInterrupted = ctx.epiSessionContext.getSessionStatus() == SessionStatus.interruptedCN;
            // Reads as (isIdle && canExpire) || isInterrupted, so an interrupted free session is
            // removed even when it never expires or was just used.
            if (isIdle && canExpire || isInterrupted) {
                if (bTraceEnabled) {
                    s_Log.debug("InternalSessionContext: terminating " + ctx.epiSessionContext
                            + (isInterrupted ? " because it was interrupted" : " because it has been idle too long"));
                }
                ctx.remove();
            } else {
                if (bTraceEnabled) {
                    s_Log.debug("InternalSessionContext: not terminating " + ctx.epiSessionContext
                            + (canExpire ? " because it is has not been idle long enough"
                                         : " because it is set to never expire"));
                }
            } // if-else
        } // while loop

    } // removeInactiveSessions()

    /**
     * Returns false, leaving the time unchanged, when an expiring session has been idle for at
     * least the last sweep timeout minus 100 ms. Example: interval 600,000 and now 1,000,000 give
     * maxTime 400,100, so 400,050 is refused and 400,200 accepted. Sessions that never expire
     * always succeed.
     */
    boolean setLastActivatedTime() {
        long currTm = TimeManagerFactory.get().getCurrentTimeMillis();

        if (lastInterval > 0) { // The last expire check has already been performed
            if (epiSessionContext.getExpires()) {
                long maxTime = currTm - lastInterval + 100;
                if (lastActivatedTime < maxTime) {
                    return false;
                }
            }
        }
        lastActivatedTime = currTm;
        return true;
    }

    /**
     * Get termination details.
     * 
     * @return String of details
     */
    private String getTerminationDetails() {
        StringBuffer buf = new StringBuffer();
        buf.append("InternalSessionContext: considering terminating ");
        buf.append(epiSessionContext);
        buf.append(": sessionType=");
        buf.append(sessType);
        buf.append(", isFree=");
        buf.append(isFree());
        buf.append(" (refcount=");
        buf.append(syncExecutor.getContextSetCount());
        buf.append(")");
        buf.append(", canExpire=");
        buf.append(epiSessionContext.getExpires());
        buf.append(", lastActivatedTime=");
        buf.append(new Date(lastActivatedTime));
        buf.append(", sessionStatus=");
        buf.append(epiSessionContext.getSessionStatus());
        buf.append(", passivated=");
        // Passivated is derived, not stored: a stateful session that is not currently active.
        buf.append(sessType == SessionType.statefulCN && !bActive);
        return buf.toString();

    } // getTerminationDetails()

    /**
     * Get the EpiSessionContext.
     * 
     * @return EpiSessionContext
     */
    public EpiSessionContext getEpiSessionContext() {
        return epiSessionContext;
    }

    /**
     * Add a callback to the list.
     * 
     * @param eventCallback The callback to add
     */
    public void addInternalSessionEvent(InternalSessionEvent eventCallback) {
        // Callbacks are kept in a HashSet, so adding the same callback twice registers it once.
        eventCallbackList.add(eventCallback);
    }

    /**
     * Remove a callback from the list.
     * 
     * @param eventCallback The callback to remove
     */
    public void removeInternalSessionEvent(InternalSessionEvent eventCallback) {
        eventCallbackList.remove(eventCallback);
    }

    /**
     * Create a new InternalSessionContext from a session context object and a SessionType, and register it.
     * 
     * @param context The EpiSessionContext
     * @param sessionType The SessionType
     */
    public InternalSessionContext(EpiSessionContext context, SessionType sessionType) {
        assert sessionType != null : "SessionType cannot be null";
        epiSessionContext = context;
        sessType = sessionType;
        // Stateful sessions keep lastActivatedTime at 0 until passivate() sets it.
        if (sessType != SessionType.statefulCN) {
            lastActivatedTime = TimeManagerFactory.get().getCurrentTimeMillis();
        }
        // Registers itself under its session id, replacing any context already registered under
        // that id.
        beanList.put(epiSessionContext.getSessionId(), this);
    } // constructor

    /**
     * Activate the session and notify the registered callbacks.
     * 
     * @param sessionId The session id to activate
     * @return InternalSessionContext
     * @throws InvalidSessionIdException on error
     */
    static InternalSessionContext activate(EpiSessionId sessionId) throws InvalidSessionIdException {
        InternalSessionContext internalContext = (InternalSessionContext) beanList.get(sessionId);
        if (internalContext == null) {
            throw new InvalidSessionIdException(Msg.def.get(Msg.expInvSessIdCN, sessionId.toString()));
        }
        // Marked active before the callbacks run, so a sweep running meanwhile already skips a
        // stateful session.
        internalContext.bActive = true;
        EpiSessionContext sess = internalContext.epiSessionContext;
        sess.activate();

        if (!internalContext.eventCallbackList.isEmpty()) {
            // Callbacks run over a copy, so one may add or remove callbacks without breaking the
            // loop.
            List events = new ArrayList(internalContext.eventCallbackList);
            int n = events.size();
            for (int i = 0; i < n; i++) {
                InternalSessionEvent eventCallback = (InternalSessionEvent) events.get(i);
                eventCallback.activate(internalContext);
            }
        }
        // an active stateful session must not expire
        if (sess.getSessionStatus() == SessionStatus.activeCN && internalContext.sessType == SessionType.statefulCN) {
            sess.setExpires(false);
        }
        return internalContext;
    } // activate()

    /**
     * Passivate the session and notify the registered callbacks.
     */
    void passivate() {
        // Cleared first so the sweep may consider this session again. The idle clock restarts
        // below, giving a full timeout from passivation.
        bActive = false;

        if (!eventCallbackList.isEmpty()) {
            List events = new ArrayList(eventCallbackList);
            int n = events.size();
            for (int i = 0; i < n; i++) {
                InternalSessionEvent eventCallback = (InternalSessionEvent) events.get(i);
                eventCallback.passivate(this);
            }
        }
        //this is done since we have to guarantee that the session will expire and then be able to remove from cache
        epiSessionContext.setExpires(true);
        epiSessionContext.passivate();
        lastActivatedTime = TimeManagerFactory.get().getCurrentTimeMillis();
    } // passivate()

    /**
     * Remove the session.
     */
    void remove() {

        // Expiry is forced on and stays on even if epiSessionContext.remove() returns false.
        // Callbacks, deregistration and token release happen only when it returns true.
        epiSessionContext.setExpires(true);
        if (epiSessionContext.remove()) {

            if (!eventCallbackList.isEmpty()) {
                List events = new ArrayList(eventCallbackList);
                int n = events.size();
                for (int i = 0; i < n; i++) {
                    InternalSessionEvent eventCallback = (InternalSessionEvent) events.get(i);
                    eventCallback.remove(this);
                }
            }
            epiSessionContext.passivate();
            beanList.remove(epiSessionContext.getSessionId());
            // Set after deregistration. addReference checks it after getting its token, so a
            // caller that raced with removal releases the token and fails.
            bRemoved = true;
            syncExecutor.releaseToken(epiSessionContext);
        }
    } // remove()

    /**
     * Return true if no reference to the internal context is currently held.
     * <p>
     * 
     * @return true if the internal context is free
     */
    boolean isFree() {
        return syncExecutor.getContextSetCount() == 0;
    }

    /**
     * Return the InternalSessionContext given an epiSessionId.
     * <p>
     * 
     * @param sessionId The session id to retrieve
     * @return InternalSessionContext retrieved
     * @throws InvalidSessionIdException if no session is associated with the session id
     */
    static InternalSessionContext findSession(EpiSessionId sessionId) throws InvalidSessionIdException {
        InternalSessionContext internalContext = (InternalSessionContext) beanList.get(sessionId);
        if (internalContext == null) {
            throw new InvalidSessionIdException(Msg.def.get(Msg.expInvSessIdCN, sessionId.toString()));
        }
        return internalContext;
    } // findSession

    /**
     * Return true if InternalSession exists for a given epiSessionId. Else return false.
     * <p>
     * 
     * @param sessionId The session id to test
     * @return true if the session is valid
     */
    static boolean isValidSession(EpiSessionId sessionId) {
        InternalSessionContext internalContext = (InternalSessionContext) beanList.get(sessionId);
        return internalContext != null;
    } // isValidSession

    /**
     * Terminate the session with the given epiSessionId. Return true if termination is successful. If no such session
     * exists during shutdown, it will return false.
     * <p>
     * 
     * @param sessionId The session id to terminate
     * @return true if termination is successful
     * @throws InvalidSessionIdException if the given epiSessionId is not associated with a session and the system is
     *             not in shutdown
     */
    static boolean terminate(EpiSessionId sessionId) throws InvalidSessionIdException {
        InternalSessionContext internalContext = (InternalSessionContext) beanList.get(sessionId);
        if (internalContext == null) {
            // During shutdown an unknown id is reported with false instead of an exception.
            if (SessionManagerFactory.isNotInShutdown()) {
                throw new InvalidSessionIdException(Msg.def.get(Msg.expInvSessIdCN, sessionId.toString()));
            } else {
                return false;
            }
        }
        internalContext.remove();
        return true;
    } // terminate()

    /**
     * Get all sessions.
     * 
     * @return A Collection of all EpiSessionContexts
     */
    static Collection getAllSessions() {
        // Returns a snapshot list; sessions added or removed later are not reflected.
        ArrayList list = new ArrayList(beanList.size());
        Iterator iter = beanList.values().iterator();
        while (iter.hasNext()) {
            InternalSessionContext ctx = (InternalSessionContext) iter.next();
            list.add(ctx.epiSessionContext);
        } // while(iter.hasNext())
        return list;
    } // getAllSessions

    /**
     * Return the internal sessions.
     * 
     * @return InternalSessionContext[] The internal sessions
     */
    static InternalSessionContext[] getAllInternalSessions() {
        return (InternalSessionContext[]) beanList.values().toArray(new InternalSessionContext[0]);
    } // getAllInternalSessions

    /**
     * Acquire a reference to the session context.
     * 
     * @param noWait passed on when acquiring the session token
     * @throws InvalidSessionIdException if the session is not registered, cannot be acquired or has been removed
     */
    void addReference(boolean noWait) throws InvalidSessionIdException {
        // Order matters: the registry check, then the token, then bRemoved again, since the
        // session may be removed while this call waits for the token. Each failure throws
        // InvalidSessionIdException, and the token is released before the last one.
        EpiSessionId sessionId = epiSessionContext.getSessionId();
        InternalSessionContext internalContext = (InternalSessionContext) beanList.get(sessionId);
        if (internalContext == null) {
            throw new InvalidSessionIdException(Msg.def.get(Msg.expInvSessIdCN, String.valueOf(sessionId)));
        }
        if (!syncExecutor.acquireToken(epiSessionContext, false, noWait)) {
            throw new InvalidSessionIdException(Msg.def.get(Msg.expNoWaitForSessionCN, String.valueOf(sessionId)));
        } // if

        if (bRemoved) {
            syncExecutor.releaseToken(epiSessionContext);
            throw new InvalidSessionIdException(Msg.def.get(Msg.expInvSessIdCN, String.valueOf(sessionId)));
        } // if
    } // addReference()

    /**
     * take a reference to the session context.
     */
    void takeReference() {
        syncExecutor.acquireToken(epiSessionContext, true);
    } // takeReference()

    /**
     * remove a reference to the session context.
     */
    void removeReference() {
        // Unset callbacks run before the token is released, so they still see the reference held.
        if (!eventCallbackList.isEmpty()) {
            List events = new ArrayList(eventCallbackList);
            int n = events.size();
            for (int i = 0; i < n; i++) {
                InternalSessionEvent eventCallback = (InternalSessionEvent) events.get(i);
                eventCallback.unset(this);
            }
        }
        syncExecutor.releaseToken(epiSessionContext);

        // For non-stateful sessions the idle clock restarts when a reference is released; stateful
        // ones are timed from passivation.
        if (sessType != SessionType.statefulCN) {
            lastActivatedTime = TimeManagerFactory.get().getCurrentTimeMillis();
        }

    } // removeReference()

    /**
     * Query if the session context is active.
     * <p>
     * 
     * @return boolean
     */
    boolean isActive() {
        return bActive;
    }

    /**
     * Query the associated SessionType.
     * 
     * @return value of the sessionType
     */
    SessionType getSessionType() {
        return sessType;
    }

    /**
     * Set the sessionType.
     * 
     * @param sesetType New value of the <code>sessionType</code>
     * @return value of the old session type
     */
    SessionType setSessionType(SessionType sesetType) {
        assert sesetType != null : "SessionType cannot be null";
        SessionType oldType = sessType;
        sessType = sesetType;
        return oldType;
    }

    /**
     * Get the last activated time.
     * 
     * @return last activated time
     */
    long getLastActivatedTime() {
        return lastActivatedTime;
    }

    /**
     * Get the number of queued tasks.
     * 
     * @return The number of queued tasks
     */
    int getNumQueuedTasks() {
        return syncExecutor.getQueueSize();
    }

    //-----------------------------------------------------------------------
    //-- Private Fields
    //-----------------------------------------------------------------------

    // maps EpiSessionId to InternalSessionContext
    private static Map beanList = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
    // the epiSessionContext passed in the constructor
    private EpiSessionContext epiSessionContext = null;

    /**
     * Read by removeInactiveSessions without any lock.
     */
    private volatile boolean bActive;
    private SessionType sessType;
    private long lastActivatedTime; // the time when the last access was performed

    private final SyncExecutor syncExecutor = new SyncExecutor();

    private Set eventCallbackList;
    {
        eventCallbackList = new HashSet();
    }
    /**
     * Volatile so addReference sees a removal made by another thread.
     */
    private volatile boolean bRemoved = false;

    /**
     * Overriden to disallow serialization.
     * 
     * @param out The OutputStream to write to
     * @throws IOException on IO error
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Always throws, so the Serializable inherited from HashMap never applies to this class.
        throw new EpiIllegalStateException(Msg.def.get(Msg.expSessionNotSerializableCN));
    } // writeObject()

    /**
     * Overriden to disallow deserialization.
     * 
     * @param in The InputStream to read from
     * @throws IOException on IO error
     * @throws ClassNotFoundException on class not found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        throw new EpiIllegalStateException(Msg.def.get(Msg.expSessionNotSerializableCN));
    } // readObject()

} // class InternalSessionContext
