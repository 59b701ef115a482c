/*
 * Maps the lock-server registry table to static JDBC helpers that register a node, promote a
 * backup to active, mark a node dead, read the active and backup rows, and write or read heartbeat
 * timestamps. Each method builds its SQL from the shared column-name constants and runs it through
 * a DbConnector. Each one closes its statement or result before returning, except
 * selectAllBackups, which hands its open result to the caller. Status is stored as a one-letter
 * code, and two converters translate it to and from LockServerStatus. Several selects use FOR
 * UPDATE, so their row locks last as long as the caller's transaction on the connection. insert
 * writes the heartbeat column only when asked to, and hasHeartbeatField reports whether that
 * column exists in the schema.
 */
package mellano.epi.lock.recovery.db;

import mellano.epi.lock.Msg;
import mellano.epi.lock.recovery.LockServerStatus;
import mellano.epi.lock.util.db.DbConnector;
import mellano.epi.lock.util.db.DbResult;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines the TABLE_BPM_LM_SERVER table.
 */
public abstract class LM_SERVER {

  /**
   * Shared logger; every method checks the level before building debug text, so the string
   * concatenation is skipped when debug is off.
   */
  private static final Log log = LogManagerFactory.get().find(LM_SERVER.class);


  /** Table base name */
  public static final String
    tbName = "TABLE_BPM_LM_SERVER";

  // column names
  public static final String
    NODE_ID = "NODE_ID",
    NODE_NAME = "NODE_NAME",
    LISTENER_PORT = "LISTENER_PORT",
    LISTENER_HOST = "LISTENER_HOST",
    ACTIVATION_TIME = "ACTIVATION_TIME",
    FINISH_TIME = "FINISH_TIME",
    PREV_SERVER_ID = "PREV_SERVER_ID",
    STATUS = "STATUS",
    TERMINATOR_ID = "TERMINATOR_ID",
    BACKUP_ORDER = "BACKUP_ORDER",
    HEARTBEAT = "HEARTBEAT_TIME";

  /**
   * One-letter status codes as they are stored in the STATUS column; convertStringToStatus
   * compares fetched values against these.
   */
  public static final String
    activeDbValCN = "A",
    notActiveDbValCN = "N",
    deadDbValCN = "D";

  /**
   * The same codes wrapped in single quotes, so they can be pasted into SQL text as literals
   * instead of being bound as parameters.
   */
  private static final String
    activeSqlCN = "'A'",
    notActiveSqlCN = "'N'",
    deadSqlCN = "'D'";


  /**
   * Private constructor, so the class is used only through its static members.
   */
  private LM_SERVER() {
  }

  /**
   * Converts LockServerStatus to its db value.
   * @param status the server status.
   * @return the db value of the status.
   */
  protected static String convertStatusToString(LockServerStatus status)
      throws SQLException {
    String res = null;
    // Switches on the status's integer value. A backup server is stored as the not-active code, so
    // backupCN becomes "N". Any other value throws SQLException instead of returning null.
    switch (status.getValue()) {
      case LockServerStatus.activeEnumValCN: res = activeDbValCN; break;
      case LockServerStatus.deadEnumValCN: res = deadDbValCN; break;
      case LockServerStatus.backupEnumValCN: res = notActiveDbValCN; break;
      default : {
        throw new SQLException(Msg.def.get(Msg.expInvalidArgCN, "status",
            status.toString()));
      }
    }
    return res;
  }

  /**
   * Converts string value of status to LockServerStatus object.
   * @param statusStr - string value.
   * @return the LockServerStatus object corresponding to the input string.
   */
  protected static LockServerStatus convertStringToStatus(String statusStr)
      throws SQLException {
    LockServerStatus res = null;

    // Exact, case-sensitive match against the three codes; anything else, such as "a" or an empty
    // string, throws SQLException.
    if (statusStr.equals(activeDbValCN)) {
      res = LockServerStatus.activeCN;
    } else if (statusStr.equals(notActiveDbValCN)) {
      res = LockServerStatus.backupCN;
    } else if (statusStr.equals(deadDbValCN)) {
      res = LockServerStatus.deadCN;
    } else {
      throw new SQLException(Msg.def.get(Msg.expInvalidArgCN, "statusStr",
          statusStr));
    }

    return res;
  }

  /**
   * Checks existence of HEARTBEAT field in a database.
   *
   * @param conn database connection.
   * @return true if LM_SERVER table has HEARTBEAT field
   *         or false otherwise
   * @throws SQLException
   */
  public static boolean hasHeartbeatField(DbConnector conn)
  throws SQLException {
    if (log.canLogDebug()) {
      log.debug(" " + tbName + ".hasHeartbeatField()");
    }

    // Reads the table's column list from JDBC metadata, filtered to the connector's schema, with
    // no catalog filter and no column-name pattern.
    final DatabaseMetaData metadata = conn.getMetaData();
    final ResultSet resultSet = metadata.getColumns(null,
                                    conn.getSchemaName(),
                                    tbName,
                                    null);
    try {
      while (resultSet.next()) {
        String name = resultSet.getString("COLUMN_NAME");
        // The comparison ignores case because metadata may report identifiers in either case. The
        // constant being matched is HEARTBEAT_TIME.
        if (HEARTBEAT.equalsIgnoreCase(name)) {
          return true;
        }
      }
    } finally {
      // The result set is closed both on the early return and after the loop; a failure to close
      // it is only logged.
      if (resultSet != null) {
        try {
          resultSet.close();
        } catch (SQLException e) {
          if (log.canLogError()) {
            log.error(Msg.def.get(Msg.expCloseDbResultCN, e.getMessage()), e);
          }
        }
      }
    }
    // Reached when no column matches, including when the table is not visible in that schema.
    return false;
  }

  /**
   * Inserts a line to the TABLE_BPM_LM_SERVER table with given values.
   * @param conn the Database connection object.
   * @param nodeId - node id.
   * @param port - listener port.
   */
  public static void insert(DbConnector conn,
                            String nodeId,
                            int port,
                            String host,
                            int backupNum,
                            boolean hasHeartbeat)
      throws SQLException {

    // The node name comes from the bootstrap, not from the caller's arguments.
    String nodeName = BootstrapFactory.get().getNodeName();
    StringBuffer query = new StringBuffer("INSERT INTO ");
    query.append(tbName);
    query.append(" ( ");
    query.append(NODE_ID);
    query.append(", ");
    query.append(NODE_NAME);
    query.append(", ");
    query.append(LISTENER_PORT);
    query.append(", ");
    query.append(LISTENER_HOST);
    query.append(", ");
    query.append(BACKUP_ORDER);

    // The heartbeat column and its placeholder are appended under the same flag, so the column
    // list and the VALUES list always have the same length: six placeholders with the heartbeat,
    // five without.
    if (hasHeartbeat) {
      query.append(", ");
      query.append(HEARTBEAT);
    }

    query.append(" ) VALUES ( ");
    query.append(" ? ");
    query.append(", ");
    query.append(" ? ");
    query.append(", ");
    query.append(" ? ");
    query.append(", ");
    query.append(" ? ");
    query.append(", ");
    query.append(" ? ");

    if (hasHeartbeat) {
      query.append(", ");
      query.append(" ? ");
    }

    query.append(" ) ");

    String stmt = query.toString();

    if (log.canLogDebug()) {
      log.debug(" " + tbName + ".insert() Sql statement: " + stmt);
    }

    PreparedStatement sqlStmt = conn.prepareStatement(stmt);

    try {
      // Parameter indexes follow the column order built above: id, name, port, host and backup
      // order, then the heartbeat as epoch milliseconds from this JVM's clock.
      sqlStmt.setString(1, nodeId);
      sqlStmt.setString(2, nodeName);
      sqlStmt.setInt(3, port);
      sqlStmt.setString(4, host);
      sqlStmt.setInt(5, backupNum);
      if (hasHeartbeat) {
        sqlStmt.setLong(6, System.currentTimeMillis());
      }
      // Any count other than exactly one inserted row is treated as a failure and reported with
      // the statement text.
      if (sqlStmt.executeUpdate() != 1) {
        throw new SQLException(Msg.def.get(Msg.expRecoverySQLCN, stmt));
      }
    } finally {
      // A failure to close the statement is swallowed, so the caller sees the outcome of the try
      // block.
      if (sqlStmt != null) {
        try{
          sqlStmt.close();
        }catch(SQLException e){}
      }
    }
  }


  /**
   * Sets status of the node in TABLE_BPM_LM_SERVER to dead.
   * @param conn the Database connection object.
   * @param serverId - server whose status is to be set.
   * @param terminatorId - who made the termination.
   */
  public static void terminate(DbConnector conn,
                               String serverId,
                               String terminatorId,
                               String hostName)
      throws SQLException {
    // Builds an update that marks the row dead, records the terminator, sets the finish time from
    // the database's SYSDATE and rewrites the listener host. The trailing STATUS != 'D' condition
    // means only a row that is not already dead can match.
    StringBuffer query = new StringBuffer("UPDATE ");
    query.append(tbName);
    query.append(" SET ");
    query.append(STATUS);
    query.append(" = ");
    query.append(deadSqlCN);
    query.append(", ");
    query.append(TERMINATOR_ID);
    query.append(" =? ");
    query.append(", ");
    query.append(FINISH_TIME);
    query.append(" = ");
    query.append(" SYSDATE ");
    query.append(", ");
    query.append(LISTENER_HOST);
    query.append(" =? ");
    query.append(" WHERE ");
    query.append(NODE_ID);
    query.append(" =? ");

    query.append(" AND ");
    query.append(STATUS);
    query.append(" != ");
    query.append(deadSqlCN);

    String stmt = query.toString();

    if (log.canLogDebug()) {
      log.debug(" " + tbName + ".terminate() Sql statement: " + stmt);
    }

    PreparedStatement sqlStmt = conn.prepareStatement(stmt);
    try {
      sqlStmt.setString(1, terminatorId);
      // The listener host column is overwritten with the server id and the host joined by " - ",
      // for example "n1 - hostA".
      sqlStmt.setString(2, serverId + " - " + hostName);
      sqlStmt.setString(3, serverId);
      // Because dead rows are excluded, terminating the same node twice, or an unknown id, updates
      // zero rows and throws SQLException.
      if (sqlStmt.executeUpdate() != 1) {
        throw new SQLException(Msg.def.get(Msg.expRecoverySQLCN, stmt));
      }
    } finally {
      if (sqlStmt != null) {
        try{
          sqlStmt.close();
        }catch(SQLException e){}
      }
    }
  }

  /**
   * Set status of the node in TABLE_BPM_LM_SERVER to active.
   * @param conn the Database connection object.
   * @param serverId - server's unique id.
   * @param prevServerId - id of the previous server.
   */
  public static boolean activate(DbConnector conn,
                                 String serverId,
                                 String prevServerId)
      throws SQLException {
    // Promotes a row only if it is currently 'N' and the NOT EXISTS subquery finds no active row.
    // The check and the update run as a single statement.
    StringBuffer query = new StringBuffer("UPDATE ");
    query.append(tbName);
    query.append(" SET ");
    query.append(STATUS);
    query.append(" = ");
    query.append(activeSqlCN);

    // The PREV_SERVER_ID assignment is added only when a predecessor is given, which shifts the
    // placeholder numbering used below.
    if (prevServerId != null) {
      query.append(", ");
      query.append(PREV_SERVER_ID);
      query.append(" =? ");
    }

    query.append(", ");
    query.append(ACTIVATION_TIME);
    query.append(" = ");
    query.append(" SYSDATE ");
    query.append(" WHERE ");
    query.append(NODE_ID);
    query.append(" =? ");
    query.append(" AND ");
    query.append(STATUS);
    query.append(" = ");
    query.append(notActiveSqlCN);
    query.append(" AND ");
    query.append(" NOT EXISTS ");
    query.append(" ( ");
    query.append("SELECT ");
    query.append("'1'");
    query.append(" FROM ");
    query.append(tbName);
    query.append(" WHERE ");
    query.append(STATUS);
    query.append(" = ");
    query.append(activeSqlCN);

    // With a predecessor, its own row is excluded from the active-row check, so the predecessor
    // still being marked active does not block the takeover.
    if (prevServerId != null) {
      query.append(" AND ");
      query.append(NODE_ID);
      query.append(" !=? ");
    }

    query.append(" ) ");

    String stmt = query.toString();

    if (log.canLogDebug()) {
      log.debug(tbName + ".activate() Sql statement: " + stmt);
    }

    PreparedStatement sqlStmt = conn.prepareStatement(stmt);
    try {
      // Placeholders are bound in SET, WHERE, subquery order. Without a predecessor only index 1
      // is the node id. With predecessor "p1" and server "s2", the binding is 1="p1", 2="s2",
      // 3="p1".
      if (prevServerId == null) {
        sqlStmt.setString(1, serverId);
      } else {
        sqlStmt.setString(1, prevServerId);
        sqlStmt.setString(2, serverId);
        sqlStmt.setString(3, prevServerId);
      }
      // Returns false instead of throwing when no row qualifies, for example when the node is not
      // a backup or another node is active.
      return sqlStmt.executeUpdate() == 1;
    } finally {
      if (sqlStmt != null) {
        try{
          sqlStmt.close();
        }catch(SQLException e){}
      }
    }
  }

  /**
   * Gets currently active server
   * @param conn the Database connection object.
   * @return list containing id, port, host, backup order and previous server id
   */
  public static List selectActive(DbConnector conn, boolean withLock) throws SQLException {
    // Selects the active row's id, port, host, backup order and predecessor; withLock appends FOR
    // UPDATE, so the row stays locked in the caller's transaction.
    StringBuffer query = new StringBuffer("SELECT ");
    query.append(NODE_ID);
    query.append(", ");
    query.append(LISTENER_PORT);
    query.append(", ");
    query.append(LISTENER_HOST);
    query.append(", ");
    query.append(BACKUP_ORDER);
    query.append(", ");
    query.append(PREV_SERVER_ID);

    query.append(" FROM ");
    query.append(tbName);
    query.append(" WHERE ");
    query.append(STATUS);
    query.append(" = ");
    query.append(activeSqlCN);
    if(withLock){
      query.append(" FOR UPDATE ");
    }

    String stmt = query.toString();

    if (log.canLogDebug()) {
      log.debug(" " + tbName + ".selectActive() Sql statement: " + stmt);
    }

    DbResult result = null;
    try {
      result = conn.nativeQuery(stmt);
      ResultSet rs = result.getResultSet();
      List serverAttrs = new ArrayList();
      // Only the first active row is read. If there is none, the list comes back empty, so callers
      // must check its size before indexing.
      if (rs.next()) {
        serverAttrs.add(rs.getString(1));
        // The list holds strings at indexes 0, 2 and 4 and Integer objects from the compatibility
        // helper at indexes 1 and 3, in the column order selected above.
        serverAttrs.add(JdkCompatibilityHelperFactory.get().makeInteger(rs.getInt(2)));
        serverAttrs.add(rs.getString(3));
        serverAttrs.add(JdkCompatibilityHelperFactory.get().makeInteger(rs.getInt(4)));
        serverAttrs.add(rs.getString(5));
      }

      return serverAttrs;
    } finally {
      if (result != null) {
        try {
          result.close();
        } catch (SQLException e) {
          if (log.canLogError()) {
            log.error(Msg.def.get(Msg.expCloseDbResultCN, e.getMessage()), e);
          }
        }
      }
    }
  }

  /**
   * Gets the status of a server, locking its row.
   * @param conn the Database connection object.
   * @param serverId - id of a server that is being checked.
   * @return LockServerStatus.
   */
  public static LockServerStatus selectStatus(DbConnector conn,
                                              String serverId)
      throws SQLException {
    // The node id is passed as a bind value to the connector's native query, not concatenated into
    // the SQL.
    Object[] bindAtrs = {serverId};
    StringBuffer query = new StringBuffer("SELECT ");
    query.append(STATUS);

    query.append(" FROM ");
    query.append(tbName);
    query.append(" WHERE ");
    query.append(NODE_ID);
    query.append(" =? ");
    // FOR UPDATE locks the row for the rest of the caller's transaction.
    query.append(" FOR UPDATE ");

    String stmt = query.toString();

    if (log.canLogDebug()) {
      log.debug(" " + tbName + ".selectStatus() Sql statement: " + stmt);
    }

    DbResult result = null;
    try {
      result = conn.nativeQuery(stmt, bindAtrs);
      ResultSet rs = result.getResultSet();
      LockServerStatus st = null;
      if (rs.next()) {
        // An unknown code in the row throws SQLException through convertStringToStatus.
        st = convertStringToStatus(rs.getString(1));
      }

      // A missing row leaves st null and is reported as an empty-result SQLException, so the
      // method never returns null.
      if (st == null) {
        throw new SQLException(Msg.def.get(Msg.expEmptyResultCN, stmt));
      }
      return st;
    } finally {
      if (result != null) {
        try {
          result.close();
        } catch (SQLException e) {
          if (log.canLogError()) {
            log.error(Msg.def.get(Msg.expCloseDbResultCN, e.getMessage()), e);
          }
        }
      }
    }
  }

  /**
   * Selects all backup servers ordered by their backup order.
   * @param conn the Database connection object.
   * @return DbResult - result of the select.
   */
  public static DbResult selectAllBackups(DbConnector conn)
      throws SQLException {
    // Lists every 'N' row in ascending backup order and locks all of them with FOR UPDATE.
    StringBuffer query = new StringBuffer("SELECT ");
    query.append(NODE_ID);
    query.append(", ");
    query.append(LISTENER_HOST);
    query.append(", ");
    query.append(LISTENER_PORT);
    query.append(", ");
    query.append(BACKUP_ORDER);

    query.append(" FROM ");
    query.append(tbName);
    query.append(" WHERE ");
    query.append(STATUS);
    query.append(" = ");
    query.append(notActiveSqlCN);
    query.append(" ORDER BY ");
    query.append(BACKUP_ORDER);
    query.append(" ASC ");
    query.append(" FOR UPDATE ");

    String stmt = query.toString();

    if (log.canLogDebug()) {
      log.debug(" " + tbName + ".selectBackup() Sql statement: " + stmt);
    }

    // The DbResult is returned still open; the caller owns it and must close it after reading.
    return conn.nativeQuery(stmt);
  }

  /**
   * Sets HEARTBEAT_TIME to the current time.
   * @param conn the Database connection object.
   * @param serverId - server's unique id.
   */
  public static boolean heartbeat(DbConnector conn,
                                  String serverId)
      throws SQLException {
    // Writes the current epoch milliseconds from this JVM into the given node's heartbeat column;
    // the value is bound, not taken from the database clock.
    StringBuffer query = new StringBuffer("UPDATE ");
    query.append(tbName);
    query.append(" SET ");
    query.append(HEARTBEAT);
    query.append(" =? ");
    query.append(" WHERE ");
    query.append(NODE_ID);
    query.append(" =? ");

    String stmt = query.toString();

    if (log.canLogDebug()) {
      log.debug(tbName + ".heartbeat() Sql statement: " + stmt);
    }

    PreparedStatement sqlStmt = conn.prepareStatement(stmt);
    try {
      sqlStmt.setLong(1, System.currentTimeMillis());
      sqlStmt.setString(2, serverId);
      // True only when exactly one row was updated; an unknown id gives false rather than an
      // exception.
      return sqlStmt.executeUpdate() == 1;
    } finally {
      if (sqlStmt != null) {
        try{
          sqlStmt.close();
        }catch(SQLException e){}
      }
    }
  }

  /**
   * Gets HEARTBEAT_TIME.
   * @param conn the Database connection object.
   * @param serverId - server whose heartbeat time is to be retrieved.
   * @return milliseconds since January 1, 1970 (the heartbeat time)
   */
  public static long selectHeartbeat(DbConnector conn,
                                     String serverId)
      throws SQLException {
    // Unlike selectStatus, this read takes no row lock.
    Object[] bindAtrs = {serverId};
    StringBuffer query = new StringBuffer("SELECT ");
    query.append(HEARTBEAT);

    query.append(" FROM ");
    query.append(tbName);
    query.append(" WHERE ");
    query.append(NODE_ID);
    query.append(" =? ");

    String stmt = query.toString();

    if (log.canLogDebug()) {
      log.debug(" " + tbName + ".selectHeartbeat() Sql statement: " + stmt);
    }

    DbResult result = null;
    try {
      result = conn.nativeQuery(stmt, bindAtrs);
      ResultSet rs = result.getResultSet();
      // Returns the stored milliseconds from the first matching row. With no row it returns 0, and
      // JDBC getLong also gives 0 for SQL NULL, so callers cannot tell these cases apart from a
      // zero timestamp.
      if (rs.next()) {
        return rs.getLong(1);
      } else {
        return 0;
      }
    } finally {
      if (result != null) {
        try {
          result.close();
        } catch (SQLException e) {
          if (log.canLogError()) {
            log.error(Msg.def.get(Msg.expCloseDbResultCN, e.getMessage()), e);
          }
        }
      }
    }
  }
}
