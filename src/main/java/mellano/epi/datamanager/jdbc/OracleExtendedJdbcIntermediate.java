/*
 * Wraps another JdbcIntermediate so that each row read through it also carries Oracle's rowid and,
 * optionally, ora_rowscn pseudo columns. Attributes declared by the wrapped object's class are
 * forwarded to it, the two pseudo-column attributes are stored in this object's own fields, and
 * any other attribute raises EpiIllegalStateException. The static helpers append the pseudo-column
 * attributes to an attribute array and splice the matching select items into a query just before
 * its first "from", qualifying them with a table alias when one can be found.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * use the ORACLE rowid pseudo column for restore
 * 
 * as an option, if the table supports SCN, then also extended with the ora_rowscn pseudo column and restore
 * as a long
 */
class OracleExtendedJdbcIntermediate
	implements JdbcIntermediate, JdbcIntermediateExtension
{
	private final JdbcIntermediate jdbc;
	/**
	 * When true, the rowid column is given the ROWID_ALIAS both in getColumnName and in the query
	 * built by extend.
	 */
	private final boolean nested;
	
    private String rowId;
    private long rowScn;
    
	/**
	 * Every dispatch below compares attributes to these two constants by identity (==), not by
	 * equals.
	 */
	private static final Attribute ROWID_ = Attribute.requireAttribute(OracleExtendedJdbcIntermediate.class, "RowId");
	private static final Attribute ROWSCN_ = Attribute.requireAttribute(OracleExtendedJdbcIntermediate.class, "RowScn");
	private static final String ROWID_NAME = "rowid";
	/**
	 * The leading space matters: appending it turns "rowid" into "rowid ora_rowid", a column
	 * followed by its alias.
	 */
	private  static final String ROWID_ALIAS = " ora_rowid";
	private static final String ROWSCN_NAME = "ora_rowscn";
	
	/**
	 * recieved an actual generic jdbc-inter where fields to be extended
	 */
	public OracleExtendedJdbcIntermediate(JdbcIntermediate jdbc, boolean nested)
	{
		this.jdbc = jdbc;
		this.nested = nested;
	}
    
    public String getRowId()
	{
		return rowId;
	}
    public void setRowId(String rowId)
	{
		this.rowId = rowId;
	}
    
	public long getRowScn()
	{
		return rowScn;
	}
	public void setRowScn(long rowScn)
	{
		this.rowScn = rowScn;
	}

	public long getLoadTime()
	{
		return jdbc.getLoadTime();
	}

	public String getTableName()
	{
		return jdbc.getTableName();
	}

	public String getColumnName(Attribute attribute)
	{
		// Exact class match only, so an attribute declared in a superclass of the wrapped object's
		// class is not forwarded and ends in the exception below.
		if (attribute.getDeclaringClass() == jdbc.getClass())
		{
			return jdbc.getColumnName(attribute);
		}
		else if (attribute == ROWID_)
		{
			String rowidString = getRowIdColumnName(jdbc); // UNDONE: cash this???
			if (nested)
			{
				rowidString += ROWID_ALIAS; // UNDONE: fix/correct for the oracle parameterized view
			}
			return rowidString;
		}
		else if (attribute == ROWSCN_)
		{
			return getRowScnColumnName(jdbc);
		}	
		throw new EpiIllegalStateException(Msg.def.get(
			Msg.errUnsupportedAttributeCN, attribute.toString()));
	}

	public int getDependencyOrder()
	{
		return jdbc.getDependencyOrder();
	}

	public boolean isNull(Attribute attribute)
	{
		if (attribute.getDeclaringClass() == jdbc.getClass())
		{
			return jdbc.isNull(attribute);
		}
		else if (attribute == ROWID_)
		{
			// rs.getString yields null for SQL NULL, so a NULL rowid read by setAttribute is
			// reported here.
			return (rowId == null);
		}
		else if (attribute == ROWSCN_)
		{
			// rowScn is a primitive long; under JDBC, getLong turns an SQL NULL into 0, so this
			// attribute can never report null.
			return false; // not nullable... UNDONE: check for 0?
		}
		throw new EpiIllegalStateException(Msg.def.get(
			Msg.errUnsupportedAttributeCN, attribute.toString()));
	}

	public void setAttribute(ResultSet rs,
		int index, Attribute attribute) throws SQLException
	{
		if (attribute.getDeclaringClass() == jdbc.getClass())
		{
			jdbc.setAttribute(rs, index, attribute);
		}
		else if (attribute == ROWID_)
		{
			rowId = rs.getString(index);
		}
		else if (attribute == ROWSCN_)
		{
			rowScn = rs.getLong(index); // UNDONE: Is long enough???
		}
		else
		{
			throw new EpiIllegalStateException(Msg.def.get(
				Msg.errUnsupportedAttributeCN, attribute.toString()));
		}
	}

	public void setParameter(PreparedStatement pstmt,
		int index, Attribute attribute) throws SQLException
	{
		if (attribute.getDeclaringClass() == jdbc.getClass())
		{
			jdbc.setParameter(pstmt, index, attribute);
		}
		else if (attribute == ROWID_)
		{
			pstmt.setString(index, rowId);
		}
		else if (attribute == ROWSCN_)
		{
			pstmt.setLong(index, rowScn); // UNDONE: Is long enough???
		}
		else
		{
			throw new EpiIllegalStateException(Msg.def.get(
				Msg.errUnsupportedAttributeCN, attribute.toString()));
		}
	}

	public boolean setLoadTime(long queryTime)
	{
		return jdbc.setLoadTime(queryTime);
	}

// extension specific operations
    
    JdbcIntermediate getJdbc()
    {
    	return jdbc;
    }
    
    static Attribute[] addRowId(Attribute[] intAtrs)
    {
    	// Rowid goes last, so extend emits its select item after every attribute that was already
    	// present.
    	Attribute[] ret = new Attribute[intAtrs.length + 1];
    	System.arraycopy(intAtrs, 0, ret, 0, intAtrs.length);
    	ret[intAtrs.length] = ROWID_;
    	return ret;
    }
    
    static Attribute[] addRowIdAndScn(Attribute[] intAtrs)
    {
    	Attribute[] ret = new Attribute[intAtrs.length + 2];
    	System.arraycopy(intAtrs, 0, ret, 0, intAtrs.length);
    	ret[intAtrs.length] = ROWID_;
    	ret[intAtrs.length + 1] = ROWSCN_;
    	return ret;
    }
    
    static String getRowIdColumnName(JdbcIntermediate jdbc)
    {
		return appendPrefix(jdbc, ROWID_NAME);
    }

    static String getRowScnColumnName(JdbcIntermediate jdbc)
    {
		return appendPrefix(jdbc, ROWSCN_NAME);
    }
    
    static String getRowIdColumnName(String query)
    {
		return appendPrefix(query, ROWID_NAME);
    }

    static String getRowScnColumnName(String query)
    {
		return appendPrefix(query, ROWSCN_NAME);
    }
    
	static String extend(String sql, Attribute[] intAtrs, boolean nested)
	{
		// Only the first "from" counts, found case-insensitively; ix <= 0 rejects a query with no
		// "from" or one that starts with it.
		String lsql = sql.toLowerCase();
		int ix = lsql.indexOf("from");
		if (ix <= 0)
		{
			throw new EpiIllegalStateException(Msg.def.get(
				Msg.errUnsupportedSqlCN, sql));
		}
		--ix;
		// Step back over the whitespace before "from" so the new items attach directly to the last
		// select item; for "select a.x from t a", ix moves from 11 to 9.
		for (; (ix >= 0) && Character.isWhitespace(sql.charAt(ix)); --ix) {}
		StringBuilder buffer = new StringBuilder(sql.length() + 64);
		buffer.append(sql.substring(0, ix + 1));

		// Attributes other than the two pseudo columns add nothing, and the items follow intAtrs
		// order.
		for (int i = 0; i < intAtrs.length; ++i)
		{
			Attribute atr = intAtrs[i];
			// If the first column is "a.x", this appends ", a.rowid", or ", a.rowid ora_rowid"
			// when nested.
			if (atr == ROWID_)
			{
				String rowidString =
					OracleExtendedJdbcIntermediate.getRowIdColumnName(sql);
				if (nested)
				{
					rowidString += ROWID_ALIAS; // UNDONE: fix/correct for the oracle parameterized view
				}
				buffer.append(", ").append(rowidString);
			}
			else if (atr == ROWSCN_)
			{
				String rowscnString =
					OracleExtendedJdbcIntermediate.getRowScnColumnName(sql);
				buffer.append(", ").append(rowscnString);
			}
		}
		// Reattaches the skipped whitespace and the rest of the query, giving "select a.x, a.rowid
		// from t a".
		buffer.append(sql.substring(ix + 1));
				
		return buffer.toString();
	}
	
	/**
	 * Qualifies with the last word before the first comma of the table name, e.g. "emp e, dept d" gives
	 * "e.rowid"; with no comma, or a comma at index 0, the name stays bare.
	 */
	private static String appendPrefix(JdbcIntermediate jdbc, String colName)
    {
		String tableName = jdbc.getTableName();
		int ix = tableName.indexOf(',');
		if (ix > 0)
		{
			String first = tableName.substring(0, ix).trim();
			// When the part before the comma has no space, lastIndexOf gives -1, so the whole name
			// is kept; for example, "emp, dept" gives "emp.rowid".
			return first.substring(first.lastIndexOf(' ') + 1) + '.' + colName;
		}
		return colName;
    }
	
	private static String appendPrefix(String query, String colName)
    {
		String firstCol =
			OracleSqlDialectCls.getFirstColumnName(query);
		// The qualifier is the text before the first dot: "a.x" gives "a.rowid", while no dot or a
		// leading dot leaves the name bare.
		int ix = firstCol.indexOf('.');
		if (ix > 0)
		{
			return firstCol.substring(0, ix) + '.' + colName;
		}
		return colName;
    }

	/**
	 * Reads the value from the object that holds it: the wrapped object for its own attributes,
	 * otherwise this wrapper (rowid and rowscn), through the attribute's accessor.
	 */
	public Object getValue(Attribute atr, boolean isConstraint)
	{
		// This local deliberately shadows the field so that one accessor call serves both cases.
		JdbcIntermediate jdbc;
		if (atr.getDeclaringClass() == this.jdbc.getClass())
		{
			jdbc = this.jdbc;
		}
		else
		{
			jdbc = this;
		}
		AttributeAccessor accessor = atr.getAccessor(); // UNDONE: bag it ?
		return accessor.get(jdbc);
	}
}
