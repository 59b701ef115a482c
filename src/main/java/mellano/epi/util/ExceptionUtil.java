package mellano.epi.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for working with exceptions.
 */
public class ExceptionUtil
{
  /**
   * Returns the stack trace of the throwable as printStackTrace writes it.
   */
  public static String getStackTrace(Throwable t)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /**
   * Sets the cause of the throwable and returns the throwable, so it can be thrown in one statement.
   */
  public static <T extends Throwable> T initCause(T t, Throwable cause)
  {
    t.initCause(cause);
    return t;
  }

  private ExceptionUtil() {}
}
