package mellano.epi.util;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.datamanager.ConnectorException;
import mellano.epi.datamanager.Cursor;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.jar.JarOutputStream;

/**
 * A class for closing various types of resources.
 * Codes in these methods to purposely swallow any exceptions, and log a warning
 * for them. This is used for the clean up exceptions that does not prevent the
 * application to perform its tasks properly.
 */

public class ResourceCloseUtil {

    private static final Log log = LogManagerCls
    .findLog(ResourceCloseUtil.class);

    /**
     * Closes a generic JDBC statement.
     *
     * @param stmt
     *                The statement to close, maybe null
     */
    public static void closeStatement (Statement stmt) {
        // A null statement is ignored; a close failure is logged as a warning when enabled and
        // never rethrown.
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                if (log.canLogWarning()) {
                    log.warning(Msg.def
                    .get(Msg.wrnReleasingDbCN), e);
                }
            }
        }
    }

    /**
     * Closes a set of JDBC resources (connection, statement, result-set).
     * The supplied objects may be null.
     *
     * @param con
     *                The connection, may be null.
     * @param stmt
     *                The statement, may be null, will be closed before hand.
     * @param rs
     *                The result, may be null, will be closed before hand.
     */
    public static void closeDbResources (Connection con, Statement stmt,
    ResultSet rs) {
        // Closes in order result set, statement, connection, each in its own try, so a failure on
        // one still lets the later ones close.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                if (log.canLogWarning()) {
                    log.warning(Msg.def
                    .get(Msg.wrnReleasingDbCN), e);
                }
            }
        }

        closeStatement(stmt);

        if (con != null) {
            try {
                // The app server gets to clean up the connection before it is closed, but only
                // when its info singleton has been set.
                if (AppServerInfoFactory.isSet()) {
                    AppServerInfoFactory.get().cleanupConnection(con);
                }
                con.close();
            } catch (SQLException e) {
                if (log.canLogWarning()) {
                    log.warning(Msg.def
                    .get(Msg.wrnReleasingDbCN), e);
                }
            }
        }
    }

    /**
     * A null cursor is ignored; a ConnectorException on close is logged as a warning and never
     * rethrown.
     */
    public static void closeCursor (Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (ConnectorException e) {
                if (log.canLogWarning()) {
                    log.warning(Msg.def.get(Msg.wrnReleasingDbCN), e);
                }
            }
        }
    }


    /**
     * Generic routine for closing FileInputStream instances.
     *
     * @param fileInputStream
     *                The file input stream that to be closed.
     */
    public static void closeFileInputStream (FileInputStream fileInputStream) {
        // Kept for callers holding a FileInputStream; behaves exactly like closeInputStream.
        closeInputStream(fileInputStream);
    }

    /**
     *
     * Generic routine for closing OutputStream instances
     *
     * @param outputStream
     *                OutputStream instance to be closed.
     */
    public static void closeOutputStream (OutputStream outputStream) {

        // Catches any Exception, not just IOException, so runtime failures from close are also
        // swallowed.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            if (log.canLogWarning()) {
                // The stream cannot be null here because close is only reached for a non-null
                // stream.
                String msg = Msg.def.get(
                Msg.resourceCloseFailedCN, outputStream.toString());
                log.warning(msg, e);
            }
        }
    }


    /**
     * Generic routine for closing FileOutputStream instances
     *
     * @param fileOutputStream
     *                fileOutputStream instance to be closed.
     */
    public static void closeFileOutputStream (FileOutputStream fileOutputStream) {
        // Same behavior as closeOutputStream.
        closeOutputStream(fileOutputStream);
    }

    /**
     *
     * Generic routine for closing JarOutputStream instances
     *
     * @param jarOutputStream
     *                The jarOutputStream instance that to be closed.
     */
    public static void closeJarOutputStream (JarOutputStream jarOutputStream) {
        // Same behavior as closeOutputStream.
        closeOutputStream(jarOutputStream);
    }

    /**
     *
     * Generic routine for closing PrintStream instances
     *
     * @param printStream
     *                The printStream instance that to be closed.
     */
    public static void closePrintStream (PrintStream printStream) {

        try {
            if (printStream != null) {
                // PrintStream.close does not throw IOException, so the catch here only sees
                // runtime exceptions.
                printStream.close();
            }
        } catch (Exception e) {
            if (log.canLogWarning()) {
                String msg = Msg.def.get(
                Msg.resourceCloseFailedCN, printStream.toString());
                log.warning(msg, e);
            }
        }
    }


    /**
     *
     * Generic routine for closing InputStream instances
     *
     * @param inputStream
     *                The inputStream instance that to be closed.
     */
    public static void closeInputStream (InputStream inputStream) {
        // A null stream is ignored; any close failure is logged as a warning when enabled and
        // never rethrown.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            if (log.canLogWarning()) {
                String msg = Msg.def.get(
                Msg.resourceCloseFailedCN, inputStream
                .toString());
                log.warning(msg, e);
            }
        }
    }


    /**
     *
     * Generic routine for closing BufferedReader instances
     *
     * @param bufReader
     *                The bufferedReader instance that to be closed.
     */
    public static void closeBufferedReader (BufferedReader bufReader) {
        // A null reader is ignored; any close failure is logged as a warning when enabled and
        // never rethrown.
        try {
            if (bufReader != null) {
                bufReader.close();
            }
        } catch (Exception e) {
            if (log.canLogWarning()) {
                String msg = Msg.def.get(
                Msg.resourceCloseFailedCN, bufReader
                .toString());
                log.warning(msg, e);
            }
        }

    }


    /**
     *
     * Generic routine for closing Writer instances
     *
     * @param writer
     *                that to be closed.
     */
    public static void closeWriter (Writer writer) {
        // A null writer is ignored; any close failure is logged as a warning when enabled and
        // never rethrown.
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            if (log.canLogWarning()) {
                String msg = Msg.def.get(
                Msg.resourceCloseFailedCN, writer.toString());
                log.warning(msg, e);
            }
        }
    }
}
