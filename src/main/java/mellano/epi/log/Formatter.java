package mellano.epi.log;

import java.util.HashMap;

/**
 * Formats log messages.
 *
 * @see LogManager
 * @see Logger
 * @see FormattedLogger
 */

public interface Formatter
{
   /**
     * Format the message with the given filter level into the output buffer.
     *
     * @param output_buf the buffer to append the formatted message to
     * @param filter the level of the message
     * @param msg the message to format
     */
    void format( StringBuffer output_buf, LogLevel filter, String msg );

    /**
     * Initialize this formatter.  This request is such that
     * this formatter can be reconfigurable.
     *
     * @param initial_config_data
     *        any initial configurable data that can be passed on
     *        to the formatter.
     */
    void init( java.util.HashMap initial_config_data );
}
