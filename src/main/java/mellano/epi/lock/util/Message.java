/*
 * Message keeps lock-management message data in a growable byte buffer, with fields either
 * appended at the end or written at fixed positions and read back by position. Multi-byte numbers
 * are stored big-endian. lastBytePosition marks the last used byte, so the size is independent of
 * the buffer's capacity; append methods advance it first and then call checkMessage to grow the
 * array. A key region (keyPosition, keySize) can be compared and hashed in place. useMessage and
 * releaseMessage keep an owner count, forwarded to msgOwner when one is set, and refresh empties
 * the message only once that count is zero.
 */
package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiRunnable;
import mellano.epi.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * General Class of Messages for Lock Management Services
 *
 */
public class Message extends EpiRunnable implements MessageWriter
{
  /**
   * Used only for the duplicate-release warning in releaseMessage.
   */
  private static final Log log = LogManagerFactory.get().find(Message.class);

  /**
   * Lookup table for the hex dump in toString: each byte becomes two uppercase hex characters.
   */
  private final static char[] hexDigits =
      { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
          'E', 'F' };

  /**
   * Shared zero-length buffer for empty messages; the first append replaces it, because
   * checkMessage sees length 0 <= lastBytePosition 0.
   */
  private final static byte[] emptyMessageCN = new byte[0];

  /**
   * Boolean encoding; when reading, only an exact 1 counts as true and any other byte is false.
   */
  public final static byte trueCN = 1;
  public final static byte falseCN = 0;

  public final static int shortSizeCN = 2;
  public final static int intSizeCN = 4;
  public final static int longSizeCN = 8;

  /**
   * Offset from an int's first byte to its last byte (3 for an int, 7 for a long), used as the end
   * index for fixed-position writes.
   */
  protected final static int intSizeLessOneCN = intSizeCN - 1;
  protected final static int longSizeLessOneCN = longSizeCN - 1;

  private static volatile int maxSizeStatistics = 0;
  private static volatile int reallocationTimes = 0;
  /**
   * Counts constructed messages, but only while MessageAgent.hasStatistics is set.
   */
  private static volatile int messageCounter = 0;

  /**
   * Backing buffer; its length is the capacity, which can exceed the used size.
   */
  protected byte[] bytes = null;
  /**
   * Index of the last used byte, -1 when the message is empty; getSize is this plus one.
   */
  protected int lastBytePosition = -1;
  /**
   * Start and length of the key region inside bytes; both stay -1 until they are set.
   */
  protected int keyPosition = -1;
  protected int keySize = -1;

  /**
   * Current number of users, guarded by this object's monitor through the synchronized use and
   * release methods.
   */
  protected int messageOwners = 0;
  /**
   * When set, use and release calls are also forwarded here, and the release result comes from
   * here.
   */
  protected MessageWriter msgOwner = null;

  /**
   * Class-wide counter guarded by synchronized (Message.class) in every constructor, so each
   * message gets a distinct, increasing id.
   */
  private static long msgLogIdCounter = 0L;
  private long msgLogId;

  /**
   * Creates an empty message
   */
  public Message()
  {
    super();
    // Starts on the shared empty buffer; lastBytePosition stays -1, so the size is 0.
    bytes = emptyMessageCN;
    if (MessageAgent.hasStatistics)
    {
      messageCounter++;
    }
    synchronized (Message.class)
    {
      msgLogId = msgLogIdCounter++;
    }
  }

  /**
   * Creates an empty message owned by another writer
   *
   * @param owner MessageWriter, to which use and release calls are delegated
   */
  public Message(MessageWriter owner)
  {
    super();
    bytes = emptyMessageCN;
    if (MessageAgent.hasStatistics)
    {
      messageCounter++;
    }
    msgOwner = owner;
    synchronized (Message.class)
    {
      msgLogId = msgLogIdCounter++;
    }
  }

  /**
   * Creates a message with a byte buffer of the given capacity
   *
   * @param size initial buffer capacity
   */
  public Message(int size)
  {
    super();
    // Only the capacity is set; the size stays 0 until data is appended or setSize is called.
    bytes = new byte[size];
    if (MessageAgent.hasStatistics)
    {
      messageCounter++;
    }
    synchronized (Message.class)
    {
      msgLogId = msgLogIdCounter++;
    }
  }

  /**
   * Creates a message wrapping the given bytes
   *
   * @param i_bytes message content, may be null
   */
  protected Message(byte[] i_bytes)
  {
    super();
    // A null argument gives an empty message; otherwise the caller's array is used without copying
    // and its whole length counts as content, so a 10-byte array gives size 10.
    if (i_bytes == null)
    {
      bytes = new byte[0];
    }
    else
    {
      bytes = i_bytes;
      lastBytePosition = bytes.length - 1;
    }
    if (MessageAgent.hasStatistics)
    {
      messageCounter++;
    }    
    synchronized (Message.class)
    {
      msgLogId = msgLogIdCounter++;
    }
  }

  /**
   * Get the message unique identifier
   * @return long value as the message unique identifier
   */
  public long getMessageLogId()
  {
    return msgLogId;
  }

  /**
   * Does nothing, to control write process.
   * @param isInterrupted is the reselt of the call with true value 
   * if the current thread was interrupted while waiting
   */
  public void preWrite(boolean isInterrupted) throws LockException {}

  /**
   * Writes this message to Socket Stream
   * @param rp Remote Process, to whick message is being written
   * @param dout DataOutputStream, to which message data is being written
   */
  public void write(RemoteProcess rp, DataOutputStream dout)
      throws IOException
  {
    // The frame is a 4-byte big-endian length followed by exactly size bytes, not the full
    // capacity; for example, size 12 in a 20-byte buffer puts 16 bytes on the stream.
    int sz = getSize();
    dout.writeInt(sz);
    dout.write(getMessage(), 0, sz);
    dout.flush();
  }

  /**
   * Does nothing, to control write process.
   * @param status the result of the write operation.
   *   True value means that there were no exceptions, and false -
   *   no some exception was thrown. 
   */
  public void postWrite(boolean status) throws LockException {}

  /**
   * Should lock this message, while it's being written to socket stream
   * @return boolean value, indicates, should lock or not
   */
  public boolean lockForWrite()
  {
    // Returns false, so callers do not lock this message while it is written.
    return false;
  }

  /**
   * Get the data, to write to stream
   * @return byte[] array, to write to stream
   */
  public byte[] getData()
  {
    return getMessage();
  }

  /**
   * Get the data size, expected to write to stream
   * @return int number of bytes to write to stream
   */
  public int getDataSize()
  {
    return getSize();
  }

  /**
   * Each call must be paired with one releaseMessage call; with an owner, the owner's count rises
   * too.
   */
  public final synchronized void useMessage()
  {
    messageOwners++;
    if (msgOwner != null)
    {
      msgOwner.useMessage();
    }
  }

  /**
   * Decrements the count. With an owner, the result is the owner's release. Without one, when
   * withRefresh is set and the count reaches 0, refresh empties the message and true is returned.
   * A release at count 0 changes nothing, logs a duplicate-release warning and returns false.
   */
  public final synchronized boolean releaseMessage(boolean withRefresh)
  {
    if (messageOwners > 0)
    {
      messageOwners--;
      if (msgOwner != null)
      {
        return msgOwner.releaseMessage(withRefresh);
      }
      else if (withRefresh && (messageOwners == 0))
      {
        return refresh();
      }
      return false;
    }
    else
    {
      if (log.canLogWarning())
      {
        log.warning(Msg.def.get(Msg.expDuplicateMessageReleaseCN,
            String.valueOf(getMessageLogId())));
      }
      return false;
    }
  }

  /**
   * Resets the size to 0 only when no owner remains; the buffer and its capacity are kept.
   */
  public synchronized boolean refresh()
  {
    if (messageOwners == 0)
    {
      lastBytePosition = -1;
      return true;
    }
    return false;
  }

  public int getKeyPosition()
  {
    return keyPosition;
  }

  public void setKeyPosition(int position)
  {
    keyPosition = position;
  }

  /**
   * @return int value of the key size
   */
  public int getKeySize()
  {
    return keySize;
  }

  /**
   * @param position is the position in the message byte array,
   *                 in which the message key have been stored
   */
  public void setKeySize(int position)
  {
    // The argument is the position of a 4-byte length field, not the size itself; bytes 00 00 00
    // 05 at that position give keySize 5.
    keySize = bytesToInt(bytes, position);
  }

  public byte[] getKeyBytes()
  {
    return getBytes(keyPosition, keySize);
  }

  /**
   * Compares in place, from the last byte backwards, without copying. A null key or a length
   * mismatch gives false.
   */
  public boolean equalKeys(byte[] key)
  {
    if ((key == null) || (keySize != key.length))
    {
      return false;
    }
    for (int i = keySize - 1, j = keyPosition + i; i >= 0; i--, j--)
    {
      if (key[i] != bytes[j])
      {
        return false;
      }
    }
    return true;
  }

  public int getKeyHashCode()
  {
    // Same polynomial as the static keyHashCode, so equal key bytes hash alike wherever they are
    // stored.
    return keyHashCode(bytes, keyPosition, keySize);
  }

  /**
   * Returns the backing array itself, which may be longer than getSize, so callers must bound
   * reads by getSize as write does.
   */
  public byte[] getMessage()
  {
    return bytes;
  }

  /**
   * The new array becomes the buffer and its whole length counts as content.
   */
  public void setMessage(byte[] newBytes)
  {
    bytes = newBytes;
    lastBytePosition = bytes.length - 1;
  }

  public int getSize()
  {
    return lastBytePosition + 1;
  }

  /**
   * Growing past the capacity allocates a zeroed array and drops the old content; shrinking, or
   * growing within the capacity, only moves the end marker.
   */
  public void setSize(int size)
  {
    lastBytePosition = size - 1;
    checkMessage(false);
  }

  /**
   * With copyData true, the old content is kept when the buffer grows.
   */
  public void setSize(int size, boolean copyData)
  {
    lastBytePosition = size - 1;
    checkMessage(copyData);
  }

  public byte getByte(int position)
  {
    return bytes[position];
  }

  /**
   * The end marker moves first, so checkMessage sees the new last index and grows the buffer to
   * fit.
   */
  public void addByte(byte value)
  {
    // check the capacity
    lastBytePosition++;
    checkMessage(true);
    bytes[lastBytePosition] = value;
  }

  /**
   * Fixed-position writes neither grow the buffer nor change the size; the position must lie
   * within the capacity.
   */
  public void addByte(byte value, int position)
  {
    bytes[position] = value;
  }

  public boolean getBoolean(int position)
  {
    if (bytes[position] == trueCN)
    {
      return true;
    }
    return false;
  }

  public void addBoolean(boolean value)
  {
    // check the capacity
    lastBytePosition++;
    checkMessage(true);

    if (value)
    {
      bytes[lastBytePosition] = trueCN;
    }
    else
    {
      bytes[lastBytePosition] = falseCN;
    }
  }

  public void addBoolean(boolean value, int position)
  {
    if (value)
    {
      bytes[position] = trueCN;
    }
    else
    {
      bytes[position] = falseCN;
    }
  }

  public short getShort(int position)
  {
    // Masking with 0xff stops sign extension; bytes 0x01 and 0xFF give 0x01FF = 511.
    return (short) ((((short) bytes[position + 1]) & 0xff) + ((((short) bytes[position]) & 0xff) << 8));
  }

  public void addShort(short value)
  {
    // check the capacity
    lastBytePosition += shortSizeCN;
    // The low byte goes to the new last index and the high byte goes just before it.
    checkMessage(true);

    bytes[lastBytePosition] = (byte) value;
    value >>>= 8;
    bytes[lastBytePosition - 1] = (byte) value;
  }

  public void addShort(short value, int position)
  {
    bytes[position + 1] = (byte) value;
    value >>>= 8;
    bytes[position] = (byte) value;
  }

  public int getInt(int position)
  {
    return bytesToInt(bytes, position);
  }

  public void addInt(int value)
  {
    // start is the first byte of the new field, captured before the end marker moves.
    int start = lastBytePosition + 1;
    // check the capacity
    lastBytePosition += intSizeCN;
    checkMessage(true);

    intToBytes(bytes, value, start, lastBytePosition);
  }

  public void addInt(int value, int position)
  {
    // Writes the int at a fixed position without growing the buffer or changing the size.
    intToBytes(bytes, value, position, position + intSizeLessOneCN);
  }

  public long getLong(int position)
  {
    // Builds the value 4 bits at a time, so each byte's sign never leaks; bytes 00 00 00 00 00 00
    // 01 2C give 300.
    long number = 0;
    for (int i = position, end = position + longSizeCN; i < end; i++)
    {
      number <<= 4;
      number |= (bytes[i] >> 4) & 0xf;
      number <<= 4;
      number |= bytes[i] & 0xf;
    }
    return number;
  }

  public void addLong(long value)
  {
    int start = lastBytePosition + 1;
    // check the size
    lastBytePosition += longSizeCN;
    checkMessage(true);

    longToBytes(bytes, value, start, lastBytePosition);
  }

  public void addLong(long value, int position)
  {
    longToBytes(bytes, value, position, position + longSizeLessOneCN);
  }

  public byte[] getBytes(int position)
  {
    // Copies from position to the end of the used content; a position equal to the size gives an
    // empty array.
    int size = getSize() - position;
    byte[] newBytes = new byte[size];
    System.arraycopy(bytes, position, newBytes, 0, size);
    return newBytes;
  }

  public byte[] getBytes(int position, int size)
  {
    byte[] newBytes = new byte[size];
    System.arraycopy(bytes, position, newBytes, 0, size);
    return newBytes;
  }

  public byte[] getBytes()
  {
    // Copies only the used content, without the spare capacity.
    int size = lastBytePosition + 1;
    byte[] newBytes = new byte[size];
    System.arraycopy(bytes, 0, newBytes, 0, size);
    return newBytes;
  }

  public void addBytes(byte[] value)
  {
    int start = lastBytePosition + 1;
    // check the capacity
    lastBytePosition += value.length;
    checkMessage(true);

    System.arraycopy(value, 0, bytes, start, value.length);
  }

  public void addBytes(byte[] value, int position)
  {
    int size = value.length;
    int endPos = size + position - 1;
    // Grows the size and buffer only if the write reaches past the current end; writing 4 bytes at
    // position 8 with size 10 gives size 12. Otherwise it overwrites without changing the size.
    if (endPos > lastBytePosition)
    {
      lastBytePosition = endPos;
      checkMessage(true);
    }
    System.arraycopy(value, 0, bytes, position, size);
  }

  /**
   * Copies the first size bytes of value without growing the buffer or changing the size.
   */
  public void addBytes(byte[] value, int position, int size)
  {
    System.arraycopy(value, 0, bytes, position, size);
  }

  public void copyBytes(byte[] outBytes, int outStart, int origStart, int size)
  {
    System.arraycopy(bytes, origStart, outBytes, outStart, size);
  }

  public String getString(int position, int size)
  {
    byte[] newBytes = getBytes(position, size);
    // Decodes with the platform default charset, so the byte count may differ from the character
    // count.
    return new String(newBytes);
  }

  public void addString(String value)
  {
    // Encodes with the platform default charset; the byte length, not the string length, is what
    // gets appended.
    byte[] byteArray = value.getBytes();
    addBytes(byteArray);
  }

  public void addString(String value, int position)
  {
    byte[] byteArray = value.getBytes();
    addBytes(byteArray, position);
  }

  public void addString(String value, int position, int size)
  {
    byte[] byteArray = value.getBytes();
    addBytes(byteArray, position, size);
  }

  public Object getObject(int position)
      throws LockException
  {
    // Reads the 4-byte length prefix written by addObject, then deserializes the bytes that follow
    // it.
    int size = getInt(position);
    position += intSizeCN;
    return deserialize(bytes, position, size);
  }

  public Object getObject(int position, int size)
      throws LockException
  {
    return deserialize(bytes, position, size);
  }

  public int addObject(Serializable value)
      throws LockException
  {
    byte[] byteArray = serialize(value);
    addInt(byteArray.length);
    addBytes(byteArray);
    // Returns the total number of bytes appended; a 50-byte serialized form gives 54.
    return intSizeCN + byteArray.length;
  }

  public int addObject(Serializable value, int position)
      throws LockException
  {
    byte[] byteArray = serialize(value);
    // The length is written before addBytes can grow the buffer, so position plus 4 must already
    // lie within the capacity.
    addInt(byteArray.length, position);
    addBytes(byteArray, position + intSizeCN);
    return intSizeCN + byteArray.length;
  }

  public String toString()
  {
    // Hex dump of the used content only.
    return toString(bytes, 0, lastBytePosition + 1);
  }

  public static byte[] serialize(Serializable obj)
      throws LockException
  {
    try
    {
      // Java serialization into memory; an IOException is rethrown as a LockException.
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      ObjectOutput stream = new ObjectOutputStream(byteStream);
      stream.writeObject(obj);
      return byteStream.toByteArray();
    }
    catch (IOException e)
    {
      throw new LockException(e.toString(), e);
    }
  }

  public static Object deserialize(byte[] buf, int offset, int size)
      throws LockException
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(buf, offset,
          size);
      ObjectInputStream stream = new ObjectInputStream(byteStream);
      // Classes rejected by IoUtil.serialFilterCN make readObject throw an IOException, which is
      // reported below as a LockException.
      stream.setObjectInputFilter(IoUtil.serialFilterCN);
      return stream.readObject();
    }
    catch (IOException e)
    {
      // The message carries a hex dump of the bytes and the cause's text.
      throw new LockException(Msg.def.get(Msg.expDeserializeMsgCN,
          toString(buf, offset, size), e.getMessage()), e);
    }
    catch (ClassNotFoundException e)
    {
      throw new LockException(Msg.def.get(Msg.expDeserializeClassCN,
          toString(buf, offset, size), e.getMessage()), e);
    }
  }

  /**
   * Polynomial hash with multiplier 31 over signed bytes, starting at 0; bytes {1, 2} give 31*1 +
   * 2 = 33, and an empty range gives 0.
   */
  public static int keyHashCode(byte[] key, int offset, int size)
  {
    int h = 0;
    for (int i = offset, n = offset + size; i < n; i++)
    {
      h = 31 * h + key[i];
    }
    return h;
  }

  public static String toString(byte[] buf, int offset, int size)
  {
    char[] buf2 = new char[2 * size];
    for (int i = offset, n = offset + size, j = 0; i < n;)
    {
      // k is the signed byte, but masking each nibble with 0x0F yields the right digits: -1 gives
      // "FF" and 0x2C gives "2C".
      int k = buf[i++];
      buf2[j++] = hexDigits[(k >>> 4) & 0x0F];
      buf2[j++] = hexDigits[k & 0x0F];
    }
    return new String(buf2);
  }

  /**
   * Unlike toString, this decodes the bytes as text using the default charset.
   */
  public static String toRealString(byte[] buf, int offset, int size)
  {
    byte[] newBytes = new byte[size];
    System.arraycopy(buf, offset, newBytes, 0, size);
    return new String(newBytes);
  }

  public static String toString(byte[] buf)
  {
    return toString(buf, 0, buf.length);
  }

  protected boolean checkMessage(boolean copyData)
  {
    // Grows only when the last index falls outside the array, and only to exactly lastBytePosition
    // + 1. With copyData false the new array is all zeros. Returns true when it reallocated.
    if (bytes.length <= lastBytePosition)
    {
      byte[] newBytes = new byte[lastBytePosition + 1];
      if (copyData == true)
      {
        System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
      }
      bytes = newBytes;
      return true;
    }
    return false;
  }

  public static byte booleanToByte(boolean value)
  {
    if (value)
    {
      return trueCN;
    }
    return falseCN;
  }

  public static boolean byteToBoolean(byte value)
  {
    if (value == trueCN)
    {
      return true;
    }
    return false;
  }

  /**
   * Static form of getShort for any array.
   */
  public static short bytesToShort(byte[] buf, int position)
  {
    return (short) ((((short) buf[position + 1]) & 0xff) + ((((short) buf[position]) & 0xff) << 8));
  }

  public static int bytesToInt(byte[] buf, int position)
  {
    // Big-endian from 4 bytes: 00 00 01 00 gives 256, and FF FF FF FF gives -1.
    int number = 0;
    for (int i = position, end = position + intSizeCN; i < end; i++)
    {
      number <<= 4;
      number |= (buf[i] >> 4) & 0xf;
      number <<= 4;
      number |= buf[i] & 0xf;
    }
    return number;
  }

  public static void intToBytes(byte[] buf, int number)
  {
    intToBytes(buf, number, 0, intSizeLessOneCN);
  }

  public static void intToBytes(byte[] buf, int number, int start, int end)
  {
    // Fills from end back to start, shifting 8 bits each step, so the end - start + 1 low-order
    // bytes are stored big-endian.
    for (int i = end; i > start; i--)
    {
      buf[i] = (byte) number;
      number >>>= 8;
    }
    buf[start] = (byte) number;
  }

  /**
   * Same scheme as intToBytes; a span of 8 bytes holds the whole long.
   */
  public static void longToBytes(byte[] buf, long number, int start, int end)
  {
    for (int i = end; i > start; i--)
    {
      buf[i] = (byte) number;
      number >>>= 8;
    }
    buf[start] = (byte) number;
  }

  /**
   * Writes two bytes big-endian at start and start + 1.
   */
  public static void addShort(byte[] byteArray, short number, int start)
  {
    byteArray[start + 1] = (byte) number;
    number >>>= 8;
    byteArray[start] = (byte) number;
  }

  // LOCK messages
  public final static byte successResponseCN = 1;
  public final static byte failureResponseCN = 2;
  public final static byte unknownResponseCN = 3;
}
