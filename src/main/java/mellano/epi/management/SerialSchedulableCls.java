package mellano.epi.management;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.util.HashMap;

/** SerialSchedulableCls class is a basic abstract implementation of the
  * Schedulable interface meant for reuse by other EPI components where 
  * scheduled runs must not overlap: a run is skipped while the previous
  * one is still executing. Sub-classes implement doSerialScheduledTask()
  * instead of doScheduledTask().
  *
  */

public abstract class SerialSchedulableCls extends SchedulableCls implements Schedulable
{
  
  private static final Log        log = LogManagerCls.findLog(SerialSchedulableCls.class);

  private boolean                  m_IsRunning;
  
  /** SerialSchedulableCls constructor.
    * @param aMainSettings - Main hash-map settings for 
    * configuration properties.
    * @throws ManagementException if there is a problem with the
    * specific startup settings
    */
  public SerialSchedulableCls( HashMap aMainSettings ) throws ManagementException
  {
    super(aMainSettings);
    m_IsRunning = false;
  }

  /**
   * Start doSerialScheduledTask provided no other schedule is still running.
   * If a schedule is still running this run is skipped and logged at debug level.
   */
  protected void doScheduledTask() {


    // Check and set happen under this instance's lock, so only one thread enters
    // doSerialScheduledTask. An overlapping run returns at once instead of waiting.
    if( !setIfNotRunning() ) {
        if( log.canLogDebug() )
            log.debug( Msg.def.get(Msg.iterationStillRunningCN, getClass().getName()));
        return;
    }
    try {
        doSerialScheduledTask();
    } finally {
        // Cleared in finally so an exception in the task does not cause every later run to be
        // skipped.
        setIsRunning( false);
    }
  };

  /**
   * Abstract Serial task that this class' schedule is designed to execute.
   */
  protected abstract void doSerialScheduledTask();

  /** 
   * Sets the running flag.
   */
  protected synchronized void setIsRunning(boolean val) {
      m_IsRunning = val;
  }
  /** 
   * Check if another schedule is still running.
   */
  protected boolean getIsRunning() { 
      return m_IsRunning;
  } 

  /**
   * Set running schedule to true if another schedule is not still running.
   * @return True if no other schedule is running.
   */
   protected synchronized boolean setIfNotRunning() {
     // The read and the write happen under one lock. The nested synchronized setIsRunning call
     // re-enters the same monitor.
     if (!getIsRunning()) {
         setIsRunning(true);
         return true;
     } else
         return false;
   }
}
