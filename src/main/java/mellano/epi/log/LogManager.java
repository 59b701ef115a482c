package mellano.epi.log;

import java.util.List;

/**
 * Provides general operations for LogManagerCls
 *
 */
public interface LogManager {
    /** Property name controlling whether mellano core logging requests are routed
     * through APM's logging system.
    */
    static final String s_HandleMellanoCoreLogging = "HandleMellanoCoreLogging";


    /** Property name controlling whether Mellano Core exception logging is enabled.
     */
    static final String s_AllowMellanoCoreExceptions = "MellanoCoreExceptionLoggingEnabled";

    /** Exception logging levels such as listed in mellano.epi.log.LogLevel. */
    static final String s_ExceptionLoggingLevel = "ExceptionLoggingLevel";

    /** Finds the default log. */
    Log find();

    /** Finds using hierarchical resolution of domain-class.
     * Class c should be the class for which log is needed.
     */
    Log find( Class c );

    /** Finds using hierarchical resolution of domain-facility. */
    Log find( String facility );

    /** Same as find(Class), except that instead of the ordinary regular EPI domain,
     * "performance" is used instead.
     */
    Log findPerformance( Class c );

    /**
     * Suppresses the internal logging of MUL exceptions.
     * @param isSuppressed true to suppress the logging of exceptions.
     * @return boolean the previous state of exception logging.
     * @see #isExceptionLoggingSuppressed
     */
    boolean setExceptionLoggingSuppressed(boolean isSuppressed);

    /**
     * Suppresses the internal logging of specified MUL exceptions.
     * @param isSuppressed true to suppress the logging of exceptions.
     * @param exceptions List of exceptions that logging will be suppressed for.
     * @return boolean the previous state of exception logging.
     * @see #isExceptionLoggingSuppressed
     */
    boolean setExceptionLoggingSuppressed(boolean isSuppressed, List exceptions);

    /**
     * Gets whether the internal logging of MUL exceptions should be suppressed.
     * @return boolean true if the logging of exceptions is suppressed.
     * @see #setExceptionLoggingSuppressed
     */
    boolean isExceptionLoggingSuppressed();

    /**
     * @param exceptionClass class for which you want to determine if it is logged
     * @return true if a LoggedException or LoggedRuntimeException should log the specified class.
     */
    boolean isExceptionLoggable(String exceptionClass);

    /** Gets whether per session localization is enabled. */
    boolean isPerSessionLocalizationEnabled ();
}
