/*
 * Holds the single LockServerManager for the process. set may be called once and throws
 * SingletonAlreadySetException afterwards, while get throws SingletonNotSetException until a
 * manager is set.
 */
package mellano.epi.lock.server;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;
import mellano.epi.lock.Msg;

public class LockServerManagerFactory {

  private static LockServerManager manager = null;

  public static LockServerManager get() {

    // ClassCache.clearCache calls get, so it fails until a manager is set.
    if (manager == null) {
      throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN, "LockServerManagerFactory.manager"));
    }
    return manager;
  }

  public static void set(LockServerManager manager) throws SingletonAlreadySetException {

    if (LockServerManagerFactory.manager != null) {
      throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN,
          "LockServerManagerFactory.manager"));
    }
    LockServerManagerFactory.manager = manager;
  }

}
