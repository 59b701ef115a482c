package mellano.epi.datamanager.jdbc;

/**
 * Implement Oracle special syntax of outer joins. This will be used as part of
 * a data store sql statement generation.
 * Each instance of this type is to be used for one statement only, and then discarded.
 */
public class OracleSqlDialectStmtCls implements SqlDialectStmt {
	
	/**
	 * Each table name is followed by ", ". toString cuts the last one off.
	 */
	private StringBuffer fromClause = new StringBuffer();
	private StringBuffer whereClause = new StringBuffer("WHERE ");

	/**
	 * Indicates whether or no we are at the first outer clause
	 */
	private boolean firstOuterClause = true;

	/**
	 * Add a table name and a map name to the FROM clause.
	 * @param tbName the name of the table to be added
	 */
	@Override
	public void addTableNameAndAlias(String tbName) {
		// Update Sql statement
		fromClause.append(tbName + ", ");
	}

	/**
	 * add some outer join code.
	 */
	@Override
	public void addOuterJoin() {
		// do nothing.
	}

	/**
	 * add outer join, for specified clause
	 * @param clause the body of the "outer clause", i.e. this is typically parent or child join condition.
	 */
	@Override
	public void addOuterClause(String clause) {
		/**
		 * Everything must be on the where clause.
		 * Each clause that gets added (usually child or parent) must
		 * have the (+) token appended to it.
		 */
		if (firstOuterClause) {
			// The "(+)" goes at the end of the clause, so the clause must end with the column on
			// the side that may have no matching row.
			whereClause.append(clause + "(+) ");
			firstOuterClause = false;
		}
		else {
			whereClause.append("AND " + clause + "(+) ");
		}
	}
	
	/**
	 * add outer join on
	 */
	@Override
	public void addOn() {
		//do nothing.
		
	}

	/**
	 * add outer join and
	 */
	@Override
	public void addAnd() {
		//do nothing.
		
	}
	
	
	/**
	 * add where body, please use the "add*" above to add more conditions to the FROM clause.
	 * @param clauses
	 */
	@Override
	public void addWhereBody(String clauses) {
		// The body is prefixed with AND, so at least one outer clause must be added first.
		whereClause.append("AND " + clauses);

	}

	/**
	 * Get the from list followed by the where clause.
	 * @return from list and where clause string    
	 */
	public String toString() {
        // At least one table must have been added. Otherwise the length is below 2 and substring
        // throws.
        String stmt = fromClause.substring(0, fromClause.length() - 2) + " " + whereClause.toString();	
		return stmt; 
	}
	
}
