package mellano.epi.datamanager;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Represents the JDBC configuration of a retrieval Statement{@link java.sql.Statement}.
 * This includes things like fetchDirection, fetchSize, maxRows, queryTimeout, maxFieldSize.
 * See {@link java.sql.Statement} for a description of this attributes. 
 * <br> The default constructor create a QueryConfiguration that does not change
 * the default JDBC configuration of statements.
 * @see QueryCursor
 */
public class QueryConfiguration implements Serializable, Cloneable
{	private static final long serialVersionUID = 1L;

	private static final Log log = LogManagerCls.findLog(QueryConfiguration.class);
	
	/**
	 * -1 means "not set": apply() skips every negative value, so the statement keeps its driver
	 * default for that setting.
	 */
	private int fetchSize = -1;
	private int maxRows = -1;
	private int queryTimeout = -1;
	private int maxFieldSize = -1;
	private int fetchDir = -1;

	/**
	 * @see Statement#setFetchDirection
	 * @param direction
	 */
	public void setFetchDirection(int direction) {this.fetchDir = direction;}
	/**
	 * @see Statement#getFetchDirection
	 */
	public int getFetchDirection() {return fetchDir;}

	/**
	 * See {@link Statement#setFetchSize}
	 * @param rows
	 */
	public void setFetchSize (int rows) {fetchSize = rows;}
	/**
	 * See {@link Statement#getFetchSize}
	 */
	public int getFetchSize() {return fetchSize;}

	/**
	 * See {@link Statement#setMaxRows}
	 * @param max
	 */
	public void setMaxRows (int max) {maxRows = max;}
	/**
	 * See {@link Statement#getMaxRows}
	 */
	public int getMaxRows() {return maxRows;}

	/**
	 * See {@link Statement#setQueryTimeout}
	 * @param seconds
	 */
	public void setQueryTimeout (int seconds) {queryTimeout = seconds;}
	/**
	 * See {@link Statement#getQueryTimeout}
	 */
	public int getQueryTimeout() {return queryTimeout;}

	/**
	 * See {@link Statement#setMaxFieldSize}
	 * @param max
	 */
	public void setMaxFieldSize (int max) {maxFieldSize = max;}
	/**
	 * See {@link Statement#getMaxFieldSize}
	 */
	public int getMaxFieldSize() {return maxFieldSize;}

	/**
	 * apply the this configuration to a Statement{@link Statement}.
	 * Negative settings are left unchanged on the statement.
	 * @param sql
	 * @throws SQLException
	 */
	public void apply(Statement sql) throws SQLException
	{	if (fetchSize >= 0)
   			sql.setFetchSize(fetchSize);
   		// Each setting is applied only when it is zero or more. Zero is passed on, and for
   		// maxRows, queryTimeout and maxFieldSize JDBC treats zero as "no limit".
   		if (maxRows >= 0)
   			sql.setMaxRows(maxRows);
   		if (queryTimeout >= 0)
   			sql.setQueryTimeout(queryTimeout);
   		if (maxFieldSize >= 0)
   			sql.setMaxFieldSize(maxFieldSize);
   		if (fetchDir >= 0)
   			sql.setFetchDirection(fetchDir);
	}	
	
	/**
	 * get the configuration toString, a long string representing the all the configurations settings.
	 */
	public String toString()
	{	return Msg.def.get(
				Msg.queryConfInfoCN,
				""+fetchSize,
				""+maxRows,
				""+queryTimeout,
				""+maxFieldSize,
				""+fetchDir
			);
	}
	/**
	 * Used by the infrastructure to make a clone copy of the QueryConfiguration.
	 * This method creates a new instance of the QueryConfiguration with the same content.
	 * If the QueryConfiguration is modified, the cloned object remains unchanged.
	 * @return a QueryConfiguration copy.
	 */
	public QueryConfiguration clone() {
		// This class implements Cloneable and has only int fields, so super.clone() gives a fully
		// independent copy.
		try {
			return (QueryConfiguration) super.clone();
		} catch (Exception ex) {
			// The catch only wraps an unexpected clone failure as an unchecked exception; callers
			// need not handle CloneNotSupportedException.
			throw new EpiIllegalStateException(ex.getLocalizedMessage(), ex);
		}
	}
}
