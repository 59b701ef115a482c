package mellano.epi.datamanager.jdbc;

/**
 * Implements creation of statements, including outer joins
 * for MSSql.
 * 
 */
public class MsSqlDialectStmtCls implements SqlDialectStmt {
	
	//building the "from" part of the SQL statement 
	StringBuffer fromClause = new StringBuffer();
	 

	/**
	 * marks a table with an alias.<p>
	 */ 
	@Override
	public void addTableNameAndAlias(String tbName) {
		// Every fragment ends with a space, so keywords appended next stay separated. Calls must
		// come in SQL order: table, LEFT OUTER JOIN, table, ON, condition, AND...
		fromClause.append(tbName + " ");
	}

	/**
	 * "left outer join" clause part for MS Sql.
	 */
	@Override
	public void addOuterJoin() {
		fromClause.append("LEFT OUTER JOIN ");
	}

	/**
	 * Adding a new join condition to the clause.
	 */
	@Override
	public void addOuterClause(String clause) {
		fromClause.append(clause + " ");
	}
	
	/**
	 * adds the "ON" clause
	 */
	@Override
	public void addOn() {
		fromClause.append("ON ");
	}

	/**
	 * adds the "AND" clause
	 */
	@Override
	public void addAnd() {
		fromClause.append("AND ");
	}	

	/**
	 * Adding the "where" clause.
	 * @param clauses a list of clauses to be attached to the where clause.
	 */
	@Override
	public void addWhereBody(String clauses) {
		// The leading space separates WHERE from the last fragment.
		fromClause.append(" WHERE " + clauses);
	} 

	/**
	 * Returning the entire statement as a string. 
	 */
	@Override
	public String toString() {
		// Returns everything appended so far, in call order.
		return fromClause.toString(); 
	}

}
