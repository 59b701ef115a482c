/*
 * Contract for sending an int, a byte array or a writer's output, each returning a boolean, plus a
 * shutdown check.
 */
package mellano.epi.lock.util;

import mellano.epi.lock.LockException;

public interface SocketSender {
  public boolean send(int i) throws LockException;
  public boolean send(byte[] array) throws LockException;
  public boolean send(MessageWriter writer) throws LockException;
  public boolean isShutDown();
}
