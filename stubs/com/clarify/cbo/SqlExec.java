package com.clarify.cbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CRM business-object API (a host program's library, not served): runs a select
 * on the CRM database over JDBC and keeps its rows. Rows and columns count from 1; timestamps are
 * kept as their JDBC escape text (yyyy-mm-dd hh:mm:ss.f), as the CRM library returns them.
 */
public class SqlExec {

    private final Connection connection;
    private final List rows = new ArrayList();

    public SqlExec(Connection connection) {
        this.connection = connection;
    }

    public void executeSelect(String sql, Object[] binds) throws SQLException {
        rows.clear();
        PreparedStatement stmt = connection.prepareStatement(sql);
        try {
            for (int i = 0; binds != null && i < binds.length; i++) {
                stmt.setObject(i + 1, binds[i]);
            }
            ResultSet rs = stmt.executeQuery();
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[cols];
                for (int c = 0; c < cols; c++) {
                    Object v = rs.getObject(c + 1);
                    row[c] = v instanceof Timestamp ? v.toString() : v;
                }
                rows.add(row);
            }
        } finally {
            stmt.close();
        }
    }

    public Object getValue(int row, int col) {
        return ((Object[]) rows.get(row - 1))[col - 1];
    }
}
