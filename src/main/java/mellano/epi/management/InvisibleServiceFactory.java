/*
 * Static holder for the single InvisibleService. set accepts one instance and refuses any other
 * until setNull clears it. get throws instead of returning null when none is set.
 */
package mellano.epi.management;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

public class InvisibleServiceFactory
{
  public static final String serviceNameCN = "Shutdown Service";

  private static InvisibleService invService;

  private InvisibleServiceFactory()
  {
  }

  public static InvisibleService get()
  {
    if (invService == null)
    {
      throw new SingletonNotSetException(Msg.def.get(Msg.errSingletonNotSetForServiceCN, InvisibleService.class.getName(), serviceNameCN));
    }
    return invService;
  }

  public static void set(InvisibleService invService) throws SingletonAlreadySetException
  {
    if (InvisibleServiceFactory.invService != null)
      throw new SingletonAlreadySetException(Msg.def.get(Msg.errSingletonAlreadySetCN, InvisibleService.class.getName()));
    InvisibleServiceFactory.invService = invService;
  }

  /**
   * Lets a later set succeed; InvisibleServiceCls calls this when it unregisters.
   */
  public static void setNull()
  {
    invService = null;
  }
}
