package mellano.epi.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells whether something happens for the first time in this JVM, e.g. to
 * log a warning only once.
 */
public class FirstTime
{
  private static final Set seen = new HashSet();

  /**
   * Returns true on the first call for a class and key, false on every later one.
   */
  public static boolean isFirst(Class cls, String key)
  {
    synchronized (seen) {
      return seen.add(cls.getName() + '#' + key);
    }
  }

  private FirstTime() {}
}
