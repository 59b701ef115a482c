/*
 * Tests StoredProcedureConnector against the database that DataJobsTest provides. Both update and
 * insert run the intermediate's own call, and an intermediate of another kind is refused with
 * ConnectorException. Queries throw UnsupportedOperationException, and a read returns a cursor
 * that yields only the given intermediate. Birthday is the intermediate used throughout; its call
 * adds one to a customer's AGE.
 */
package mellano.epi.datamanager.storedproc;

import static mellano.epi.datamanager.DataJobsTest.update;
import static mellano.epi.datamanager.DataJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import mellano.epi.datamanager.ConnectorException;
import mellano.epi.datamanager.Cursor;
import mellano.epi.datamanager.DataJobsTest;
import mellano.epi.datamanager.Intermediate;
import mellano.epi.reflect.Attribute;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

/** StoredProcedureConnector runs the intermediate's own call (run by DataJobsTest). */
public class StoredProcedureJobs {

    /** Raises a customer's age with one call statement. */
    public static class Birthday implements StoredProcedureIntermediate {
        /**
         * ID of the CUSTOMER row whose age the call raises.
         */
        final String id;
        Birthday(String id) { this.id = id; }
        public long getLoadTime() { return 0; }
        public void invoke(Connection con) throws ConnectorException {
            // try-with-resources closes the statement even when execute throws.
            try (CallableStatement call = con.prepareCall("update CUSTOMER set AGE = AGE + 1 where ID = ?")) {
                call.setString(1, id);
                call.execute();
            } catch (SQLException e) {
                // Wraps the SQLException so the connector's callers see only ConnectorException.
                throw new ConnectorException(e.toString(), e);
            }
        }
    }

    @Test
    public void writesRunTheIntermediatesCall() throws Exception {
        update("insert into CUSTOMER values ('s1', 'Sam', 20, null)");
        StoredProcedureConnector connector = new StoredProcedureConnector(DataJobsTest.getDataSource());
        // The update and the insert each run the same call, so the age goes from 20 to 21 to 22.
        // The attribute arrays are empty because Birthday's call never looks at them.
        connector.updateAttributes(new Birthday("s1"), new Attribute[0], new Attribute[0]);
        connector.insertObject(new Birthday("s1"), new Attribute[0]);
        assertEquals(22, ((Number) value("select AGE from CUSTOMER where ID = 's1'")).intValue());

        try {
            // A plain Intermediate carries no call of its own, so deleting it must fail with
            // ConnectorException.
            connector.deleteObject(new Intermediate() { public long getLoadTime() { return 0; } }, new Attribute[0]);
            fail("not a StoredProcedureIntermediate");
        } catch (ConnectorException expected) {
        }
        try {
            // query is expected to throw UnsupportedOperationException even for a valid Birthday.
            connector.query(new Birthday("s1"), new Attribute[0], null);
            fail("queries are not supported");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void readCursorEndsAfterTheIntermediate() throws Exception {
        StoredProcedureConnector connector = new StoredProcedureConnector(DataJobsTest.getDataSource());
        Birthday birthday = new Birthday("s2");
        // No row s2 is inserted, yet the cursor returns the given Birthday itself once and then
        // null.
        Cursor cursor = connector.readAttributes(birthday, new Attribute[0], new Attribute[0]);
        assertSame(birthday, cursor.next());
        assertNull(cursor.next());
        cursor.close();
    }
}
