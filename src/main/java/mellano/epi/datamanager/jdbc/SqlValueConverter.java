package mellano.epi.datamanager.jdbc;

import java.sql.Clob;
import java.sql.SQLException;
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
     * anything else as a quoted string with inner quotes doubled; a Clob's text is read through
     * the driver, which may fail.
     */
    public String convertValToSqlFormat(Object val) throws SQLException {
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
        if (val instanceof Clob) {
            Clob clob = (Clob)val;
            val = clob.getSubString(1, (int)clob.length());
        }
        return "'" + val.toString().replace("'", "''") + "'";
    }

    protected String formatDate(Date date) {
        return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'";
    }
}
