/*
 * Implements the lock manager contract for a single node by checking arguments and handing each
 * operation to the LocalLock returned by the lockable's getLock(). Construction picks a class id
 * manager from the settings, applies static LocalLock tuning, registers this object as a session
 * callback so that session reset and remove release all of that session's locks, and installs a
 * SharedLockManager built over this instance. register and unregister set and clear the
 * LockManagerFactory singleton, and unregister also clears ClassIdManagerFactory. Lock, unlock and
 * unlockAll calls on EpiSessionContext sessions are traced after they succeed. Methods tied to a
 * lock server or cache invalidation return null or do nothing here.
 */
package mellano.epi.lock;

import mellano.epi.datamanager.CommitNotificationHolder;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.lock.util.CacheInvAgent;
import mellano.epi.lock.util.Request;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.Unregisterable;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionNotSetException;
import mellano.epi.session.SessionCallback;
import mellano.epi.session.tracking.LockTraceType;
import mellano.epi.session.tracking.TraceUtility;
import mellano.epi.session.tracking.UnlockTraceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** The LocalLockManager class can be used in a single-node (non-distributed) environment. <br>
 *  It is a local implementation of the LockManager API.
 */
public class LocalLockManager extends ConfigurableCls 
                        implements LockManager, Registerable, Unregisterable,
                                   LocalLockManagerMBean, SessionCallback {
	/**
	 * One logger is shared by all instances, and every debug, info and error call below is guarded
	 * by its can-log check.
	 */
	private static final Log log = LogManagerFactory.get().find(LocalLockManager.class);
        /** The LocalLockManager constructor initiate the component of LocalLockManager and register it
          * as an EpiSessionContext callback handler. 
          * The LocalLockManager  will be called to remove all locks taken by session on session reset
          * and session remove.
          */

        public LocalLockManager( HashMap initialSettings ) throws ManagementException {
             // The same settings map is read below with get, so a null map fails with a
             // NullPointerException.
             super( initialSettings);

             // Whether the "LockableClassesFilename" key is present decides the class id manager:
             // absent gives DynamicClassIdManager, present gives StaticClassIdManagerByString. The
             // value is cast to String outside the try, so a value of another type throws
             // ClassCastException rather than ManagementException.
             String idMapFileName = (String)initialSettings.get( "LockableClassesFilename" );

             try {

                 // Neither new manager is stored here, so all of its effect comes from its own
                 // constructor. Any Exception, checked or runtime, is wrapped into a
                 // ManagementException whose message names this class.
                 if( idMapFileName == null )
                     new DynamicClassIdManager( initialSettings );
                 else
                     new StaticClassIdManagerByString( initialSettings, true );
             } catch ( Exception e ) { throw new ManagementException
             ( Msg.def.get( Msg.expServiceInitCN, getClass().getName()), e ); }

            // Only a Boolean true turns implicit lock tracking on; a missing key or false leaves
            // it as it is, and nothing here turns it off again.
            Boolean doTrackImplicitLocks = (Boolean)initialSettings.get("doTrackImplicitLocks");
            if (doTrackImplicitLocks!=null && doTrackImplicitLocks) {
                LocalLock.doTrackImplicitLocks();
            }
            
            // The value must be an Integer. Zero or negative values are ignored and keep
            // LocalLock's current static value; for example 0 or -5 change nothing, while 3000
            // sets it to 3000 for every LocalLock in the JVM.
            Integer useDDObj = (Integer)initialSettings.get("WaitWithoutDeadlockDetection");
            if (useDDObj != null) {
                int tm = useDDObj.intValue();
                if (tm > 0) LocalLock.waitWithoutDeadlockDetection = tm;
            }

            // After this, reset and remove below run for every session reset and removal, already
            // from construction and before register() is called.
            EpiSessionContext.addCallbackHandler((SessionCallback)this);

            // setup the factory sharing for this LocalLockManager
            SharedLockManagerFactory.set(new SharedLockManager(this));
        }

        /**
         Jmx access to {@link mellano.epi.lock.LocalLock#waitWithoutDeadlockDetection}
		 */ 
		public int getWaitWithoutDeadlockDetection() {
			// Reads the static field, so the value is shared by every LocalLock and not held per
			// manager.
			return LocalLock.waitWithoutDeadlockDetection;
		}
        
        /**
         Jmx access to {@link mellano.epi.lock.LocalLock#waitWithoutDeadlockDetection}
         */ 
        
        public void setWaitWithoutDeadlockDetection(int tm) {
        	// Unlike the constructor, this setter stores any value, including zero or a negative
        	// number.
        	LocalLock.waitWithoutDeadlockDetection = tm;
        }

        /**
         Jmx access to print all locks held locally and remotely
         See {@link mellano.epi.lock.LockUtility#displaySessionLocks}.
         */

        public String displayAllLocks() {
           // Builds the report by concatenating each session's display from LockUtility and
           // counting only the sessions whose display is non-null. The shared lock manager's
           // report is appended at the end, and the count and text fill the displayClientLocks
           // message.
           try {
       		StringBuffer buff = new StringBuffer();
       		Collection sessions = EpiSessionContext.getAllSessions();
       		// Counts only sessions that contribute text; for example, with 5 sessions of which 2
       		// return a non-null display, the count is 2.
       		int lockSessions = 0;
       		for (Iterator i=sessions.iterator(); i.hasNext();) {
       			EpiSession s = (EpiSession)i.next();
       			String disp = LockUtility.displaySessionLocks(s);				
       			if (disp != null) { 
       				++lockSessions;
           			buff.append(disp);
       			}
       		}
  		// Shared locks are listed after all of the per-session text.
  		buff.append(SharedLockManagerFactory.get().displayAllLocks());
       		return Msg.def.get(Msg.displayClientLocksCN, getClass().getName(), 
       				           "" + lockSessions, buff.toString());
           }
           catch (RuntimeException e) {
         	  // The stack trace goes to standard error and the same exception then reaches the
         	  // caller unchanged.
         	  e.printStackTrace();
         	  throw e;
           }
        }

        /**
          * @see mellano.epi.lock.LockManager#lock(mellano.epi.session.EpiSession, mellano.epi.lock.Lockable, mellano.epi.lock.LockType, int)
          */
        public void lock( EpiSession session, Lockable lockable, LockType lockType, int msecs )
                 throws LockException {
                // The checks run in order (null session, terminated session, null lockable, null
                // lock type), and each throws before any lock state changes. msecs is passed
                // through without being checked.
                if( session == null )
                        throw new EpiIllegalArgumentException( Msg.def.get( Msg.expSessionIsNullCN ) );
                if (!session.isValidSession()) { throw new EpiSessionNotSetException
                                        (mellano.epi.session.Msg.def.get( mellano.epi.session.Msg.expTerminatedSessionCN, session.toString() )); }
                if( lockable == null )
                        throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockable") );

                if( lockType == null )
                    throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockType") );

                 ((LocalLock)lockable.getLock()).lock(lockType, session, msecs);
                 // Runs only if the LocalLock call returned normally. If that call throws, neither
                 // the onLock bookkeeping nor the trace happens.
                 LockUtility.onLock(lockable, session);
                 // Only EpiSessionContext sessions are traced; other EpiSession implementations
                 // skip tracing.
                 if (session instanceof EpiSessionContext)
                      TraceUtility.traceLockRequest(session,LockTraceType.ELCN, lockType, lockable);
        }


       /**
         * @see mellano.epi.lock.LockManager#lock(mellano.epi.session.EpiSession, java.util.Collection, mellano.epi.lock.LockType, int)
         */

        public void lock( EpiSession session, Collection lockables, LockType lockType, int msecs )
                 throws LockException {
                // Uses the same checks as the single-lockable lock, but an empty collection
                // returns before lockType is checked, so an empty list with a null lock type
                // returns without error.
                if( session == null )
                    throw new EpiIllegalArgumentException( Msg.def.get( Msg.expSessionIsNullCN ) );
                if (!session.isValidSession()) { throw new EpiSessionNotSetException
                             (mellano.epi.session.Msg.def.get( mellano.epi.session.Msg.expTerminatedSessionCN, session.toString() )); }
                if( lockables == null )
                        throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockables") );


                // An empty collection is only logged at debug level; nothing is locked and nothing
                // is traced.
                if( lockables.isEmpty() ) {
                        if (log.canLogDebug()) log.debug(Msg.def.get(Msg.warningEmptyListCN, "lock()"));
                        return;
                }

                if( lockType == null )
                    throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockType") );

                // The session's requested-local-locks collection serves as the list of lockables
                // granted during this call. The finally block clears it, so it ends empty whether
                // the call succeeds or fails.
                Collection addedLocks = session.getRequestedLocalLocks();
                int totalLockTime = msecs;
                // Starts as true so that any exception leaving the try block, from a lock call or
                // from cleanSessionOnLock, triggers the rollback in finally. Only reaching the end
                // of the try sets it to false.
                boolean hasLockFailure = true;
                
                try{
                   Lockable lockable;
                   // Lockables are locked in iteration order and null entries are skipped. Each
                   // call receives the same msecs value, not what remains of a shared budget.
                   for( Iterator i = lockables.iterator(); i.hasNext(); ) {
                        lockable = (Lockable)i.next();

                        if( lockable != null ) {
                           totalLockTime = ((LocalLock)lockable.getLock()).lock(lockType, session, msecs);
                           // A lockable is recorded only after its lock call returns, so a
                           // lockable whose lock threw is not unlocked in the rollback. For
                           // example, with A, B and C where B fails, only A is unlocked and C is
                           // never attempted.
                           addedLocks.add(lockable);
                           // Unlike the single-lockable lock, onLock is called here without the
                           // session.
                           LockUtility.onLock(lockable);
                        }
                    }
                    
                   // Runs once, after every lockable has been granted. If it throws, all the locks
                   // taken in the loop are released as well.
                   LockUtility.cleanSessionOnLock(session);
                   hasLockFailure = false;// everybody is o.k
                }
                finally {
                	// The rollback unlocks each recorded lockable with the same lockType that was
                	// requested.
                	if (hasLockFailure) {
                		Iterator j = addedLocks.iterator();
                		while (j.hasNext()) {
                			Lockable lockable = (Lockable)j.next();
                			((LocalLock)lockable.getLock()).unlock(lockType, session);
                		}
                	}
                    // Clearing happens on both success and failure, so nothing carries over to the
                    // next call that uses this collection.
                    addedLocks.clear();
                }
                
                // The trace receives the caller's original collection, null entries included, and
                // only after every lock was granted.
                if (session instanceof EpiSessionContext)
                    TraceUtility.traceLockRequest(session,LockTraceType.ELCCN, lockType, lockables);
        }


        /**
         * @see mellano.epi.lock.LockManager#unlock(EpiSession, Lockable, LockType)
         */

        public void unlock( EpiSession session, Lockable lockable, LockType lockType ) {
                // Unlike lock, there is no isValidSession check, so a terminated session can still
                // release locks. lockType is not checked for null either.
                if( session == null )
                        throw new EpiIllegalArgumentException( Msg.def.get( Msg.expSessionIsNullCN ) );

                if( lockable == null )
                        throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockable") );
                
                // Only a write unlock that the session refuses through canUnlock is deferred: it
                // is logged at info level and returns without unlocking or tracing. Read unlocks
                // are never deferred here.
                if( lockType == LockType.writeCN && !session.canUnlock( lockable )) {
                    if (log.canLogInfo()) log.info(Msg.def.get( Msg.warningDelayedXAUnlockCN,
                                                           session.toString(),lockable.toString()));
                    return;
                }

                ((LocalLock)lockable.getLock()).unlock(lockType, session);
                // Traced only after the LocalLock unlock returned normally.
                if (session instanceof EpiSessionContext)
                   TraceUtility.traceUnlockRequest(session,UnlockTraceType.EUCN, lockType, lockable);
        }

        /**
         * @see mellano.epi.lock.LockManager#unlock(mellano.epi.session.EpiSession, java.util.Collection, mellano.epi.lock.LockType)
         */
        public void unlock( EpiSession session, Collection lockables, LockType lockType ) {
                // A null session here throws LockContractException, whereas the single-lockable
                // unlock throws EpiIllegalArgumentException.
                if( session == null )
                        throw new LockContractException( Msg.def.get( Msg.expSessionIsNullCN ) );
                if( lockables == null )
                        throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockableObjs") );

                // An empty collection returns before lockType is looked at, and there is no trace.
                if( lockables.isEmpty() ) {
                    if (log.canLogDebug()) log.debug(Msg.def.get(Msg.warningEmptyListCN, "unlock()"));
                    return;
                }
                
                // canUnlock is asked about the whole collection, so one refusal defers the entire
                // batch and nothing is unlocked. The info message lists each non-null lockable
                // followed by a tab and is built only when info logging is enabled.
                if( lockType == LockType.writeCN && !session.canUnlock( lockables )) {              
                    if (log.canLogInfo()) {
                        StringBuffer buf = new StringBuffer();
                        for( Iterator i = lockables.iterator(); i.hasNext(); ) {
                            Lockable lockable = (Lockable)i.next();
                            if( lockable != null )
                                buf.append(lockable.toString()).append('\t');
                        }
                                            
                        log.info(Msg.def.get( Msg.warningDelayedXAUnlockCN,
                                              session.toString(),buf.toString()));
                    }
                    return;
                }
                // The three failure holders are created together on the first failure and stay
                // null when every unlock succeeds.
                ArrayList errors = null;
                ArrayList failedObjs = null;
                StringBuffer failedObjStr = null;
                // Every non-null lockable is attempted even after a failure, so one bad unlock
                // does not leave the others held. For example, if A succeeds, B throws and C
                // succeeds, then A and C are released and the exception lists B.
                for( Iterator i = lockables.iterator(); i.hasNext(); ) {
                    Lockable lockable = (Lockable)i.next();
                    if( lockable != null ) {
                         // Any Throwable is caught here, Errors included, and collected instead of
                         // stopping the loop.
                         try {((LocalLock)lockable.getLock()).unlock(lockType, session);}
                         catch( Throwable ex ) {
                            if( errors == null ) {                            // first error encountered 
                                            errors = new ArrayList();
                                            failedObjs = new ArrayList();
                                            failedObjStr = new StringBuffer();
                            }
                            errors.add( ex ); 
                            failedObjs.add (lockable);
                            failedObjStr.append('\n').append(lockable.toString());
                        }
                    }
                }
                // errors and failedObjs are parallel lists, so the same index refers to the same
                // lockable. The trace below is skipped when this throws.
                if( errors != null ) {
                   throw new CorruptedUnlockRequestException(errors, failedObjs, 
                              Msg.def.get( Msg.expInvalidUnlocksCN, session.toString(),lockType.toString(), failedObjStr.toString()) );
                }
                // Traced only when every unlock in the batch succeeded.
                if (session instanceof EpiSessionContext) {
                   TraceUtility.traceUnlockRequest(session,UnlockTraceType.EUCCN, lockType, lockables);
                }
        }

      /**
       * Accepts the commit notification holders and returns without acting on them.
       */
      public void invalidate(EpiSession session,CommitNotificationHolder globalHolder, Collection dedicatedHolders) {
      }


      /**
       * @see mellano.epi.lock.LockManager#unlockAll(mellano.epi.session.EpiSession, java.util.Collection, mellano.epi.lock.LockType)
       */
      public void unlockAll(EpiSession session, Collection lockables, LockType lockType ) {
        // A null session throws LockContractException, a null or empty collection returns without
        // a trace, and lockType may be null, in which case it is passed through as is.
        if( session == null )
		throw new LockContractException( Msg.def.get( Msg.expSessionIsNullCN ) );

        if( lockables == null || lockables.isEmpty() )
           return;

        // Create a copy because of potential concurrent change
        List copiedList = new ArrayList(lockables);

       // Each LockContractException is wrapped as the cause of the next one, so the last failure
       // is outermost and earlier ones are reachable through getCause. For example, failures on A
       // and then C give an exception with C's message whose cause carries A's message, both with
       // unknownErrorCN. Other exception types leave the loop at once.
       LockContractException chainingExp = null;
       int n = copiedList.size();
       // Walks the copy by index, so changes to the caller's collection during the loop do not
       // affect which lockables are visited.
       for (int i=0; i<n; i++)  {
           Lockable lockable = (Lockable)copiedList.get(i);	   
           if( lockable != null ) {
        	try {
        		((LocalLock)lockable.getLock()).unlockAll(session, lockType);
        	}
        	catch (LockContractException le) {
        	   chainingExp = new LockContractException(le.getMessage(), chainingExp); 
        	}
           }
       }
       // Thrown only after every lockable was attempted; on failure the trace is skipped.
       if (chainingExp != null) {
         throw chainingExp;
       }
       if (session instanceof EpiSessionContext) {
          // The trace receives the copy as it was taken at the start, including any null entries.
          TraceUtility.traceUnlockRequest(session,UnlockTraceType.EUACN, lockType, copiedList);
       }
    }
/**
         * @see mellano.epi.lock.LockManager#unlockAll(mellano.epi.session.EpiSession)
         */
        public void unlockAll( EpiSession session ) {
            // The null check has to come first because the session is dereferenced to fetch its
            // lock collection.
            if( session == null )
                throw new LockContractException( Msg.def.get( Msg.expSessionIsNullCN ) );

            // Passes the session's own lock collection, which unlockAll copies before iterating.
            // The null lock type leaves the choice of which locks to release to
            // LocalLock.unlockAll.
            unlockAll(session, session.getSessionLocks(),null);
         }

        /**
         * Returns null: there is no verification request to build for local locks.
         */
        public Request getVerifyRequest(EpiSession session) throws LockException
        { return null; }

     /**
      * Returns at once, because there is no response to wait for with local locks.
      */
     public void waitForResponse(Request verRequest) throws LockException {}

    /**
        * Returns null, since no cache invalidation agent is used by the local lock manager.
        *
        * @see mellano.epi.lock.LockManager#getCacheInvAgent()
        */
     public CacheInvAgent getCacheInvAgent() {
            return null;
      }

      /**
       * @see mellano.epi.lock.LockManager#isLocked(mellano.epi.lock.Lockable, mellano.epi.lock.LockType)
       */
      public boolean isLocked(Lockable lockable, LockType lockType) {
        // Needs no session. lockType may be null, which is what the one-argument isLocked passes.
        if( lockable == null )
              throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                    "lockable") );

         return ((LocalLock)lockable.getLock()).isLocked(lockType);
       }

       /**
        * @see mellano.epi.lock.LockManager#isLocked(mellano.epi.lock.Lockable)
        */
        public boolean isLocked(Lockable lockable) { return isLocked(lockable,null); }



        /**
         * @see mellano.epi.lock.LockManager#isOwner(mellano.epi.session.EpiSession,
         *                                          mellano.epi.lock.Lockable,
         *                                          mellano.epi.lock.LockType)
         */
        public boolean isOwner(EpiSession session, Lockable lockable, LockType lockType) {
           // Both the session and the lockable are required. lockType may be null, as the
           // two-argument isOwner passes.
           if( session == null )
                throw new EpiIllegalArgumentException( Msg.def.get( Msg.expSessionIsNullCN ) );

            if( lockable == null )
                 throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                                "lockable") );

            return ((LocalLock)lockable.getLock()).isLockedBySession(lockType,session);
        }

      /**
       * @see mellano.epi.lock.LockManager#isOwner(mellano.epi.session.EpiSession, mellano.epi.lock.Lockable)
       */
      public boolean isOwner(EpiSession session, Lockable lockable) { return isOwner(session,lockable,null); }

      /**
       * @see mellano.epi.lock.LockManager#getLockDepth(EpiSession, Lockable, LockType)
       */
      public int getLockDepth(EpiSession session, Lockable lockable, LockType lockType ) {
        // Only the session and the lockable are checked; lockType goes to LocalLock unchecked, and
        // LocalLock computes the depth.
        if( session == null )
                throw new EpiIllegalArgumentException( Msg.def.get( Msg.expSessionIsNullCN ) );

        if( lockable == null )
                throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockable") );

        return ((LocalLock)lockable.getLock()).getLockDepth(lockType,session);
      }

      /**
       * @see mellano.epi.lock.LockManager#getLockedObjects(mellano.epi.session.EpiSession)
       */
      public Collection getLockedObjects(EpiSession session) { return getLockedObjects(session,null); }

      /**
       * @see mellano.epi.lock.LockManager#getLockedObjects(mellano.epi.session.EpiSession, mellano.epi.lock.LockType)
       */
      public Collection getLockedObjects(EpiSession session, LockType type) {
        // Returns a read-only copy of the session's locks, so later lock changes do not show in
        // it. With a type given, a lockable is kept only if its lock is currently held with that
        // type, checked without reference to the session.
        if( session == null )
                throw new EpiIllegalArgumentException( Msg.def.get( Msg.expSessionIsNullCN ) );
        //clone the collection
        Collection set = session.getSessionLocks();
        // Removing through the iterator below edits only this copy, never the session's
        // collection.
        List copiedList = new LinkedList(set);
        
        if (type != null) {
          for (Iterator i = copiedList.iterator(); i.hasNext();) {
            Lockable lockable = (Lockable)i.next();
            LocalLock lock = (LocalLock)lockable.getLock();
            // With a null type this filter is skipped and every lock the session holds is
            // returned.
            if (!lock.isLocked(type))
               i.remove();
          }
        }
        return Collections.unmodifiableCollection(copiedList);
      }


      /**
       * @see mellano.epi.lock.LockManager#getWriteOwner(mellano.epi.lock.Lockable)
       */
      public EpiSessionContext getWriteOwner(Lockable lockable) {
       // Returns the LocalLock write owner only when it is an EpiSessionContext or a subclass of
       // it. No owner, or an owner of another EpiSession type, gives null.
       if( lockable == null )
                throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockable") );
       LocalLock lock = (LocalLock)lockable.getLock();
       EpiSession owner = lock.getWriteOwner();
       if (owner != null && EpiSessionContext.class.isAssignableFrom(owner.getClass()))
           return (EpiSessionContext)owner;
       else
           return null;
            
      }

      /**
       * @see mellano.epi.lock.LockManager#getWriteOwners(mellano.epi.lock.Lockable)
       */
      public EpiSessionContext[] getWriteOwners(Lockable lockable) {
       // Combines the local write owner with the shared-lock owners reported through
       // SharedLockManagerFactory into one array.
       if( lockable == null )
               throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockable") );
       LocalLock lock = (LocalLock)lockable.getLock();
       EpiSession owner = lock.getWriteOwner();
       Collection owners = SharedLockManagerFactory.get().getSharedLockOwners(lockable);
       EpiSessionContext[] sessions = null;
       int i = 0;
       // The local owner goes first only if it is non-null, not already among the shared owners,
       // and an EpiSessionContext; the array then gets one extra slot. For example, owner S with
       // shared {T,U} gives [S,T,U], while owner T with shared {T,U} gives [T,U].
       if (owner != null && !owners.contains(owner) && EpiSessionContext.class.isAssignableFrom(owner.getClass())) {
           sessions = new EpiSessionContext[owners.size()+1];
           sessions[0] = (EpiSessionContext)owner;
           ++i;
       }
       else {
            sessions = new EpiSessionContext[owners.size()];
       }
       // Each shared owner is cast to EpiSessionContext, so an owner of another type throws
       // ClassCastException.
       for (Iterator it = owners.iterator(); it.hasNext();) {
           sessions[i] = (EpiSessionContext)it.next();
           ++i;
       }
       // Never null: the result is an empty array when there are no owners.
       return sessions;
     }

     /**
      * @see mellano.epi.lock.LockManager#forcefulUnlock(mellano.epi.lock.Lockable, boolean)
      */
     public void forcefulUnlock( Lockable lockable, boolean callLockServer ) throws LockException {
       // callLockServer is not used. Only the current write owner, if there is one, is asked to
       // forcefully unlock, with false passed on; read holders are left alone.
       if( lockable == null )
                throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,
                                                              "lockable") );

        LocalLock lock = (LocalLock)lockable.getLock();
	    EpiSession session = lock.getWriteOwner();
        if (session != null)
            session.forcefulUnlock(lockable, false);
     }


        /**
         * @see mellano.epi.lock.LockManager#getLockOwner(mellano.epi.lock.Lockable, boolean, boolean, boolean)
         */
     public EpiSession getLockOwner( Lockable lockable, boolean takeThreadStack, boolean saveAllLocks,boolean callLockServer ) {
       // All three flags are ignored. The result is the write owner or null and, unlike
       // getWriteOwner, may be any EpiSession type.
       if( lockable == null )
                throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,"lockable") );

       LocalLock lock = (LocalLock)lockable.getLock();
       return lock.getWriteOwner();
     }

     /**
      * @see mellano.epi.lock.LockManager#getReadOwners(mellano.epi.lock.Lockable)
      */
     public EpiSessionContext[] getReadOwners(Lockable lockable) {
        // The array has the size and iteration order of LocalLock's read owners, and each owner is
        // cast to EpiSessionContext.
        if( lockable == null )
                throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN,"lockable") );
            Collection owners = ((LocalLock)lockable.getLock()).getReadOwners();
            EpiSessionContext[] sessions = new EpiSessionContext[owners.size()];
            int i = 0;
            for (Iterator it = owners.iterator();it.hasNext();) {
                sessions[i] = (EpiSessionContext)it.next();
                ++i;
            }
            return sessions;
     }

     /**
      * @see mellano.epi.lock.LockManager#marshalKey(mellano.epi.lock.Lockable,
      *                                                               java.io.Serializable)
      */
     public byte[] marshalKey( Lockable lockable, Serializable primaryKey )
                                                                throws LockException {
                // Key marshalling is done entirely by LockUtility and does not depend on this
                // manager.
                return LockUtility.marshalKey( lockable, primaryKey );
     }

     /**
      * @see mellano.epi.lock.LockManager#createLock(mellano.epi.lock.Lockable)
      */
     public Lock createLock(Lockable lockable) { return new LocalLock(lockable); }


     /** The function return false to indicate that a LocalLockManager does not use
    * lock recovery.
    */
     public boolean useLockRecovery (){ return false ; }

     /** The function is an implementation of an EpiSessionContext callback function that does
      * nothing.
      */
      public void add(EpiSessionContext sessionCtx) {}

      /** The function is an implementation of an EpiSessionContext callback function unlocking all
        * locks requested by the session.
        */
      public void reset(EpiSessionContext sessionCtx) {
         // Releases every lock the session holds. Any Exception is logged at error level and not
         // rethrown to the session context, while Errors still propagate.
         try {unlockAll(sessionCtx);}
         catch( Exception le ) { 
            if (log.canLogError()) log.error( Msg.def.get(Msg.methodFailureMsgCN,
                             getClass().getName(), "reset()", le.getMessage()),le);
         }
      }

      /** The function is an implementation of an EpiSessionContext callback function unlocking all
        * locks requested by the session.
        */
      public void remove (EpiSessionContext sessionCtx) {
         // Does the same as reset: release all of the session's locks, log any Exception and
         // swallow it.
         try {unlockAll(sessionCtx);}
         catch( Exception le ) { 
            if (log.canLogError()) log.error( Msg.def.get(Msg.methodFailureMsgCN,
                    getClass().getName(), "remove()", le.getMessage()),le);
          }
      }


      /** The register method registers the singleton LocalLockManager to the LockManagerFactory.
        * Its failed when already register one.
        */
      public void register() throws ManagementException {
            try {
                // A second registration throws SingletonAlreadySetException, which is wrapped into
                // a ManagementException with the same message.
                LockManagerFactory.set(this);
            }
            catch( SingletonAlreadySetException e ) {
                throw new ManagementException( e.getMessage(), e );
           }
      }

      /** The unregister method set the singleton LockManagerFactory to null
        * what unregister it from the factory.
        */
      public void unregister(){
        // Clears the lock manager singleton and then the class id manager singleton.
        LockManagerFactory.setNull();
        ClassIdManagerFactory.setNull();
      }

}
