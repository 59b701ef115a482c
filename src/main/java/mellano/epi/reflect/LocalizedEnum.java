package mellano.epi.reflect;

import java.util.Locale;

/**
 * Common interface for enumerated classes that can be localized.
 */
public interface LocalizedEnum extends Enum
{
  /** Returns localized enum String for display to UI */
  public String toString(Locale l);
}
