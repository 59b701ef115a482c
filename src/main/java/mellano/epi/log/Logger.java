package mellano.epi.log;

import mellano.epi.util.AbstractMessage;

import java.util.HashMap;

/** Application to issue logging statements.
*/
public interface Logger {
    /** Initializes this logger with the passed config parameters.
     *  @param initConfig configuration map.
     *  @param formatter initial formatter for the logger.
     */
    void init(HashMap initConfig, Formatter formatter);

    /** Performs a generic MUL logging.
     * @param logFilter log level of the logged message.
     * @param s message to log.  Throwable t will be logged immediately after this.
     * @param t Throwable to log.
     * @param isTrace true if stack trace if associated with the throwable should be printed.
     */
    void log(LogLevel logFilter, String s, Throwable t, boolean isTrace);


    /** Logging method used to output Non-MUL AbstractMessage types.
     * @param logFilter log level of message to log.
     * @param amsg AbstractMessage to localize into a String.
     * @param t exception to log.
     * @param b true to print stack trace of t.
     */
    void log(LogLevel logFilter,AbstractMessage amsg, Throwable t, boolean b);

    /** Logging method used to log a Throwable (Exceptions, Errors).
     * @param t Throwable to be logged.
     */
    void logThrowable(Throwable t);

    /** Sets the formatter for this Logger. */
    void setFormatter(Formatter f);

    /** Gets the formatter associated with this Logger. */
    Formatter getFormatter();
}
