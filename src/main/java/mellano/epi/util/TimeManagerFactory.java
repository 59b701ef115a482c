package mellano.epi.util;

import mellano.epi.error.SingletonAlreadySetException;

/**
 * This is the TimeManagerFactory.
 * <p>
 * There is single TM that is defined as a static instance An application that wants to override the
 * standard implementation, should provide an implementation of TimeManager (subclass of TimeManager)
 * and set the .set(TimeManager) method.
 */

public class TimeManagerFactory {
  /**
   * A default manager is present from class load; set() can still replace it once.
   */
  private static TimeManager manager = new RoundingSystemTimeManager();
  private static boolean     isSet   = false;

  public static TimeManager get() {
    return manager;
  }

  /**
   * Only the first call succeeds until setNull() clears the flag.
   */
  public static void set(TimeManager manager) throws SingletonAlreadySetException {
    if (isSet) {
      throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN,
                                                         "TimeManagerFactory.manager"));
    }

    TimeManagerFactory.manager = manager;
    isSet = true;
  }

  /** Clears the manager and allows set(TimeManager) to be called again. */
  public static void setNull() {
    // After this, get() returns null until set() is called again.
    manager = null;
    isSet = false;
  }
}
