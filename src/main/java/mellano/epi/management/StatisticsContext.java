package mellano.epi.management;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The context for a statistics report command.
 * 
 */
public class StatisticsContext {

    /**
     * Thread Local Storage for a SimpleDateFormat as it is not thread safe.
     */
    private static ThreadLocal s_DateFormatTls = new ThreadLocal();

    /**
     * Get the date format to use for this context. Calls
     * {@link #getStandardDateFormat()} unless overriden.
     *
     * @return the format
     */
    public DateFormat getDateFormat() {
        return getStandardDateFormat();
    }
    
    /**
     * The standard date format for a service. Uses 24 hour time format.
     * Not a fixed length output.
     *
     * @return the date format
     */
    public static DateFormat getStandardDateFormat() {
        // Each thread creates its own SimpleDateFormat on first use and keeps it afterwards,
        // because instances are not thread-safe.
        DateFormat retval = (DateFormat)s_DateFormatTls.get();
        if (retval == null) {
            retval = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            s_DateFormatTls.set(retval);
        }
        return retval;
    }
    
    /**
     * Get a fixed length integer
     * @param value The integer value
     * @param len The fixed length
     * @return The resulting string of length len
     */
    public static String fixToString(int value, int len) {
        return fixToString(String.valueOf(value),len);
    }
    /**
     * Get a fixed length long
     * @param value The long value
     * @param len The fixed length
     * @return The resulting string of length len
     */
    public static String fixToString(long value, int len) {
        return fixToString(String.valueOf(value),len);
    }
    /**
     * Get a fixed length double
     * @param value The double value; note that it uses {@link String#valueOf(double)} and therefore may be truncated
     * @param len The fixed length
     * @return The resulting string of length len
     */
    public static String fixToString(double value, int len) {
        return fixToString(String.valueOf(value),len);
    }
    /**
     * Get a fixed length string. If the object has more string than len it is trimmed (substring)
     * @param value The string value
     * @param len The fixed length
     * @return The resulting string of length len
     */
    public static String fixToString(String value, int len) {
        // A null value is treated as empty, so it becomes len spaces.
        if (value == null) value = "";
        // For example, "12345" with len 3 gives "123", and "ab" with len 4 gives "ab" followed by
        // two spaces. A negative len makes substring throw.
        int diff = len - value.length();
        if (diff < 0) {
            return value.substring(0,len);
        } else if (diff > 0) {
            // too short, pad with spaces
            StringBuffer buf = new StringBuffer(value);
            // A do-while is safe here because diff is at least 1.
            do {
                buf.append(' ');
            } while (--diff > 0);
            return buf.toString();
        }
        return value;
    }

}
