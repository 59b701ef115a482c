/*
 * Represents one locked object on the server. It is created by ClassCache.findForLock and owns its
 * own ServerLock. Equality and hash code come from the ServerLockableKey, so two instances with
 * the same class id and key bytes compare equal. toString builds a readable name once and keeps
 * it.
 */
package mellano.epi.lock.server;

import mellano.epi.lock.Lock;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.Msg;
import mellano.epi.lock.ServerLock;
import mellano.epi.lock.util.Message;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

public final class ServerLockable implements Lockable {

  private static final Log log = LogManagerFactory.get().find(ServerLockable.class);

  final ServerLockableKey lockableKey;

  String name;

  final ServerLock lock;

  ServerLockable(ServerLockableKey key) {

    this.lockableKey = key;
    this.lock = new ServerLock(this);
  }

  public Lock getLock() {

    return lock;
  }

  public ServerLock getServerLock() {

    return lock;
  }

  public byte[] getMarshalledKey() {

    return lockableKey.getKey();
  }

  public boolean equals(Object obj) {

    if (obj == null || !(obj instanceof ServerLockable)) {
      return false;
    }

    return lockableKey.equals(((ServerLockable) obj).lockableKey);
  }

  public int hashCode() {

    return lockableKey.hashCode;
  }

  public String toString() {

    // If deserializing the key bytes fails for any reason, the raw bytes are formatted instead.
    // The class name comes from ClassCache by class id.
    if (name == null) {
      byte[] lockKey = lockableKey.getKey();
      String keyStr;
      try {
        keyStr = String.valueOf(Message.deserialize(lockKey, 0, lockKey.length));
      } catch (Throwable ignored) {
        keyStr = Message.toString(lockKey);
      }
      name = Msg.def.get(Msg.ServerLockableNameCN, ClassCache.getCacheName(lockableKey.classId), keyStr);
    }

    return name;
  }

}
