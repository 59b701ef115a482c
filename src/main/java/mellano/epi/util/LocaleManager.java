/*
 * Supplies a Locale, given whether sessions are enabled.
 */
package mellano.epi.util;

import java.util.Locale;

public interface LocaleManager {
	public Locale getLocale(boolean sessionsEnabled);
}
