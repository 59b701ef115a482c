package mellano.epi.log;

/**
 * Loggers test for this subtype with instanceof and pass the throwable here instead of appending
 * its stack trace themselves.
 */
public interface FormatterThrowable extends Formatter
{
   /**
     * Format the message and throwable with the given filter level into the output buffer.
     *
     * @param output_buf the buffer to append the formatted message to
     * @param filter the level of the message
     * @param msg the message to format
     * @param t the throwable to include, may be <code>null</code>
     */
   void format( StringBuffer output_buf, LogLevel filter, String msg, Throwable t );
}
