package mellano.epi.lock.util.db;

import mellano.epi.lock.Msg;

import java.sql.SQLException;

/**
 * This class provides constants and helper methods for building SQL strings.
 *
 */
public abstract class Sql {
  /**
   * Instantiates a new sql.
   */
  private Sql() {
  }

  /**
   * Returned by getSqlErrorMsg when it is given no exception.
   */
  private static final String nullSqlErrorCN = "Unknown Sql exception.";

  public static final String selectCN = "SELECT ";

  public static final String insertCN = "INSERT INTO ";

  public static final String updateCN = "UPDATE ";

  public static final String deleteCN = "DELETE ";

  public static final String fromCN = " FROM ";

  public static final String andCN = " AND ";

  public static final String whereCN = " WHERE ";

  public static final String openParenCN = " ( ";

  public static final String closeParenCN = " ) ";

  public static final String commaCN = ", ";

  public static final String valuesCN = " ) VALUES ( ";

  public static final String quoteCN = "'";

  public static final String equalsCN = " = ";

  public static final String notEqualsCN = " != ";

  public static final String setCN = " SET ";

  public static final String sysDateCN = " SYSDATE ";

  public static final String forUpdateCN = " FOR UPDATE ";

  public static final String nullCN = " NULL ";

  public static final String equalNullCN = " IS NULL ";

  public static final String notEqualNullCN = " IS NOT NULL ";

  public static final String nullStringCN = "";

  public static final String notExistsCN = " NOT EXISTS ";

  public static final String constStrCN = "'1'";

  public static final String orderByCN = " ORDER BY ";

  public static final String ascCN = " ASC ";

  /**
   * These placeholder fragments are meant for SQL run through prepared statements, where values
   * are bound rather than inlined.
   */
  public static final String equalsQuestionCN = " =? ";

  public static final String notEqualsQuestionCN = " !=? ";

  public static final String bindAttrCN = " ? ";

  /**
   * Gets the sql string.
   * 
   * @param value the value
   * 
   * @return the sql string
   */
  public static String getSqlString(String value) {
    // A null value becomes the bare NULL keyword. Otherwise embedded single quotes are doubled, so
    // it's becomes 'it''s'.
    if (value == null)
      return nullCN;
    else
      return quoteCN + value.replace(quoteCN, "''") + quoteCN;
  }

  /**
   * Gets the equal to str.
   * 
   * @param value the value
   * 
   * @return the equal to str
   */
  public static String getEqualToStr(String value) {
    // A null value yields IS NULL, because "= NULL" never matches a row in SQL.
    if (value == null)
      return equalNullCN;
    else
      return equalsCN + quoteCN + value.replace(quoteCN, "''") + quoteCN;
  }

  /**
   * Gets the not equal to str.
   * 
   * @param value the value
   * 
   * @return the not equal to str
   */
  public static String getNotEqualToStr(String value) {
    // A null value yields IS NOT NULL, for the same reason as getEqualToStr.
    if (value == null)
      return notEqualNullCN;
    else
      return notEqualsCN + quoteCN + value.replace(quoteCN, "''") + quoteCN;
  }

  /**
   * Getter for sql error message.
   * 
   * @param sqe
   *                the sql exception
   * 
   * @return String, sql errorMessage
   */
  public static String getSqlErrorMsg(SQLException sqe) {
    if (sqe != null) {
      StringBuffer errBuf = new StringBuffer(sqe.getClass().getName());
      // The text starts with the first exception's class name, then adds one state/message/code
      // entry per exception in the getNextException chain.
      while (sqe != null) {
        errBuf.append( Msg.def.get( Msg.sqlErrorMsgCN, 
            sqe.getSQLState(), 
            sqe.getMessage(), 
            "" + sqe.getErrorCode()) );
        sqe = sqe.getNextException();
      }
      return errBuf.toString();
    }
    return nullSqlErrorCN;
  }
}
