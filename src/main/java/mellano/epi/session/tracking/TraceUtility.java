/*
 * Static gate in front of the tracing manager. Each method asks TraceManagerFactory whether a
 * manager is set. Only if one is set does it fetch that manager and pass its arguments unchanged
 * to the TraceManager method of the same name, so lock, data and session code can trace without
 * checking first. When no manager is set, a call does nothing and returns. The class keeps no
 * state of its own; the manager that receives a call is whatever TraceManagerFactory returns at
 * that moment.
 */
package mellano.epi.session.tracking;

import mellano.epi.lock.LockType;
import mellano.epi.lock.Lockable;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.reflect.Transactional;
import mellano.epi.session.EpiSession;

import java.util.Collection;

public class TraceUtility
{
    /**
     * Private so the class cannot be instantiated; every entry point is static.
     */
    private TraceUtility() {}//disabled constr

    /**
     * The Collection and single Lockable overloads differ only in what they pass on. The manager
     * is fetched again on each call rather than cached, so a manager set or replaced later is
     * picked up by the next call.
     */
    static public void traceLockRequest(EpiSession session, LockTraceType type, LockType lock_type, Collection objs)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceLockRequest(session, type, lock_type, objs);
        }
    }
    static public void traceLockRequest(EpiSession session, LockTraceType type, LockType lock_type, Lockable obj)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceLockRequest(session, type, lock_type, obj);
        }
    }
    static public void traceUnlockRequest(EpiSession session, UnlockTraceType type, LockType lock_type, Collection objs)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceUnlockRequest(session, type, lock_type, objs);
        }
    }
    static public void traceUnlockRequest(EpiSession session, UnlockTraceType type, LockType lock_type, Lockable obj)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceUnlockRequest(session, type, lock_type, obj);
        }
    }
    static public void traceDataManager(DataManagerTraceType type, Lockable obj)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceDataManager(type, obj);
        }
    }
    static public void traceDataManager(DataManagerTraceType type, Lockable obj, Attribute atr)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceDataManager(type, obj, atr);
        }
    }
    static public void traceDataManager(DataManagerTraceType type, Lockable obj, Attribute[] atrs)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceDataManager(type, obj, atrs);
        }
    }
    static public void traceDataManager(EpiSession session, DataManagerTraceType type, Transactional txnal)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceDataManager(session, type, txnal);
        }
    }
    /**
     * referenceCounter and startedUnderJ2eeTxn are forwarded exactly as given; no range or
     * consistency check is made here.
     */
    static public void traceTransaction(EpiSession session, TransactionTraceType type,
                                     int referenceCounter, boolean startedUnderJ2eeTxn)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceTransaction(session, type, referenceCounter, startedUnderJ2eeTxn);
        }
    }
    static public void traceSession(EpiSession session, SessionTraceType type)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            mgr.traceSession(session, type);
        }
    }
    static public void trace(EpiSession es, LocalizedEnum le, String s)
    {
        if (TraceManagerFactory.isSet())
        {
            TraceManager mgr = TraceManagerFactory.get();
            // Unlike the other methods, this one also asks the manager whether the given
            // LocalizedEnum kind is enabled. The string is dropped without reaching the manager
            // when it is not.
            if (mgr.isEnabled(le))
            {
                mgr.trace(es, le, s);
            }
        }
    }
}
