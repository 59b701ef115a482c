package mellano.epi.lock.util;

import mellano.epi.lock.LockException;

import java.io.DataOutputStream;
import java.io.IOException;

public interface MessageWriter
{
  /**
   * Used for making some pre-write processing 
   * depending on the stage of write operation.
   * It is called directly on the stage of writing to socket,
   * but it could be called also from other points,
   * depending on application logic, before an object, 
   * which implements MessageWriter, is put to the queue.
   * @param isInterrupted is the reselt of the call with true value 
   * if the current thread was interrupted while waiting
   */
  public void preWrite(boolean isInterrupted) throws LockException;

  /**
   * Writes this message to Socket Stream
   * @param rp Remote Process, to whick message is being written
   * @param dout DataOutputStream, to which message data is being written
   */
  public void write(RemoteProcess rp, DataOutputStream dout)
      throws IOException;

  /**
   * Used for making some post-write processing 
   * depending on the stage of write operation.
   * It is called directly on the stage of writing to socket,
   * but it could be called also from other points,
   * depending on application logic, before an object, 
   * which implements MessageWriter, is put to the queue.
   * @param status the result of the write operation.
   *   True value means that there were no exceptions, and false -
   *   no some exception was thrown. 
   */
  public void postWrite(boolean status) throws LockException;

  /**
   * Should lock this message, while it's being written to socket stream
   * @return boolean value, indicates, should lock or not
   */
  public boolean lockForWrite();

  /**
   * Get the data, to write to stream
   * @return byte[] array, to write to stream
   */
  public byte[] getData();

  /**
   * Get the data size, expected to write to stream
   * @return int number of bytes to write to stream
   */
  public int getDataSize();


  public void useMessage();

  public boolean releaseMessage(boolean withRefresh);
}
