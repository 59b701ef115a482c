package mellano.epi.lock.recovery.db;

import mellano.epi.lock.Msg;
import mellano.epi.lock.recovery.LockClientStatus;
import mellano.epi.lock.util.db.DbConnector;
import mellano.epi.lock.util.db.DbResult;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.BootstrapFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the TABLE_BPM_LM_CONNECTION table. The private constructor means the class is
 * never instantiated or subclassed, even though it is declared abstract.
 */
public abstract class LM_CONNECTION {

    private static Log log = LogManagerFactory.get().find(LM_CONNECTION.class);

    public static final String tbName = "TABLE_BPM_LM_CONNECTION";
    public static final String NODE_ID = "NODE_ID";
    public static final String NODE_NAME = "NODE_NAME";
    public static final String SERVER_ID = "SERVER_ID";
    public static final String START_TIME = "START_TIME";
    public static final String FINISH_TIME = "FINISH_TIME";
    public static final String STATUS = "STATUS";
    public static final String TERMINATOR_ID = "TERMINATOR_ID";
    public static final String PREV_NODE_ID = "PREV_NODE_ID";
    /**
     * "A" and "D" are the STATUS values as stored and read back. The quoted forms below are the
     * same values written as SQL literals inside statement text.
     */
    public static final String activeDbValCN = "A";
    public static final String deadDbValCN = "D";
    private static final String activeSqlCN = "'A'";
    private static final String deadSqlCN = "'D'";

    private LM_CONNECTION() {
    }

    /**
     * Status value 0 maps to "A" and 1 maps to "D". Any other value throws SQLException (message
     * 108) instead of writing an unknown code.
     */
    protected static String convertStatusToString( LockClientStatus status ) throws SQLException {
        switch( status.getValue() ) {
        case LockClientStatus.activeEnumValCN:
            return activeDbValCN;
        case LockClientStatus.deadEnumValCN:
            return deadDbValCN;
        default:
            throw new SQLException( Msg.def.get( Msg.expInvalidArgCN, "status", status.toString() ) );
        }
    }

    /**
     * Only the exact strings "A" and "D" are accepted. Anything else throws SQLException (message
     * 108). A null statusStr throws NullPointerException from equals().
     */
    protected static LockClientStatus convertStringToStatus( String statusStr ) throws SQLException {
        if( statusStr.equals( activeDbValCN ) ) {
            return LockClientStatus.activeCN;
        }
        if( statusStr.equals( deadDbValCN ) ) {
            return LockClientStatus.deadCN;
        }
        throw new SQLException( Msg.def.get( Msg.expInvalidArgCN, "statusStr", statusStr ) );
    }

    /**
     * Inserts a row to TABLE_BPM_LM_CONNECTION table.<BR>
     * <BR>SQL statement<BR>
     * <PRE>************************************<BR>
     *     INSERT INTO TABLE_BPM_LM_CONNECTION
     *          (NODE_ID  ,NODE_NAME,  SERVER_ID [, PREV_NODE_ID)
     *      VALUES (?, ?, ? [,?])
     *  </PRE>
     * <BR>
     * 
     * @param conn         db connector
     * @param clientId     new client id
     * @param serverId     server id
     * @param oldId        old node id
     * @exception java.sql.SQLException
     */
    public static void insert( DbConnector conn, String clientId, String serverId, String oldId ) throws SQLException {
        // The node name comes from the bootstrap on every call and is stored in NODE_NAME, not
        // taken from the caller.
        String nodeName = mellano.epi.management.BootstrapFactory.get().getNodeName();
        String stmt = null;

        // Prepere SQL statement
        StringBuffer query = new StringBuffer( "INSERT INTO " );
        query.append( tbName );
        query.append( " ( " );
        query.append( NODE_ID );
        query.append( ", " );
        query.append( NODE_NAME );
        query.append( ", " );
        query.append( SERVER_ID );
        // The PREV_NODE_ID column, its placeholder and its binding all depend on the same oldId !=
        // null test. They must change together, or the column and value counts will not match.
        if( oldId != null ) {
            query.append( ", " );
            query.append( PREV_NODE_ID );
        }
        query.append( " ) VALUES ( " );
        query.append( " ? " );
        query.append( ", " );
        query.append( " ? " );
        query.append( ", " );
        query.append( " ? " );
        if( oldId != null ) {
            query.append( ", " );
            query.append( " ? " );
        }
        query.append( " ) " );

        stmt = query.toString();

        if( log.canLogDebug() )
            log.debug( " " + tbName + ".insert() Sql statement: " + stmt );

        // Execute statement
        PreparedStatement sqlStmt = conn.prepareStatement( stmt );
        try {
            sqlStmt.setString( 1, clientId );
            sqlStmt.setString( 2, nodeName );
            sqlStmt.setString( 3, serverId );
            if( oldId != null ) {
                sqlStmt.setString( 4, oldId );
            }
            // Exactly one inserted row is expected. Any other count throws SQLException (message
            // 160) with the statement text.
            if( sqlStmt.executeUpdate() != 1 ) {
                throw new SQLException( Msg.def.get( Msg.expRecoverySQLCN, stmt ) );
            }
        } finally {
            // A failure while closing is swallowed so it cannot replace an exception already
            // raised in the try block.
            if( sqlStmt != null ) {
                try {
                    sqlStmt.close();
                } catch( SQLException s ) {}
            }
        }
    }

    /**
     * Updates a row in TABLE_BPM_LM_CONNECTION as terminated by given terminator id.
     * It does not perfomes an update if a given client is already terminated ("D" status).
     * <BR>SQL statement<BR>
     * <PRE>************************************<BR>
     * UPDATE TABLE_BPM_LM_CONNECTION SET  STATUS  = dead,
     *                                     TERMINATOR_ID = ?,
     *                                     FINISH_TIME   = SYSDATE
     *         WHERE NODE_ID = ?
     *               AND SERVER_ID = ?
     *               AND STATUS <> 'D'
     *  </PRE>
     * <BR>
     * 
     * @param conn         db connector
     * @param clientId     client id
     * @param serverId     server id
     * @param terminatorId terminator id
     * @exception java.sql.SQLException
     */
    public static void terminate( DbConnector conn, String clientId, String serverId, String terminatorId ) throws SQLException {
        String stmt = null;

        // Prepere SQL statement
        StringBuffer query = new StringBuffer( "UPDATE " );
        query.append( tbName );
        query.append( " SET " );
        query.append( STATUS );
        query.append( " = " );
        // The row is set to dead ('D') with the terminator and the database time (SYSDATE) as its
        // finish time.
        query.append( deadSqlCN );
        query.append( ", " );
        query.append( TERMINATOR_ID );
        query.append( " =? " );
        query.append( ", " );
        query.append( FINISH_TIME );
        query.append( " = " );
        query.append( " SYSDATE " );
        query.append( " WHERE " );
        query.append( NODE_ID );
        query.append( " =? " );
        query.append( " AND " );
        query.append( SERVER_ID );
        query.append( " =? " );
        // Rows already dead are not touched. Terminating a client that is already dead, or that
        // has no row, updates 0 rows and so throws at the count check below.
        query.append( " AND " );
        query.append( STATUS );
        query.append( " != " );
        query.append( deadSqlCN );

        stmt = query.toString();

        if( log.canLogDebug() )
            log.debug( " " + tbName + ".terminate() Sql statement: " + stmt );

        // Execute statement
        PreparedStatement sqlStmt = conn.prepareStatement( stmt );
        try {
            // Binding order follows the placeholders: the terminator id in SET first, then the
            // node id and server id in WHERE.
            sqlStmt.setString( 1, terminatorId );
            sqlStmt.setString( 2, clientId );
            sqlStmt.setString( 3, serverId );
            // A count other than 1 throws, including when more than one row matched. Those rows
            // are already updated, and this method does not undo them.
            if( sqlStmt.executeUpdate() != 1 ) {
                throw new SQLException( Msg.def.get( Msg.expRecoverySQLCN, stmt ) );
            }
        } finally {
            if( sqlStmt != null ) {
                try {
                    sqlStmt.close();
                } catch( SQLException s ) {}
            }
        }
    }

    /**
     * Selects a row from TABLE_BPM_LM_CONNECTION by clientId and server id.
     * <BR>SQL statement<BR>
     * <PRE>************************************<BR>
     *   SELECT STATUS FROM TABLE_BPM_LM_CONNECTION
     *          WHERE NODE_ID = ?
     *                AND SERVER_ID = ?
     *       FOR UPDATE
     *  </PRE>
     * <BR>
     * 
     * @param conn         db connector
     * @param clientId     client id
     * @param serverId     server id
     * @exception java.sql.SQLException
     */
    public static LockClientStatus selectStatus( DbConnector conn, String clientId, String serverId ) throws SQLException {

        // Prepere SQL statement
        Object[] bindAtrs = { clientId, serverId };
        StringBuffer query = new StringBuffer( "SELECT " );
        query.append( STATUS );
        query.append( " FROM " );
        query.append( tbName );
        query.append( " WHERE " );
        query.append( NODE_ID );
        query.append( " =? " );
        query.append( " AND " );
        query.append( SERVER_ID );
        query.append( " =? " );
        // FOR UPDATE locks the matched row until the caller's transaction ends, so no other
        // transaction can change it meanwhile.
        query.append( " FOR UPDATE " );

        String stmt = query.toString();

        if( log.canLogDebug() )
            log.debug( " " + tbName + ".selectStatus() Sql statement: " + stmt );

        // Execute statement
        DbResult result = null;
        try {
            result = conn.nativeQuery( stmt, bindAtrs );
            ResultSet rs = result.getResultSet();
            LockClientStatus st = null;
            // Only the first row is read. A STATUS value other than "A" or "D" throws from
            // convertStringToStatus.
            if( rs.next() ) {
                st = convertStringToStatus( rs.getString( 1 ) );
            }
            // No matching row throws SQLException (message 96), so the method never returns null.
            if( st == null ) {
                throw new SQLException( Msg.def.get( Msg.expEmptyResultCN, stmt ) );
            }

            return st;
        } finally {
            // Close failures are logged, not rethrown, so the returned status or the original
            // exception is kept.
            if( result != null ) {
                try {
                    result.close();
                } catch( SQLException e ) {
                    if( log.canLogError() )
                        log.error( Msg.def.get( Msg.expCloseDbResultCN, e.getMessage() ), e );
                }
            }
        }
    }

    /**
     * Selects rows from TABLE_BPM_LM_CONNECTION by server id.
     * It returns active clients managed by other servers.
     * <BR>SQL statement<BR>
     * <PRE>************************************<BR>
     * SELECT NODE_ID FROM TABLE_BPM_LM_CONNECTION
     *                   WHERE STATUS = 'A'
     *                         AND SERVER_ID != ?
     *  </PRE>
     * <BR>
     * 
     * @param conn         db connector
     * @param serverId     server id
     * @exception java.sql.SQLException
     */
    public static List selectAlienActiveClients( DbConnector conn, String serverId ) throws SQLException {

        // Prepere SQL statement
        // A null serverId excludes no server: "SERVER_ID != NULL" would match no row.
        Object[] bindAtrs = ( serverId == null ) ? new Object[0] : new Object[] { serverId };
        StringBuffer query = new StringBuffer( "SELECT " );
        query.append( NODE_ID );
        query.append( " FROM " );
        query.append( tbName );
        query.append( " WHERE " );
        query.append( STATUS );
        query.append( " = " );
        query.append( activeSqlCN );
        if( serverId != null ) {
            query.append( " AND " );
            query.append( SERVER_ID );
            query.append( " !=? " );
        }

        String stmt = query.toString();

        if( log.canLogDebug() )
            log.debug( " " + tbName + ".selectAlienActiveClients() Sql statement: " + stmt );

        // Execute statement
        DbResult result = null;
        try {
            result = conn.nativeQuery( stmt, bindAtrs );
            ResultSet rs = result.getResultSet();
            // Holds NODE_ID strings. It is empty, never null, when no row matches.
            List clients = new ArrayList();

            while( rs.next() ) {
                clients.add( rs.getString( 1 ) );
            }

            return clients;
        } finally {
            if( result != null ) {
                try {
                    result.close();
                } catch( SQLException e ) {
                    if( log.canLogError() )
                        log.error( Msg.def.get( Msg.expCloseDbResultCN, e.getMessage() ), e );
                }
            }
        }
    }

    /**
     * Selects active clients managed by server id.
     * <BR>SQL statement<BR>
     * <PRE>************************************<BR>
     * SELECT NODE_ID FROM TABLE_BPM_LM_CONNECTION
     *                   WHERE SERVER_ID = ?
     *                         AND STATUS = 'A'
     *  </PRE>
     * <BR>
     * 
     * @param conn         db connector
     * @param serverId     server id
     * @exception java.sql.SQLException
     */
    public static List selectServerClients( DbConnector conn, String serverId ) throws SQLException {

        // Prepere SQL statement
        Object[] bindAtrs = { serverId };
        StringBuffer query = new StringBuffer( "SELECT " );
        query.append( NODE_ID );
        query.append( " FROM " );
        query.append( tbName );
        query.append( " WHERE " );
        query.append( SERVER_ID );
        query.append( " =? " );
        query.append( " AND " );
        query.append( STATUS );
        query.append( " = " );
        query.append( activeSqlCN );

        String stmt = query.toString();

        if( log.canLogDebug() )
            log.debug( " " + tbName + ".selectServerClients() Sql statement: " + stmt );

        // Execute statement
        DbResult result = null;
        try {
            result = conn.nativeQuery( stmt, bindAtrs );
            ResultSet rs = result.getResultSet();
            List clients = new ArrayList();

            while( rs.next() ) {
                clients.add( rs.getString( 1 ) );
            }
            // The result set is closed here on success. result.close() in finally still runs on
            // every path.
            rs.close();

            return clients;
        } finally {
            if( result != null ) {
                try {
                    result.close();
                } catch( SQLException e ) {
                    if( log.canLogError() )
                        log.error( Msg.def.get( Msg.expCloseDbResultCN, e.getMessage() ), e );
                }
            }
        }
    }

    /**
     * Selects the id of a server, other than the excluded one, that manages the given active client.
     * <BR>SQL statement<BR>
     * <PRE>************************************<BR>
     * SELECT SERVER_ID  FROM TABLE_BPM_LM_CONNECTION
     *                   WHERE NODE_ID = ?
     *                         AND STATUS = 'A'
     *                         AND SERVER_ID != ?
     *                   FOR UPDATE
     *  </PRE>
     * <BR>
     * 
     * @param conn             db connector
     * @param clientId         cient id
     * @param excludedServerId excluded server id
     * @exception java.sql.SQLException
     */
    public static String selectServerIdByClientId( DbConnector conn, String clientId, String excludedServerId ) throws SQLException {

        // Prepere SQL statement
        Object[] bindAtrs = { clientId, excludedServerId };
        StringBuffer query = new StringBuffer( "SELECT " );
        query.append( SERVER_ID );
        query.append( " FROM " );
        query.append( tbName );
        query.append( " WHERE " );
        query.append( NODE_ID );
        query.append( " =? " );
        query.append( " AND " );
        query.append( STATUS );
        query.append( " = " );
        query.append( activeSqlCN );
        query.append( " AND " );
        query.append( SERVER_ID );
        // Rows owned by excludedServerId are skipped. A null excludedServerId matches no rows, so
        // the method returns null.
        query.append( " !=? " );
        // FOR UPDATE locks every matched row, not only the one whose id is returned.
        query.append( " FOR UPDATE " );

        String stmt = query.toString();

        if( log.canLogDebug() )
            log.debug( " " + tbName + ".selectServerIdByClientId() Sql statement: " + stmt );

        DbResult result = null;

        // Execute statement
        try {
            result = conn.nativeQuery( stmt, bindAtrs );
            ResultSet rs = result.getResultSet();
            String id = null;
            // Only the first matching server id is returned. When no other server holds the client
            // as active, the result is null.
            if( rs.next() ) {
                id = rs.getString( 1 );
            }
            rs.close();
            return id;
        } finally {
            if( result != null ) {
                try {
                    result.close();
                } catch( SQLException e ) {
                    if( log.canLogError() )
                        log.error( Msg.def.get( Msg.expCloseDbResultCN, e.getMessage() ), e );
                }
            }
        }
    }

}
