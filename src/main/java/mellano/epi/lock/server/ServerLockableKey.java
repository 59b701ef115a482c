/*
 * Identifies a locked object by class id and marshalled key bytes. Its hash code is supplied by
 * the creator rather than computed from the bytes.
 */
package mellano.epi.lock.server;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Arrays;

public final class ServerLockableKey {
  private static final Log log = LogManagerFactory.get().find(ServerLockableKey.class);

  final int classId;

  final int hashCode;

  final byte[] key;

  ServerLockableKey(int i_classId, byte[] i_key, int i_hashCode) {

    this.key = i_key;
    this.classId = i_classId;
    this.hashCode = i_hashCode;

  }

  public boolean equals(Object obj) {

    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }

    if (obj instanceof ServerLockableKey) {
      ServerLockableKey other = (ServerLockableKey) obj;
      if (this.classId == other.classId) {
        return Arrays.equals(this.key, other.key);
      } else {
        return false;
      }
    }

    // Objects of other types decide equality themselves, so a lookup object that recognizes this
    // key can match it in a HashMap.
    return obj.equals(this);
  }

  public int hashCode() {

    return this.hashCode;
  }

  public int getClassId() {

    return this.classId;
  }

  public byte[] getKey() {

    return this.key;
  }

}
