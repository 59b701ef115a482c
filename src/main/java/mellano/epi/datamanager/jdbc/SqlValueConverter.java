package mellano.epi.datamanager.jdbc;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a value the way it would stand as a literal in an SQL statement. StmtLogger uses it to
 * show statements with their bound values; the base class writes ANSI literals, and a subclass
 * (named by the data store's sqlConverterClass setting) writes a database's own forms.
 */
public class SqlValueConverter {

    /**
     * null gives NULL, numbers as they are, booleans as 1 or 0, dates through formatDate, and
     * anything else as a quoted string with inner quotes doubled.
     */
    public String convertValToSqlFormat(Object val) {
        if (val == null) {
            return "NULL";
        }
        if (val instanceof Number) {
            return val.toString();
        }
        if (val instanceof Boolean) {
            return ((Boolean)val).booleanValue() ? "1" : "0";
        }
        if (val instanceof Date) {
            return formatDate((Date)val);
        }
        return "'" + val.toString().replace("'", "''") + "'";
    }

    protected String formatDate(Date date) {
        return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'";
    }
}
