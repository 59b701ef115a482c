/*
 * Holds a replaceable, process-wide LocaleManager that returns the JVM default locale, ignoring
 * the flag, until setLocaleManager swaps it.
 */
package mellano.epi.util;

import java.util.Locale;

public class LocaleManagerFactory {
	private static LocaleManager s_localeManager = new LocaleManager() {
        public Locale getLocale(boolean sessionsEnabled) {
        	return Locale.getDefault();
        }
    };
    
    protected static LocaleManager get() {
        return s_localeManager;
    }
    
    public static void setLocaleManager(LocaleManager l) {
        s_localeManager = l;
    }
}
