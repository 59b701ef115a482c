package mellano.epi.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/**
 * Cross-Jdk version compatibilty helper
 * 
 */
public abstract class JdkCompatibilityHelper {

  /**
   * Creates an Integer based on the int argument n
   * 
   * @param n the non-object int to create the Integer from
   * @return Integer an object containing the int argument
   */
  public abstract Integer makeInteger(int n);
  
  /**
   * Creates an Double based on the double argument n
   * 
   * @param n the non-object double to create the Double from
   * @return Double an object containing the double argument
   */
  public abstract Double makeDouble(double n);
  
  /**
   * Creates an Long based on the long argument n
   * 
   * @param n the non-object long to create the Long from
   * @return Long an object containing the long argument
   */
  public abstract Long makeLong(long n);
  
  /**
   * Creates an Short based on the short argument n
   * 
   * @param n the non-object short to create the Short from
   * @return Short an object containing the short argument
   */
  public abstract Short makeShort(short n);
  
  /**
   * Creates an Float based on the float argument n
   * 
   * @param n the non-object float to create the Float from
   * @return Float an object containing the float argument
   */
  public abstract Float makeFloat(float n);
  
  /**
   * Creates an Byte based on the byte argument n
   * 
   * @param n the non-object byte to create the Byte from
   * @return Byte an object containing the byte argument
   */
  public abstract Byte makeByte(byte n);
  
  /**
   * Creates an Character based on the char argument n
   * 
   * @param n the non-object char to create the Character from
   * @return Character an object containing the char argument
   */
  public abstract Character makeCharacter(char n);
  
  /**
   * Get a non-null String version of the BigDecimal
   * without scientific notation.
   * 
   * @param bd The BigDecimal to return a non-null version of
   * @return The non-null String version.  If bd is null
   * an empyty string will be returned.
   * 
   */
  public abstract String toPlainString(BigDecimal bd);
  
  /** 
   * @return a byte[] containing the bytes of a jar file for the given File objects 
   * @throws IOException 
   * @throws FileNotFoundException 
   */
  public abstract byte[] getJarredBytes(File[] clsFiles) throws FileNotFoundException, IOException;

  /** 
   * @return a byte[] containing the bytes of a jar file for the given Pack200 byte array
   */
  public abstract byte[] unpackBytes(byte[] pack200Bytes) throws IOException;
  
  /**
   * @return a JdkHelperAtomicBoolean implementation
   */
  public abstract JdkHelperAtomicBoolean createAtomicBoolean();
  
  /**
   * @return a JdkHelperAtomicInteger implementation
   */
  public abstract JdkHelperAtomicInteger createAtomicInteger();
  
  /**
   * @return a JdkHelperAtomicInteger implementation
   * @param value Create an atomic int with this value.
   */
  public abstract JdkHelperAtomicInteger createAtomicInteger(int value);
  
  /**
   * @return the current thread's id
   */
  public abstract String getCurrentThreadId();

  /**
   * @return the number argument n expressed with leading zeros as a string and padded
   * to the length specified
   */
  public abstract String padWithLeadingZeros(Number n, int l);
  
  /**
   * @return a concurrent hash map JdkHelperConcurrentHashMap
   */
  public abstract JdkHelperConcurrentHashMap createConcurrentHashMap();
  
  /**
   * @return a concurrent-reader hash map JdkHelperConcurrentHashMap
   */
  public abstract JdkHelperConcurrentHashMap createConcurrentReaderHashMap();

  /**
   * @return a map implementation JdkHelperCacheMap
   */
  public abstract JdkHelperCacheMap createCacheMap();

  /** throws FileNotFoundException, IOException */
  protected static byte[] readFileIntoByteAr(File f)
      throws FileNotFoundException, IOException {
    // The buffer starts at the file length and grows if the file is longer; an empty file gives an
    // empty array.
    final int len = (int) f.length();
    final ByteArrayOutputStream contents = new ByteArrayOutputStream(len);
    final InputStream is = new BufferedInputStream(new FileInputStream(f));
    try
    {
      final byte[] buf = new byte[8192];
      int n;
      while ((n = is.read(buf)) != -1)
      {
        contents.write(buf, 0, n);
      }
    }
    finally
    {
      // Closing happens in finally, so the stream is released even when read throws.
      closeInputStream(is);
    }
    return contents.toByteArray();
  }
  
  /**
   * Close failures are printed and swallowed, so they never replace an exception already thrown by
   * the read and never discard a completed result.
   */
  private static void closeInputStream(InputStream inputStream)
  {
    try
    {
      if (inputStream != null)
      {
        inputStream.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
