package mellano.epi.datamanager.jdbc;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Oracle literals: dates are written with TO_DATE in the pattern of SqlDialect.formatStr.
 */
public class OracleSqlValueConverter extends SqlValueConverter {

    protected String formatDate(Date date) {
        return "TO_DATE('" + new SimpleDateFormat(SqlDialect.formatStr).format(date)
                + "', 'MM/DD/YYYY HH24:MI:SS')";
    }
}
