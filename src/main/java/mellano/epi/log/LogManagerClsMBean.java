package mellano.epi.log;

import mellano.epi.management.Configurable;

/**
 * Management view of LogManagerCls. Under the JMX standard MBean convention, the interface name
 * must be the implementing class name plus "MBean". Renaming either side breaks registration as a
 * standard MBean.
 */
public interface LogManagerClsMBean extends Configurable {
        /** Checks whether child filters are enabled. */
        public boolean isChildFiltersEnabled();
        
        /** @see #isChildFiltersEnabled() */
        public void setChildFiltersEnabled(boolean enabled);
        
        /** Checks whether exception logging is enabled. */
        public boolean isExceptionLoggingEnabled();
        
        /** @see #isExceptionLoggingEnabled() */
        public void setExceptionLoggingEnabled(boolean enabled);
        
        /** Gets the name of the default log level. */
        public String getDefaultLogLevel();
        
        /** @see #getDefaultLogLevel() */
        public void setDefaultLogLevel(String levelName);
        
        /** Gets the name of the default logger. */
        public String getDefaultLogger();
        
        /** Gets the name of the default formatter. */
        public String getDefaultFormatter();
        
        /** Lists all logs. */
        public String listAllLogs();
        
        /** Lists the logged exceptions. */
        public String listLoggedExceptions(boolean printStackTrace);
        
        /** Adds an exception class to be logged. */
        public void addLoggedException(String exceptionClassName, boolean printStackTrace);
        
        /** Removes an exception class from the logged exceptions. */
        public void removeLoggedException(String exceptionClassName);
        
        /** Checks whether an exception class is logged. */
        public boolean isExceptionClassLogged(String exceptionClassName);
        
        /** Checks whether per session localization is enabled. */
        public boolean isPerSessionLocalizationEnabled();
} // end interface LogManagerClsMBean
