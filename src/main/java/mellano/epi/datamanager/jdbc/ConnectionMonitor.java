package mellano.epi.datamanager.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface can be implemented to provide a callback on when a connection is acquired and released.
 */
public interface ConnectionMonitor {
    /**
     * This method is called every time a connection is obtained.
     * @param conn
     * @throws SQLException
     */
    public void onGet (Connection conn) throws SQLException;

    /**
     * This method is called every time a connection is closed.
     * @param conn
     * @throws SQLException
     */
    public void onClose (Connection conn) throws SQLException;
}
