/*
 * Base for EpiTimer tasks; schedule links the timer, so the task's cancel can stop it.
 */
package mellano.epi.management;

public abstract class EpiTimerTask implements Runnable
{
  private EpiTimer theTimer;

  public abstract void run();

  public boolean cancel()
  {
    if(theTimer != null)
      return theTimer.cancel();
    return true;
  }

  void setTimer(EpiTimer timer)
  {
    this.theTimer = timer;
  }
}
