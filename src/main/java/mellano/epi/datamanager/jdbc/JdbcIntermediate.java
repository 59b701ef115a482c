/*
 * Declares what the JDBC layer needs from a stored object: table and column names, write
 * dependency order, null checks, load time, and moving attribute values between it and JDBC
 * statements.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.Intermediate;
import mellano.epi.reflect.Attribute;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Interface that is implemented by the JDBC node interface
 *
 */
public interface JdbcIntermediate extends Intermediate {

	boolean setLoadTime(long queryTime);

	String getTableName();

	String getColumnName(Attribute atr);

	int getDependencyOrder();

	boolean isNull(Attribute atr);

    /**
     * Like JDBC result set columns, i counts from 1.
     */
    void setAttribute(ResultSet rs, int i, Attribute atr) throws SQLException;

	void setParameter(PreparedStatement pstmt, int i, Attribute atr) throws SQLException;
	
}
