package mellano.epi.util;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a shared util that allows multiple users to schedule/run their
 * tasks without the need to create a new timer for each user.
 */
public class SharedTimer
{
  private static Object s_Mutex = new Object();
  private static Log s_Log = LogManagerFactory.get().find(SharedTimer.class);
  
  private static Timer s_Timer;
  /**
   * Stays true once cancel() has stopped a timer; every later schedule call only logs a warning.
   */
  private static boolean s_WasCancelled;

  /**
   * @see #schedule(TimerTask, long, long)
   */
  public static void schedule(TimerTask task, long delay)
  {
    schedule(task, delay, -1);
  }

  /**
   * Schedule a task
   * 
   * @param task
   *          The tasl to schedule
   * @param delay
   *          The delay or startup time (first time the task is run).
   * @param period
   *          The interval or preiod between each recurring run.
   *          <P>
   *          If the value is zero or negative the task runs only once.
   */
  public static void schedule(TimerTask task, long delay, long period)
  {
    // Held across both the cancel check and the scheduling, so cancel() cannot run between them.
    synchronized (s_Mutex)
    {
      if (s_WasCancelled)
      {
        logCancelWarning(task);
        return;
      }

      // A zero or negative period means a single run; Timer rejects a non-positive period for
      // repeating tasks.
      if (period <= 0)
      {
        getTimer().schedule(task, delay);
      }
      else
      {
        getTimer().schedule(task, delay, period);
      }
    }
  }

  private static void logCancelWarning(TimerTask task)
  {
    if (s_Log.canLogWarning())
    {
      String m = Msg.def.get(Msg.wrnSharedTimerWasCancelledCN, 
                             String.valueOf(task));
      s_Log.warning(m);
    }
  }

  /**
   * Created lazily on first use; the mutex is reentrant, so calls from schedule() do not block.
   */
  private static Timer getTimer()
  {
    synchronized (s_Mutex)
    {
      if (s_Timer == null)
      {
        // Daemon thread, so the timer never keeps the JVM alive.
        s_Timer = new Timer("APM Shared Timer", true);
      }
    }

    return s_Timer;
  }

  /**
   * Cancel the timer.
   * <p>
   * @note Any re-schedule will log the appropriate error message
   */
  public static void cancel()
  {
    synchronized (s_Mutex)
    {
      if (s_Timer != null)
      {
        s_Timer.cancel();
        s_Timer = null;

        // Set cancel flag as schedule after cancel is a bug that the trigers
        // the warning message shown in logCancelWarning().
        s_WasCancelled = true;
      }
    }
  }
}
