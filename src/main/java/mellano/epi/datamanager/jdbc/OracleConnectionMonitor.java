package mellano.epi.datamanager.jdbc;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.util.ExceptionUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * An instance of {@link ConnectionMonitor} that monitors oracle connections by
 * setting session module information.
 */
public class OracleConnectionMonitor implements ConnectionMonitor {

    private static final Log log =
            LogManagerCls.findLog(OracleConnectionMonitor.class);

    /** The module name: the application name. */
    private final String moduleName =
               BootstrapFactory.get().getAppName();
    /** The action name: the node name. */
    private final String actionName = BootstrapFactory.get().getNodeName();

    /**
     * {@inheritDoc}
     *
     * Allocation of connection is marked by call to set_module where module
     * and action are the application name and the node name.
     */
    @Override
    public void onGet(final Connection connection) throws SQLException {

        setModuleInfo(connection, moduleName, actionName);

    }

    /**
     * {@inheritDoc}
     *
     * Closing of connection is marked by call to set_module with
     * values null for arguments.
     */
    @Override
    public void onClose(final Connection connection) throws SQLException {

        // Null values clear the module and action set by onGet.
        setModuleInfo(connection, null, null);
    }

    /**
     * Invokes Oracle's dbms_application_info.set_module on <b>connection</b>
     * with <b>module</b> and <b>action</b>.
     * <p>
     * this does not close <code>connection</code>, also it does not commit.
     *
     * @param connection
     *            the connection to work on.
     * @param module
     *            the module to set for the connection. Can be null.
     * @param action
     *            the action to set for the connection. Can be null.
     *
     * @throws SQLException
     *             basically wrapping any other underlying cause.
     */
    public static void setModuleInfo(final Connection connection,
                                        final String module,
                                        final String action)
            throws SQLException {

        CallableStatement stmt = null;

        try {
            // Parameters are positional: 1 is module, 2 is action.
            stmt = connection.prepareCall("begin " +
                    "dbms_application_info.set_module( ?, ?); end;");
            stmt.setString(1, module);
            stmt.setString(2, action);
            stmt.execute();

        } catch (Throwable ex) {

            if (log.canLogError()) {
                // The trace goes to standard error, not the log; the log is only consulted for the
                // level.
                ex.printStackTrace();
            }

            if (ex instanceof SQLException) {
                // SQLExceptions pass through unchanged. Any other Throwable, Errors included, is
                // wrapped with the errConnectionMonitor message and kept as the cause.
                throw (SQLException) ex;
            }

            // else wrap....
            throw ExceptionUtil.initCause(new SQLException(
                    Msg.def.get(Msg.errConnectionMonitorCN, module, action,
                            ex.getLocalizedMessage())), ex);

        } finally {
            if (stmt != null) {
                // An exception thrown by close() here replaces any exception already propagating
                // from the try block.
                stmt.close();
            }
        }

    }
}
