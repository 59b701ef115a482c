/*
 * Puts one set of print, println, flush, close and checkError calls in front of either a
 * PrintStream or a PrintWriter, so marshalling code can write to either target. Each constructor
 * rejects null and sets only its own field. Every method then forwards to the stream if it is set,
 * otherwise to the writer. Text passes through unchanged: nothing is added, buffered or converted
 * beyond what the wrapped object does itself.
 */
package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
* This is an abstraction of the standard PrintStream class so that we can pass a PrintWriter
* downstream
*
*/

public class OutputSource
{

  /**
   * Exactly one of these two fields is non-null. They are set only by the constructors, so the
   * target never changes after construction.
   */
  private PrintStream stream = null;
  private PrintWriter write = null;

  /**
  * Create an output source that writes to the given PrintStream.
  */

  public OutputSource(PrintStream aStream)
  {
    // This check keeps stream non-null, because every method falls through to write whenever
    // stream is null.
    if(aStream==null)
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "aStream" ) );
    stream = aStream;
  }

  /**
  * Create an output source that writes to the given PrintWriter.
  */

  public OutputSource(PrintWriter aStream)
  {
    if(aStream==null)
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "aStream" ) );
    write = aStream;
  }

  public void print(int item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  public void print(long item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  public void print(boolean item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  public void print(char item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  public void print(double item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  /**
   * A null array makes the wrapped PrintStream or PrintWriter throw NullPointerException, unlike
   * print(String), which prints "null".
   */
  public void print(char[] item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  public void print(String item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  public void print(float item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  /**
   * The object is written through String.valueOf, so null prints as "null" and other objects print
   * their toString().
   */
  public void print(Object item)
  {
    if(stream != null)
      stream.print(item);
    else
      write.print(item);
  }

  public void println(int item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println(long item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println(boolean item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println(char item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println(double item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println(char[] item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println(String item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println(float item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println(Object item)
  {
    if(stream != null)
      stream.println(item);
    else
      write.println(item);
  }

  public void println()
  {
    if(stream != null)
      stream.println();
    else
      write.println();
  }

  /**
   * After close, later prints do not throw. The wrapped object only records the failure, which
   * checkError reports.
   */
  public void close()
  {
    if(stream != null)
      stream.close();
    else
      write.close();
  }

  public void flush()
  {
    if(stream != null)
      stream.flush();
    else
      write.flush();
  }

  /**
   * PrintStream and PrintWriter swallow IOExceptions, so this flush-and-check call is the only way
   * callers learn that a write failed.
   */
  public boolean checkError()
  {
    if(stream != null)
      return(stream.checkError());
    else
      return(write.checkError());
  }
}
