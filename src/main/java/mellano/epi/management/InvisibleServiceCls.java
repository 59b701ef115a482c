/*
 * Collects shutdown callbacks and runs them when the service shuts down; its scheduled task does
 * nothing. register publishes this instance through InvisibleServiceFactory so other code can
 * reach it, and unregister clears it.
 */
package mellano.epi.management;

import mellano.epi.error.SingletonAlreadySetException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InvisibleServiceCls extends ServiceableCls
  implements InvisibleServiceClsMBean, InvisibleService, Registerable, Unregisterable
{
  /**
   * Callbacks run in the order they were added; a callback added twice runs twice.
   */
  private List shutDownCallbacks = new ArrayList();

  public InvisibleServiceCls(HashMap initialSettings) throws ManagementException
  {
    super(initialSettings);
  }

  protected void doScheduledTask()
  {

  }

  public void register() throws ManagementException
  {
    try
    {
      InvisibleServiceFactory.set(this);
    }
    catch (SingletonAlreadySetException sase)
    {
      // The factory rejects the set when another instance is already registered.
      throw new ManagementException(Msg.def.get(Msg.errSettingInvServiceCN, toString()), sase);
    }
  }

  public void unregister()
  {
    InvisibleServiceFactory.setNull();
  }

  public void addShutDownCallback(ShutDownCallback cb)
  {
    shutDownCallbacks.add(cb);
  }

  protected void shutdown()
  {
      Iterator callbacks = shutDownCallbacks.iterator();
      while(callbacks.hasNext())
      {
        ShutDownCallback scb = (ShutDownCallback)callbacks.next();
        // A callback that throws stops the remaining ones from running, since nothing here catches
        // it.
        scb.execute();
      }
  }


}
