/*
 * Exercises the DataManager, the data maps and stores, query expressions, paging and key queries
 * on the example Customer map. It has no setup of its own: it runs only inside the DataJobsTest
 * suite, which provides the current session and the in-memory database. Writes go through the
 * session's transaction (xa), through direct DataManager calls, or through raw SQL (insertRow).
 * Results are checked with raw SQL (value) or as sorted id sets. Nothing empties the table between
 * tests, so each test keeps to its own id prefix (t, u, w, r, d, q, n, p, v, k).
 */
package mellano.epi.datamanager;

import static mellano.epi.datamanager.DataJobsTest.update;
import static mellano.epi.datamanager.DataJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellano.epi.datamanager.example.Customer;
import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.datamanager.jdbc.QueryByKeys;
import mellano.epi.datamanager.jdbc.SimpleDataSource;
import mellano.epi.datamanager.jdbc.SqlDialect;
import mellano.epi.datamanager.query.QueryExpression;
import mellano.epi.datamanager.query.QueryExpressionException;
import mellano.epi.management.ManagementException;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.Persistent;
import mellano.epi.session.EpiSessionContext;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** DataManager, data maps, data stores and queries on the example Customer map (run by DataJobsTest). */
public class DataManagerJobs {

    /**
     * JUnit makes a new instance for each test method, so this lookup runs once per test.
     */
    private final DataManager dm = DataManagerFactory.get();

    private static Attribute atr(String name) {
        return Attribute.getAttribute(Customer.class, name);
    }

    private static Transaction xa() {
        // Fetched on every call, so start, commit and rollback in one test act on the transaction
        // of the session that is current on this thread.
        return EpiSessionContext.getCurrentSession().getTransaction();
    }

    /**
     * A TreeSet drops order and duplicates, so a result [q2, q1] gives {q1, q2} and equals
     * ids("q1", "q2").
     */
    private static Set ids(Collection customers) {
        Set ids = new TreeSet();
        for (Object c : customers) {
            ids.add(((Customer) c).getId());
        }
        return ids;
    }

    private static Set ids(String... ids) {
        return new TreeSet(java.util.Arrays.asList(ids));
    }

    private static void insertRow(String id, String name, int age, String parentId) throws Exception {
        // The VALUES list is positional (ID, NAME, AGE, parent id), so it relies on the column
        // order of the table; e.g. ("q2", "Quentin", 52, "q1") gives values ('q2', 'Quentin', 52,
        // 'q1'), and a null parent becomes SQL null.
        update("insert into CUSTOMER values ('" + id + "', '" + name + "', " + age + ", "
                + (parentId == null ? "null" : "'" + parentId + "'") + ")");
    }

    @Test
    public void dataMapsLoadFromXml() {
        DataMap map = DataMap.find("Customer");
        assertSame(Customer.class, map.getBizClass());
        DataStore store = DataStore.find("Example");
        assertSame(store, map.getDataStore());
        assertTrue(store.getConnector() instanceof JdbcConnector);
        assertTrue(store.isManagedStore());
    }

    @Test
    public void dataMapNamingMissingClassIsRefused() {
        HashMap settings = new HashMap();
        settings.put("name", "Broken Data Map");
        settings.put("description", "Broken Data Map");
        // The XML names a class that does not exist, so the constructor must throw, and the lookup
        // of "Missing" afterwards must find nothing.
        settings.put("XmlFiles", new String[] {"broken-datamaps.xml"});
        try {
            new DataMapService(settings);
            fail("the data map names a missing class");
        } catch (ManagementException expected) {
            assertNull(DataMap.find("Missing"));
        }
    }

    @Test
    public void transactionCommitsCreatedChangedAndRemovedObjects() throws Exception {
        xa().start();
        // Created while the transaction runs, the object is new in that transaction and its row is
        // inserted only at commit.
        Customer ann = (Customer) dm.create(Customer.class, "t1");
        ann.setName("Ann");
        ann.setAge(30);
        xa().commit();
        assertEquals("Ann", value("select NAME from CUSTOMER where ID = 't1'"));
        // After commit the key lookup returns the very instance created, not a fresh load.
        assertSame(ann, dm.findByPrimaryKey(Customer.class, "t1"));

        xa().start();
        ann.setAge(31);
        xa().commit();
        assertEquals(31, ((Number) value("select AGE from CUSTOMER where ID = 't1'")).intValue());

        xa().start();
        ann.remove();
        xa().commit();
        assertNull(value("select ID from CUSTOMER where ID = 't1'"));
    }

    @Test
    public void batchedWritesCommitTogetherAndAnUpdateOfAVanishedRowFails() throws Exception {
        xa().start();
        Customer una = (Customer) dm.create(Customer.class, "u1");
        una.setName("Una");
        Customer uwe = (Customer) dm.create(Customer.class, "u2");
        uwe.setName("Uwe");
        xa().commit();
        assertEquals(2, ((Number) value("select count(*) from CUSTOMER where ID in ('u1', 'u2')")).intValue());

        // The row vanishes behind the DataManager, so the commit's update of u2 finds nothing. The
        // whole commit must then roll back, u1's change included.
        update("delete from CUSTOMER where ID = 'u2'");
        xa().start();
        una.setAge(3);
        uwe.setAge(4);
        try {
            xa().commit();
            fail("no row to update for u2");
        } catch (TransactionException expected) {
        }
        // u1 was inserted with no age, so a still-null AGE shows that its update to 3 never
        // reached the table.
        assertNull("u1's change is rolled back with the failed one", value("select AGE from CUSTOMER where ID = 'u1'"));
    }

    @Test
    public void postWriteCallbackGetsTheWrittenRow() throws Exception {
        xa().start();
        final Customer kid = (Customer) dm.create(Customer.class, "w2");
        kid.setName("Wes");
        final List names = new ArrayList();
        // The callback is registered for table CUSTOMER keyed by ID; at commit it gets the written
        // row of kid and records its NAME, and it returns the result of add, which is true for an
        // ArrayList.
        xa().addPostWriteCallback("CUSTOMER", "ID", new PostWriteCallback() {
            public Persistent getPersistent() { return kid; }
            public boolean postWrite(java.sql.ResultSet set) throws java.sql.SQLException {
                return names.add(set.getString("NAME"));
            }
        });
        xa().commit();
        assertEquals(java.util.Arrays.asList("Wes"), names);
    }

    @Test
    public void rolledBackTransactionWritesNothing() throws Exception {
        xa().start();
        Customer rob = (Customer) dm.create(Customer.class, "r1");
        rob.setName("Rob");
        // Rolled back before any commit, so r1's insert never reaches the table.
        xa().rollback();
        assertNull(value("select ID from CUSTOMER where ID = 'r1'"));
    }

    @Test
    public void directCallsInsertReadUpdateAndDelete() throws Exception {
        // createTemporary gives an object with no key that belongs to no transaction; the direct
        // calls below write at once, with no start or commit.
        Customer dan = (Customer) dm.createTemporary(Customer.class);
        dan.setId("d1");
        dan.setName("Dan");
        dan.setAge(40);
        dm.insertObject(dan);

        Customer read = (Customer) dm.queryByPrimaryKey(Customer.class, "d1");
        assertEquals("Dan", read.getName());
        assertEquals(40, read.getAge());

        dan.setName("Dave");
        // Only Name is written, so the age stays 40 for the conditional update below.
        dm.updateAttributes(dan, new Attribute[] {atr("Name")});
        assertEquals("Dave", value("select NAME from CUSTOMER where ID = 'd1'"));

        // The binds follow the placeholders: 2 goes to the SET clause and 50 to the condition. AGE
        // is 40 < 50, so it becomes 42; at 50 or more the row would stay unchanged.
        dm.conditionalSet(dan, "AGE = AGE + ?", "AGE < ?", new Object[] {Integer.valueOf(2), Integer.valueOf(50)});
        assertEquals(42, ((Number) value("select AGE from CUSTOMER where ID = 'd1'")).intValue());

        dm.deleteObject(dan);
        assertNull(value("select ID from CUSTOMER where ID = 'd1'"));
    }

    @Test
    public void queriesByExpressionExampleAndNativeSql() throws Exception {
        // Rows are written by plain SQL, so the DataManager has to load them.
        insertRow("q1", "Quinn", 25, null);
        insertRow("q2", "Quentin", 52, "q1");
        insertRow("q3", "Ursula", 19, null);
        Customer quinn = (Customer) dm.queryByPrimaryKey(Customer.class, "q1");

        List result = new ArrayList();
        // q1 (25, Quinn) matches by name, and q2 (52) matches because its parent is the object
        // with key q1. q3 (19) fails Age > 20.
        dm.query(new QueryExpression(Customer.class,
                "Age > 20 && (Name == \"Quinn\" || Parent == ref:\"q1\")"), result);
        assertEquals(ids("q1", "q2"), ids(result));
        for (Object c : result) {
            if (((Customer) c).getId().equals("q1")) {
                // q1 was loaded before the query, so the query must hand back the same instance
                // for that row.
                assertSame("queried objects come from the cache", quinn, c);
            }
        }

        result.clear();
        // q1 also has no parent, but it is 25 and named Quinn, so only q3 (19) is left.
        dm.query(new QueryExpression(Customer.class, "Parent == null && Age < 20 && Name != \"Quinn\""), result);
        assertEquals(ids("q3"), ids(result));

        Customer example = (Customer) dm.createTemporary(Customer.class);
        example.setAge(52);
        result.clear();
        // Only Age is compared, so the unset name and key of the example are ignored; 52 matches
        // only q2.
        dm.queryByExample(example, new Attribute[] {atr("Age")}, result);
        assertEquals(ids("q2"), ids(result));

        result.clear();
        // The two selected columns fill Id and Name in that order; "Qu%" matches Quinn and Quentin
        // but not Ursula.
        DataStore.find("Example").nativeQuery(DataMap.find("Customer"),
                new Attribute[] {atr("Id"), atr("Name")},
                "select ID, NAME from CUSTOMER where NAME like ? order by ID",
                new Object[] {"Qu%"}, result);
        assertEquals(ids("q1", "q2"), ids(result));
    }

    @Test
    public void negativeNumberInQueryExpressionIsRead() throws Exception {
        insertRow("n1", "Nell", 45, null);
        List result = new ArrayList();
        // -1 must read as one negative number, not as a stray minus; Nell (45) passes.
        dm.query(new QueryExpression(Customer.class, "Age > -1 && Name == \"Nell\""), result);
        assertEquals(ids("n1"), ids(result));
    }

    @Test
    public void malformedQueryExpressionIsRefused() {
        // The expression is parsed in the constructor, so each of these must throw there: a
        // missing operand, an unclosed string, an unclosed parenthesis, an unknown operator and an
        // unknown attribute.
        String[] broken = {"Age > ", "Name == \"Quinn", "(Age > 20", "Age >> 20", "NoSuchAttribute == 1"};
        for (String text : broken) {
            try {
                new QueryExpression(Customer.class, text);
                fail(text);
            } catch (QueryExpressionException expected) {
            }
        }
    }

    @Test
    public void simpleDataSourceHandsOutOpenConnectionsAfterCloseAll() throws Exception {
        SimpleDataSource ds = new SimpleDataSource("org.h2.Driver", DataJobsTest.URL, "sa", "");
        // A connection is handed out and returned before closeAllConnections, and the pool must
        // still give a working connection afterwards.
        ds.getConnection().close();
        ds.closeAllConnections();
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            assertTrue(st.execute("select count(*) from CUSTOMER"));
        }
    }

    @Test
    public void pagingQueryReadsPageByPage() throws Exception {
        for (int i = 1; i <= 5; i++) {
            insertRow("p" + i, "Page" + i, 60 + i, null);
        }
        // The p rows have ages 61 to 65, and no other row these jobs insert is over 60. With a
        // page size of 2 the pages are p1–p2, p3–p4 and p5, and the total count is 5.
        PagingQuery<Customer> pq = DataStore.find("Example").pagingQuery(DataMap.find("Customer"),
                new Attribute[] {atr("Id"), atr("Name"), atr("Age")},
                "where AGE > ? order by ID", new java.io.Serializable[] {Integer.valueOf(60)});
        pq.setPageSize(2);
        pq.setDeterministic(true); // ID orders fully: no Oracle rowid to add (H2 has none)
        assertEquals(ids("p1", "p2"), ids(pq.execute()));
        assertEquals(ids("p3", "p4"), ids(pq.nextPage()));
        assertEquals(ids("p5"), ids(pq.nextPage()));
        assertEquals(5, pq.getResultsCount());
    }

    @Test
    public void pagingQueryStateTravelsAsAClientString() throws Exception {
        for (int i = 1; i <= 3; i++) {
            insertRow("v" + i, "Vera" + i, 40, null);
        }
        DataStore store = DataStore.find("Example");
        PagingQuery<Customer> pq = store.pagingQuery(DataMap.find("Customer"),
                new Attribute[] {atr("Id"), atr("Name"), atr("Age")},
                "where NAME like ? order by ID", new java.io.Serializable[] {"Vera%"});
        pq.setPageSize(2);
        pq.setDeterministic(true);
        assertEquals(ids("v1", "v2"), ids(pq.execute()));
        // Only the client string carries the paging position; the configuration, map, attributes,
        // side and statement are supplied again from the original. The rebuilt query must go on to
        // page two, which holds v3 alone.
        PagingQuery<Customer> state = store.fromClientStateString(store.toClientStateString(pq), pq.getQueryConf(),
                pq.getDataMap(), pq.getAtrs(), pq.getSide(), pq.getStmt());
        assertEquals(ids("v3"), ids(state.nextPage()));
    }

    @Test
    public void queryByKeysFindsEachKeysObject() throws Exception {
        insertRow("k1", "Kim", 33, null);
        insertRow("k2", "Kai", 34, null);
        final JdbcConnector connector = (JdbcConnector) DataStore.find("Example").getConnector();
        // registerQuery returns an int handle for queryByKeys. The info gives the key column ID,
        // how to read a key off a Customer, the dialect, and how to run the SQL the helper builds
        // (here through nativeQuery).
        int query = QueryByKeys.registerQuery(new QueryByKeys.MatchingSingleKeyInfo() {
            public void appendQueryPrefix(StringBuffer buf) { }
            public SqlDialect getDialect() { return connector.getSqlDialect(); }
            public void query(String sql, Object[] binds, Object context, Collection result) throws Exception {
                DataStore.find("Example").nativeQuery(DataMap.find("Customer"),
                        new Attribute[] {atr("Id"), atr("Name"), atr("Age")}, sql, binds, result);
            }
            public String getQueryKey() { return "ID"; }
            public Object getKey(Object obj) { return ((Customer) obj).getId(); }
            public Object[] makeArray(int len) { return new Customer[len]; }
        });
        // found[i] answers keys[i]: k2 comes before k1 to show results are matched by key, not by
        // row order, and "none" has no row, so its slot is null.
        Object[] found = QueryByKeys.queryByKeys(query, new Object[] {"k2", "none", "k1"}, null);
        assertEquals("Kai", ((Customer) found[0]).getName());
        assertNull(found[1]);
        assertEquals("Kim", ((Customer) found[2]).getName());
    }
}
