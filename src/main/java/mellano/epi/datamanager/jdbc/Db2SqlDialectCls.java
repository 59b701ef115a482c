package mellano.epi.datamanager.jdbc;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.Attribute;
import mellano.epi.session.EpiSessionContext;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * <p/>
 *
 * Title: Datamanager Core</p>
 * <p/>
 * Description: This is the implementation of the SqlDialect for db2.</p>
 * <p/>
 */
public class Db2SqlDialectCls extends SqlDialectCls implements SqlDialect {
    private static final String concatOperatorCN = " || ";

    //TBD Need to check whether in DB2 select for update is the fastest way
    //to perform table-level locking.
    private static final String forUpdateCN = " FOR UPDATE WITH RS";
    
    public DbType getDbType() {
        return DbType.db2CN;
    }

    public String buildSelectStmtForChkConstrnt(JdbcIntermediate obj,
            Attribute[] wantedAtrs, Attribute[] constraints,
            String partialWhereExpr) throws SQLException {
        // This overload always adds the row lock clause.
        return buildSelectStmtForChkConstrnt(obj, wantedAtrs, constraints, partialWhereExpr, true);
    }
    
    /**
     * The clause order is fixed: constraint conditions, then partialWhereExpr in parentheses, then
     * the lock clause, which must stay last. Null or empty partialWhereExpr adds nothing. With
     * "a=1" and lock true the tail is " AND (a=1) FOR UPDATE WITH RS".
     */
    public String buildSelectStmtForChkConstrnt(JdbcIntermediate obj,
            Attribute[] wantedAtrs, Attribute[] constraints,
            String partialWhereExpr, boolean lock) throws SQLException {
    	String extraSQL = " ";
    	StringBuffer stmt = null;
        if (partialWhereExpr != null && !partialWhereExpr.equals("")) {
        	extraSQL += ("AND (" + partialWhereExpr + ")");
        }
        stmt = new StringBuffer();
    	StringBuffer whereBuf = new StringBuffer();
    	buildWhereExpression(whereBuf, obj, constraints);

        if (lock) {
            extraSQL+=forUpdateCN;
        }
    	buildSelectStatement(stmt, obj, wantedAtrs, whereBuf);
        stmt = new StringBuffer(stmt.toString());
		stmt.append(extraSQL);
		return stmt.toString();
    }
    
        public void concat(String lhs, String rhs, StringBuffer buf) {
                if (lhs == null)
                        throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(
                                        mellano.epi.datamanager.Msg.expInvArgCN, "lhs"));

                if (rhs == null)
                        throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(
                                        mellano.epi.datamanager.Msg.expInvArgCN, "rhs"));
                                        
                if (buf == null)
                        throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(
                                        mellano.epi.datamanager.Msg.expInvArgCN, "buf"));

                // Only lhs is wrapped in coalesce, so a null lhs counts as an empty string while a
                // null rhs still makes the result null. concat("a", "b") gives "coalesce( a, '')
                // || b".
                buf.append("coalesce( ");
                buf.append(lhs);
                buf.append(", ''");
                buf.append(")");
                buf.append( concatOperatorCN);
                buf.append(rhs);
        }
        
     public String getFormattedDate(Date date) {
        if (date == null)
            throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(
                    mellano.epi.datamanager.Msg.expInvArgCN, "date"));

        // The date is shifted to the database timezone before formatting. The Java pattern HH and
        // the SQL pattern HH24 both use a 24-hour clock, so the two formats match field by field.
        final EpiSessionContext esc = EpiSessionContext.getCurrentSession();
        date = esc.javaTimeToDbTime(date);

        final SimpleDateFormat format = esc
                .getDateFormat("MM/dd/yyyy HH:mm:ss");
        return (" TO_DATE('" + format.format(date)+"', 'MM/DD/YYYY HH24:MI:SS')");
    }
    
	public SqlDialectStmt creatNewOuterJoinStmt() {
		return new Db2SqlDialectStmtCls();
	}
	
	/**
	 * The inner query keeps the first pageEndIndex rows and numbers them from 1; the outer filter
	 * drops rows numbered up to pageBeginIndex. Begin 20 and end 30 return rows 21 to 30, so the
	 * begin index is exclusive and the end index inclusive.
	 */
	public String monitorBuildPagingQuery(String columnList, String fromList,
			String whereClause, String orderByClause, int pageBeginIndex,
			int pageEndIndex, List bindParams) {
		
		// fetch the first pageEndIndex rows, then skip the rows before the page
		return "select * from (" +
		"select a.*, rownumber() over() as ROW_NUM from ( " +
		"select distinct " + columnList + " from " + fromList + " " + whereClause + " " + orderByClause 
		+ " fetch first " 
		+ pageEndIndex + " rows only) a" 
		+ " ) as b where b.ROW_NUM > " + pageBeginIndex + " optimize for " + pageEndIndex + " rows";

	}
	
	  /**
	   * This method can be used to append any initial details onto the insert statement
	   * that will be used when performing an 'insert..select' into a column that is an
	   * outer join field 
	   * @param sqlBuffer the String contents of the insert statement before the select
	   */
		public void sqlFilterBuildLHSBeforeOp(StringBuffer sqlBuffer, String lhs) {
		    // Db2 only appends the lhs
			sqlBuffer.append(lhs);
		}

	  /**
	   * This method can be used to append any initial details onto the insert statement
	   * that will be used when performing an 'insert..select' into a column that is an
	   * outer join field 
	   * @param sqlBuffer the String contents of the insert statement before the specified
	   *                  lhs is appended
	   */
		public void sqlFilterBuildLHSAfterOp(StringBuffer sqlBuffer, String lhs) {
		    // Db2 only appends the lhs
			sqlBuffer.append(lhs);
		}
		
	  /**
	   * Reads the clob column as a plain string.
	   */
	public String epiClobGetString(ResultSet rs, int index) throws SQLException {
		// Clob columns are read with getString, not through a Clob object.
		return rs.getString(index);
	}

	public Object epiClobGetClob(Connection conn, String data)
			throws SQLException {
        return null;
    }
	
	  /**
	   * Always returns null for DB2.
	   */
	public Blob epiBlobGetBlob(Connection conn, byte[] data) throws SQLException {
		return null;
	}
	
        /**
         * Returns the schema name
         * @param connection db2 connection
         * @return schema name of the connection
         */
        public String getSchemaName(Connection connection) throws SQLException {
        	// The schema is the connection user name in upper case; a null connection gives null.
        	String retValue = null;
        	if (connection != null)
        		retValue = connection.getMetaData().getUserName().toUpperCase();
            return retValue;
        }
    /**
     * @param connection 
     * @param url the database URL
     * @return catalog name (always null)
     * @throws SQLException
     */
    public String getCatalogName(Connection connection, String url) throws SQLException
    {
        return null;
    }
	
  /**
   * {@inheritDoc}
   */
	public String getBlockBeginToken() {
		return "BEGIN ATOMIC\n";
	}

  /**
   * {@inheritDoc}
   */
	public String getBlockEndToken() {
		return "END";
	}

  /**
   * {@inheritDoc}
   */
	public String getSystemProcPrefix() {
		return null;
	}
  /**
   * {@inheritDoc}
   */
	public String getTempTablePrefix() {
        return null;
	}
  /**
   * {@inheritDoc}
   */
  public String getTestConnectionStmt() {
    // WHERE 1=0 reads no rows; the statement only proves the connection can run a query.
    return "SELECT count(*) FROM SYSCAT.TABLES WHERE 1=0";
  }
  
  /**
   * {@inheritDoc}
   */
  public String[] getDbInfo(Connection con) throws SQLException
  {
      DatabaseMetaData metadata = con.getMetaData();
      String url = metadata.getURL();
      String [] ret = new String[4];
      ret[0] = url;
      //jdbc:db2://hostName:portNum/dataBase
      final int x1 = url.indexOf("://");
      if (x1> 0) {
          final int x2 = url.indexOf(':', x1+1);
          if (x2 > 0) {
              ret[1] = url.substring(x1+3, x2);
              final int x3 = url.indexOf("/", x2+1);
              if (x3 > 0) {
                  ret[2] = url.substring(x3+1);
              }
          }
      }
      ret[3] = metadata.getUserName();
      return ret;
  }
  
  /**
   * {@inheritDoc}
   */
  public void addHints(StringBuffer sqlBuffer, String[] hints)
  {
      // Each "?" marker, in order, gets the hint at the same index; a null hint leaves its marker
      // untouched, and more markers than hints throws.
      for (int i=0, count=0;; count++) {
          
          i = sqlBuffer.indexOf("?", i+1);
          if (i < 0) break;
          
          if (count >= hints.length) {
              throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "hints"));
          }
          if (hints[count]==null) continue;
          
          StringBuffer hintBuffer = new StringBuffer();
          hintBuffer.append(" selectivity ");
          hintBuffer.append(hints[count]);
          final String hint=hintBuffer.toString();
          sqlBuffer.insert(i+1, hint);
          // Skips past the inserted text so it is not rescanned. "a = ?" with hint "0.1" becomes
          // "a = ? selectivity 0.1".
          i += hint.length();
      }
  }

    @Override public String getQueryForNonEmptyTable(String table, String pkField) {
        // One row is enough to show the table is not empty.
        return "select " + pkField + " from " + table + " fetch first 1 rows only";
    }

}
