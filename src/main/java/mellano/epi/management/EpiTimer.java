/*
 * Runs one EpiTimerTask over and over until cancel is called, first waiting delay milliseconds and
 * then period milliseconds between runs. schedule stores the task and timings, links the task back
 * to this timer and hands the timer to EpiSessionContext.run. The session that is current when run
 * begins is set again before each task run. cancel sets the flag and wakes any wait so the loop
 * ends promptly.
 */
package mellano.epi.management;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.session.EpiSessionContext;

public class EpiTimer extends EpiTimerTask
{
  private final static Log log = LogManagerCls.findLog(EpiTimer.class);

  /**
   * Starts true, so a new timer accepts schedule; the loop in run keeps going only while this is
   * false.
   */
  private volatile boolean cancelled = true;
  private EpiTimerTask theTask;
  private String owner;
  private long period, delay;

  public EpiTimer()
  {
    this("N/A");
  }

  public EpiTimer(String owner)
  {
    this.owner = owner;
  }
  
  public void run()
  {
    if(log.canLogDebug())
      log.debug("EpiTimer started for: " + owner);
    EpiSessionContext sessCtx = EpiSessionContext.getCurrentSession();
    if(delay > 0)
    {
      try
      {
        synchronized (this)
        {
          // Checking the flag under the lock before waiting means a cancel that arrived earlier is
          // not missed, and cancel's notifyAll ends the wait early.
          if(!cancelled)
            wait(delay);
        }
      }
      catch(InterruptedException ex)
      {
        if(log.canLogDebug())
          log.debug("EpiTimer interrupted in initial delay for: " + owner);
      }
    }
    while(!isCancelled())
    {
      // A negative period makes the task run exactly once: the timer cancels itself before the
      // run, so the loop exits afterwards and wait is never called with the negative value.
      if (period < 0)
        this.cancel();
      // An exception from the task is logged at debug level only and does not stop the timer.
      try
      {
        sessCtx.setCurrentSession();
        theTask.run();
      }
      catch(Exception ex)
      {
        if(log.canLogDebug())
          log.debug("EpiTimer encounterred an exception: " + ex.getLocalizedMessage(), ex);
      }
      boolean bInterrupted;
      // Waits again after an interrupt, so an interrupt neither ends the loop nor causes an early
      // run; with period 0, wait(0) has no timeout and blocks until cancel notifies.
      do
      {
        bInterrupted = false;
        if(!isCancelled())
        {
          try
          {
            synchronized(this)
            {
              if(!cancelled)
                wait(period);
            }
          }
          catch (InterruptedException ex)
          {
            if (log.canLogDebug())
              log.debug("EpiTimer interrupted for: " + owner);
            bInterrupted = true;
          }
        }
      }while(bInterrupted);
    }
    if(log.canLogDebug())
      log.debug("EpiTimer stopped for: " + owner);
  }

  public synchronized void schedule(EpiTimerTask task, long delay, long period)
  {
    // Only a cancelled timer, which includes a new one, accepts a schedule; a running timer throws
    // instead.
    if(isCancelled())
    {
      cancelled = false;
      theTask = task;
      this.delay = delay;
      this.period = period;
      theTask.setTimer(this);
      try
      {
        EpiSessionContext.run(this);
      }
      catch(Exception ex)
      {
        throw new EpiIllegalStateException(ex.getLocalizedMessage(), ex);
      }
    }
    else
    {
      throw new EpiIllegalStateException(Msg.def.get(Msg.expTimerSchedCN));         
    }
  }

  /**
   * Always returns true; notifyAll wakes the loop out of either wait so it sees the flag at once.
   */
  public synchronized boolean cancel()
  {
    cancelled = true;
    notifyAll();
    return true;
  }

  private synchronized boolean isCancelled()
  {
    return this.cancelled;
  }
}
