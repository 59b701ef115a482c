/*
 * Tests the CRM-side connector and result-set adapter on the database DataJobsTest starts. The
 * connector test wraps connections and statements, inserts a CustomerRow and reads it back by
 * example. The other two tests read a business object and an SqlExec result through
 * ClarifyResultSet and check which zeros it reports as null. CaseFields only supplies the
 * attributes that atrs looks up by name.
 */
package mellano.epi.datamanager.clarify;

import static mellano.epi.datamanager.DataJobsTest.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.clarify.cbo.Fields;
import com.clarify.cbo.Generic;
import com.clarify.cbo.SqlExec;
import mellano.epi.datamanager.Cursor;
import mellano.epi.datamanager.DataJobsTest;
import mellano.epi.datamanager.example.CustomerRow;
import mellano.epi.reflect.Attribute;

import java.sql.Connection;
import java.util.GregorianCalendar;

import org.junit.Test;

/** CboConnector and ClarifyResultSet over the CRM stand-in (run by DataJobsTest). */
public class ClarifyJobs {

    /** The fields of a CRM case as attributes: a key, a foreign key, a count and a date. */
    public static class CaseFields {
        /**
         * The accessors keep nothing; the class serves only as the source of the attributes named
         * in atrs.
         */
        public int getObjid() { return 0; }
        public void setObjid(int v) { }
        public int getCaseOwner() { return 0; }
        public void setCaseOwner(int v) { }
        public int getCount() { return 0; }
        public void setCount(int v) { }
        public java.util.Date getClosed() { return null; }
        public void setClosed(java.util.Date v) { }
    }

    /**
     * The attributes come back in name order, and the result set reads columns in that order; e.g.
     * atrs("Objid", "Count") makes column 0 Objid and column 1 Count.
     */
    private static Attribute[] atrs(String... names) {
        Attribute[] atrs = new Attribute[names.length];
        for (int i = 0; i < names.length; i++) {
            atrs[i] = Attribute.getAttribute(CaseFields.class, names[i]);
        }
        return atrs;
    }

    @Test
    public void cboConnectorWorksThroughClarifyConnections() throws Exception {
        CboConnector connector = new CboConnector();
        connector.setDataSource(DataJobsTest.getDataSource());
        // The connector wraps the DataSource's connection and the statements it prepares;
        // try-with-resources closes the wrapper.
        try (Connection con = connector.getConnection()) {
            assertTrue(con instanceof ClarifyConnection);
            assertTrue(con.prepareStatement("select 1 from DUAL") instanceof ClarifyPreparedStatement);
        }
        assertTrue(connector.sortObjsOnWrite());

        CustomerRow row = new CustomerRow();
        row.setId("b1");
        row.setName("Bea");
        row.setAge(Integer.valueOf(44));
        Attribute[] rowAtrs = {Attribute.getAttribute(CustomerRow.class, "Id"),
                               Attribute.getAttribute(CustomerRow.class, "Name"),
                               Attribute.getAttribute(CustomerRow.class, "Age")};
        connector.insertObject(row, rowAtrs);
        // Id is the only key attribute, so the example matches the b1 row just inserted, and all
        // three attributes are read back.
        Cursor cursor = connector.queryByExample(row, rowAtrs, new Attribute[] {rowAtrs[0]});
        CustomerRow read = (CustomerRow) cursor.next();
        cursor.close();
        assertEquals("Bea", read.getName());
        assertEquals(Integer.valueOf(44), read.getAge());
    }

    @Test
    public void businessObjectReadsAsResultSet() throws Exception {
        Fields fields = new Fields();
        // Objid is the only field added with its second argument true. CaseOwner is the only one
        // with its third argument true, and it is the one whose zero reads as null below.
        fields.add("Objid", true, false);
        fields.add("CaseOwner", false, true);
        fields.add("Count", false, false);
        fields.add("Closed", false, false);
        Generic bo = new Generic(fields);
        bo.setValue("Objid", Integer.valueOf(268435457));
        bo.setValue("CaseOwner", Integer.valueOf(0));
        bo.setValue("Count", Integer.valueOf(0));
        bo.setValue("Closed", new GregorianCalendar(1753, 0, 1));
        ClarifyResultSet rs = new ClarifyResultSet(
                new ClarifyResultSet.BoDataAccess(bo, atrs("Objid", "CaseOwner", "Count", "Closed")));

        // Columns are indexed from 0 here, in the order given to atrs, not from 1 as in JDBC.
        assertEquals(268435457, rs.getInt(0));
        assertFalse(rs.wasNull());
        assertEquals(0, rs.getInt(1));
        assertTrue("a zero foreign key references nothing", rs.wasNull());
        // Count was added with both flags false, so its zero is kept, unlike CaseOwner's.
        assertEquals(0, rs.getInt(2));
        assertFalse("a zero count is a value", rs.wasNull());
        // The date set on Closed reads back as a null timestamp, and wasNull reports it.
        assertNull("the minimum date is no date", rs.getTimestamp(3));
        assertTrue(rs.wasNull());
    }

    @Test
    public void sqlExecResultReadsAsResultSet() throws Exception {
        // x1 gets AGE 0, so the second column read below is a stored zero.
        update("insert into CUSTOMER values ('x1', 'Xia', 0, null)");
        Fields fields = new Fields();
        fields.add("Objid", true, false);
        fields.add("Count", false, false);
        try (Connection con = DataJobsTest.getDataSource().getConnection()) {
            SqlExec exec = new SqlExec(con);
            // The select yields one row: the constant 7 for Objid and AGE 0 for Count.
            exec.executeSelect("select 7, AGE from CUSTOMER where ID = ?", new Object[] {"x1"});
            ClarifyResultSet.SqlExecAccess access =
                    new ClarifyResultSet.SqlExecAccess(exec, atrs("Objid", "Count"), new Generic(fields));
            // Row number 1 is the one row the select returned, and it must be set before reading.
            access.setRowNum(1);
            ClarifyResultSet rs = new ClarifyResultSet(access);
            assertEquals(7, rs.getInt(0));
            assertEquals(0, rs.getInt(1));
            // Count's zero from the database reads as a value, not as null.
            assertFalse(rs.wasNull());
        }
    }
}
