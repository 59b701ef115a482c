package mellano.epi.util;

/**
 * Helpers for working with exceptions.
 */
public class ExceptionUtil
{
  /**
   * Returns the stack trace of the throwable as one string.
   */
  public static String getStackTrace(Throwable t)
  {
    return IoUtil.getStackTrace(t);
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
