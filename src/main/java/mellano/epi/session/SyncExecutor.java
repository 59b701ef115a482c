/*
 * Serializes access by handing out one token, and callers that find it taken wait in arrival
 * order. acquireToken takes a free token, lets through a caller whose deferred unset belongs to
 * the active transaction, fails at once in no-wait mode, or queues a per-waiter object and blocks
 * on it. releaseToken either hands the token straight to the head of the queue or marks it free.
 * The queue list is the monitor guarding the lock flag, the count and the queue itself.
 */
package mellano.epi.session;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.util.ArrayList;

public class SyncExecutor
{
  /**
   * With noWait false the result can only be true or an exception, so it is dropped.
   */
  public void acquireToken(EpiSessionContext epiContext, boolean deadSession)
  {
    acquireToken( epiContext, deadSession, false); 
  }
 
  /**
   * Returns false only when noWait is set and the token is busy; otherwise it returns true once
   * the token is held or bypassed, or throws EpiSessionInterruptedException.
   */
  public boolean acquireToken(EpiSessionContext epiContext, boolean deadSession,boolean noWait)
  {
    if ( log.canLogDebug())
    {
      String sSession = (epiContext == null) ? "N/A" : ("" + epiContext.getSessionId().getId());
      log.debug("SyncExecutor.acquireToken() queue size = " + getQueueSize() + 
                             " SID = " + sSession +
                             " Thrd = " + Thread.currentThread().toString());
    }

    // set notification state
    SyncObject notifyObj;
    
    // clearQueue wakes every waiter as interrupted, zeroes the count and frees the lock, so a
    // dead-session caller then takes the token itself through the free-token path below.
    synchronized( queue)
    {
      // if it's a dead session then all of the currently waiting ones should be cleared
      if ( deadSession)
        clearQueue();
        
      // record a new outstanding context activation
      referenceCount++;
    
      // no one has this object, so take it    
      if ( !locked)
      {
        // The caller becomes the holder and stays counted in referenceCount until releaseToken.
        locked = true;
        return true;
      }
      
      // If the caller has an unset deferred for the currently active transaction,
      // grant access without queueing, even though there is no lock available.
      if( epiContext != null)
      {
        Object txn = epiContext.isUnsetDefered();
        if ( txn != null)
        {
          try
          {
            Object activeTxn = AppServerInfoFactory.get().getActiveTransactionId();
            if (activeTxn != null && txn.equals(activeTxn))
            {
              // The increment is undone because this caller neither holds the token nor waits in
              // the queue.
              referenceCount--;
              return true;
            }
          }
          catch(Throwable t)
          {
            // log it and fall through to queueing
            if (log.canLogError()) log.error(t.getLocalizedMessage(), t);
          }
        }
      }

      // The earlier increment is undone here, since no release will follow for this caller.
      if ( noWait)
      {
        referenceCount--;
        return false;
      }

      // create new SyncObject
      notifyObj = new SyncObject();

      // add to waiting queue
      queue.add( notifyObj);
    }
    
    // synchronize on user object
    boolean granted = false;
    try
    {
    synchronized (notifyObj)
    {
      try
      {
        // wait for release or death
        if ( log.canLogDebug())
        {
          String sSession = (epiContext == null) ? "N/A" : ("" + epiContext.getSessionId().getId());
          log.debug("SyncExecutor.acquireToken() wait: SID = " + sSession +
                                 " NotifyObj = " + notifyObj.toString());
        }
        // Loops because wait can return on timeout or spuriously; only setNotified from
        // releaseToken ends the loop.
        while( !notifyObj.isNotified())
        {
          // maxWaitingTimeCN is 60000 ms, so a blocked caller wakes about once a minute to log
          // that it is still waiting and to recheck its session.
          notifyObj.wait(maxWaitingTimeCN);
          // the waiter was interrupted by clearing the queue, so it must not get the session
          if ( notifyObj.isInterrupted())
          {
            String sSession = (epiContext == null) ? "N/A" : ("" + epiContext.getSessionId().getId());
            throw new EpiSessionInterruptedException(Msg.def.get(Msg.expInterruptedSessionCN,sSession)); 
          }
          // After a wake-up without a grant, a waiter with no context or with a valid session
          // keeps waiting; one whose session has become invalid gives up by throwing.
          if ( !notifyObj.isNotified() )
          {
            if ( epiContext == null)
            {
              if ( log.canLogInfo())
                log.info(Msg.def.get(Msg.infoSyncExecutorWaitingNoSessionCN, Thread.currentThread().toString()));
            }
            else if( epiContext.isValidSession())
            {
              if ( log.canLogInfo())
                log.info(Msg.def.get(Msg.infoSyncExecutorWaitingCN, Thread.currentThread().toString(),
                                                              epiContext.toString(),
                                                              epiContext.getSessionThread() + ""));
            }
            else
              throw new EpiSessionInterruptedException(Msg.def.get(Msg.errorSyncExecutorWaitingCN, 
                                                           Thread.currentThread().toString(), epiContext.toString()));
          }
          else if ( log.canLogDebug())
          {
            String sSession = (epiContext == null) ? "N/A" : ("" + epiContext.getSessionId().getId());
            log.debug("SyncExecutor.acquireToken() notified: queue size = " + getQueueSize() + 
                                 " SID = " + sSession +
                                 " Thrd = " + Thread.currentThread().toString() +
                                 " NotifyObj = " + notifyObj.toString());
          }
        }
      }
      catch( InterruptedException ie)
      { 
         // A thread interrupt during the wait becomes EpiSessionInterruptedException; the finally
         // block then withdraws the waiter.
         String sSession = (epiContext == null) ? "N/A" : ("" + epiContext.getSessionId().getId());
         throw new EpiSessionInterruptedException(Msg.def.get(Msg.expInterruptedSessionCN,sSession), ie); 
      }
    }
    // Reached only when the loop ends normally, meaning the token was handed over.
    granted = true;
    }
    finally
    {
      // Taken outside the wait object's monitor, in the same lock order as releaseToken.
      if ( !granted)
        abandonWait( notifyObj, epiContext);
    }
    
    return true;
  }

  public void releaseToken(EpiSessionContext epiContext)
  {
    synchronized( queue)
    {
      // Balances the increment made by the matching acquire.
      referenceCount--;
      if ( log.canLogDebug())
      {
        String sSession = (epiContext == null) ? "N/A" : ("" + epiContext.getSessionId().getId());
        log.debug("SyncExecutor.releaseToken() queue size = " + getQueueSize() + 
                               " SID = " + sSession +
                               " Thrd = " + Thread.currentThread().toString());        
      }

      if ( queue.size() == 0)
        locked = false;
      else
      {
        // Removing the head keeps strict arrival order; locked stays true, so the token passes
        // directly to that waiter and no new caller can take it in between.
        SyncObject toNotify = (SyncObject) queue.remove(0);
        
        synchronized( toNotify)
        {  
          if ( log.canLogDebug())        
            log.debug("SyncExecutor.releaseToken() NotifyObj = " + toNotify.toString());
          toNotify.setNotified();
          toNotify.notifyAll();
        }
      }
    }    
  }
  
  public int getQueueSize()
  {
    synchronized( queue)
    {
      return queue.size();
    }
  }

  /**
   * Counts the holder plus the queued waiters; for example, one holder and two waiting gives 3.
   */
  public int getContextSetCount()
  {
    synchronized (queue) 
    {
      return referenceCount;
    }
  }
  
  private void clearQueue()
  {
    while( !queue.isEmpty())
    {
      SyncObject toNotify = (SyncObject) queue.remove(0);
      synchronized( toNotify)
      {
        toNotify.setInterrupted();
        toNotify.notifyAll();
      }
    }
    
    // Zeroing drops the counts of the holder and of all woken waiters at once.
    referenceCount = 0;
    locked =false;
  }

  /**
   * Withdraws a waiter that gave up. If the token was already handed to it, the token is passed
   * on.
   */
  private void abandonWait(SyncObject notifyObj, EpiSessionContext epiContext)
  {
    synchronized( queue)
    {
      // A waiter still in the queue never got the token, so only its count is removed. If
      // releaseToken already notified it but it left anyway, releaseToken runs on its behalf to
      // pass the token on. A waiter interrupted by clearQueue is already gone and already
      // uncounted, so nothing is done.
      if ( queue.remove( notifyObj))
        referenceCount--;
      else if ( notifyObj.isNotified() && !notifyObj.isInterrupted())
        releaseToken( epiContext);
    }
  }

  private static class SyncObject
  {
    void setNotified() { bNotified = true; }
    boolean isNotified() { return bNotified; }
    void setInterrupted() { this.bInterrupted = true; }
    boolean isInterrupted() { return bInterrupted; }
    /**
     * Volatile so that a waiter sees flags set by another thread.
     */
    private volatile boolean bInterrupted = false;
    private volatile boolean bNotified = false;
  }
  
  private int referenceCount = 0;
  /**
   * Not final and visible within the package, so code in this package can change the wake-up
   * interval.
   */
  static long maxWaitingTimeCN = 60000;
  private volatile boolean locked = false;
  private ArrayList queue = new ArrayList();
  private static final Log log = LogManagerCls.findLog(SyncExecutor.class);
}
