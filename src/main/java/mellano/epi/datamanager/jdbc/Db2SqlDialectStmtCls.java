package mellano.epi.datamanager.jdbc;

/**
 * <p/>
 *
 * Title: Datamanager Core</p>
 * <p/>
 * Description: This implementation of SqlDialectStmt for db2 provides a container
 * which separates the from and where clause additions. This can be extended for additional
 * functionality if required.</p>
 *
 */
public class Db2SqlDialectStmtCls implements SqlDialectStmt {
    private StringBuffer fromClause = new StringBuffer();
    /**
     * The first outer clause follows "WHERE " directly; later ones are joined with AND.
     */
    private StringBuffer whereClause = new StringBuffer("WHERE ");
    private boolean firstOuterClause = true;

    public Db2SqlDialectStmtCls() {

    }

  /**
   * Method addTableNameAndAlias
   *
   * @param tbName String
   */
  public void addTableNameAndAlias(String tbName) {
    // Each name is followed by ", "; toString drops the last two characters, so at least one table
    // must be added or substring throws StringIndexOutOfBoundsException.
    fromClause.append(tbName+", ");
  }

  /**
   * Method addOuterJoin
   */
  public void addOuterJoin() {
  }

  /**
   * Method addOuterClause
   *
   * @param clause String
   */
  public void addOuterClause(String clause) {
      if(firstOuterClause){
          whereClause.append(clause+"(+) ");
          firstOuterClause = false;
      }else {
        whereClause.append("AND "+clause+"(+) ");
      }
  }

  /**
   * Method addOn
   */
  public void addOn() {
  }

  /**
   * Method addAnd
   */
  public void addAnd() {
  }

  /**
   * Method addWhereBody
   *
   * @param clauses String
   */
  public void addWhereBody(String clauses) {
    // AND is always prefixed, so at least one outer clause must come before the where body.
    whereClause.append("AND "+clauses);
  }

  /**
   * Method toString
   *
   * @return String
   */
  public String toString() {
    String stmt = fromClause.substring(0, fromClause.length()-2)+" " +whereClause.toString();
    return stmt;
  }
}
