package mellano.epi.datamanager.clarify;

import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.session.EpiSessionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

/**
 * DataManager connector for the clarify database
 */
public class CboConnector extends JdbcConnector {

    /**
     * Statements from a ClarifyConnection are returned unchanged; a statement from any other
     * connection is wrapped in a ClarifyPreparedStatement, so a statement is never wrapped twice.
     */
    protected PreparedStatement getPreparedStatement(Connection con, String stmt) throws SQLException
    {
        PreparedStatement origPreStmt = con.prepareStatement(stmt);
        if (con instanceof ClarifyConnection) {
            return origPreStmt;
        } else {
            return new ClarifyPreparedStatement(origPreStmt);
        }
    }
    public Connection getConnection() throws SQLException {
        // Every connection handed out is wrapped in a ClarifyConnection, so statements prepared
        // through it take the first branch of getPreparedStatement.
        Connection conn = super.getConnection();
        return new ClarifyConnection(conn);
    }

    /**
     * Converts the specified time to a time in the CBO database timezone.
     *
     * @param tm time with the Java timezone
     * @return time with the CBO database timezone
     */
    public static Date convertToClarifyTime(Date tm) {
        
        if (tm == null) return null; // don't want to convert nulls!
        
        
        // The conversion depends on the current session, so these helpers need one to be active on
        // the calling thread.
        EpiSessionContext esc = EpiSessionContext.getCurrentSession();
        
        return esc.javaTimeToDbTime(tm);
    }
    
    /**
     * Converts the specified time from a time in the CBO database timezone to a 
     * time in the Java timezone.
     *
     * @param tm time with the CBO database timezone
     * @return time with the Java timezone
     */
    public static Date convertFromClarifyTime(Date tm) {
        if (tm == null) return null; // don't want to convert nulls!
        
        EpiSessionContext esc = EpiSessionContext.getCurrentSession();
        
        return esc.dbTimeToJavaTime(tm);
    }
    
    /**
     * This property causes writes to always be ordered.
     * @return true if objects should be written in dependency order.
     */
    public boolean sortObjsOnWrite( ) {
        return true;
    }
}
