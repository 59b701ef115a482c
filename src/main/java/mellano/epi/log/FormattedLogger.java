package mellano.epi.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Logger that uses a Formatter to format log messages.
 *
 * @see BasicFormatter
 */
public abstract class FormattedLogger
    implements Logger
{
    private Formatter formatter = null;

    /**
     * Specifies a formatter to use with the log messages.
     *
     * @param f
     *        the formatter to set
     *
     * @see BasicFormatter
     * @see LogManager
     */
    public void setFormatter(Formatter f)
    {
        // Stored as given, with no null check; only init replaces null with a BasicFormatter.
        formatter = f;
    }


    /**
     * Returns the formatter used to format the log messages.
     *
     * @return the formatter in use
     */
    public Formatter getFormatter()
    {
        return formatter;
    }

    /**
     * Initialize this logger.
     * @param initial_config_data
     *        any initial configurable data that can be passed on
     *        to the logger.
     * @param thisFormatter
     *        the formatter to use; a BasicFormatter is used if <code>null</code>
     */
    public void init( HashMap initial_config_data, Formatter thisFormatter )
    {
        // The formatter is set before childInit runs, so subclasses can rely on getFormatter
        // during their own setup.
        if (thisFormatter == null)
        {
            formatter = new BasicFormatter();
        }
        else
        {
            formatter = thisFormatter;
        }

        // do any local init down the line...
        //
        childInit(initial_config_data);
    }

    protected abstract void childInit( HashMap initialConfigData );

    /**
     * Get the current stack trace.
     * <p>When we really want to know where something in this thread is.
     */
    public String getStackTrace()
    {
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter( sw );
         String msg =
            LINE_SEP
            + Msg.def.get( Msg.strStackTraceCN );

         Exception e = new Exception();
         e.printStackTrace( pw );

         // The first printed line names the Exception itself. The frame list starts after the
         // first separator, and its first frame is this method.
         String s = sw.toString();
         sw.getBuffer().setLength( 0 );
         int index = s.indexOf( LINE_SEP );
         // With "\r\n" as the separator, LINE_SEP_LEN is 2, so both characters are skipped.
         if ( index != -1 )
         {
            // skip the first line, which only names the exception
            //
            return msg + s.substring( index + LINE_SEP_LEN );
         }
         else
         {
            return "\n" + msg + s;
         }
    }

    private static String LINE_SEP = System.getProperty( "line.separator" );

    /**
     * Must stay below LINE_SEP. Static fields initialize in textual order, so LINE_SEP would still
     * be null here otherwise.
     */
    private static int LINE_SEP_LEN = LINE_SEP.length();
}
