package mellano.epi.datamanager.jdbc;

/**
 * this interface allows control over the building of statements in sql. for switching between different sql standards
 */

public interface SqlDialectStmt {
    /**
     * Instances come from SqlDialect.creatNewOuterJoinStmt, so each dialect supplies its own
     * outer-join syntax.
     */
    public void addTableNameAndAlias(String tablename);

    public void addOuterJoin();

    public void addOuterClause(String var);

    public void addOn();

    public void addAnd();

    public void addWhereBody(String var);

    public String toString();
}
