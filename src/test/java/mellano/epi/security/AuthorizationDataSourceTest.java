/*
 * Creates the authorization views from AuthorizationViews.sql in an in-memory H2 database and
 * fills GROUP_MEMBER with three rows. It then boots AuthorizationManagerDataSource against the
 * data source name jdbc/authz. The test reads direct memberships, a membership inherited through
 * the row flagged "Y" (admins inside staff), and the answers for a user with no rows.
 */
package mellano.epi.security;

import static org.junit.Assert.*;

import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.session.TestServices;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

public class AuthorizationDataSourceTest {

    static final JdbcDataSource db = new JdbcDataSource();

    @BeforeClass
    public static void boot() throws Exception {
        // the naming of the application server: the database under jdbc/authz (appserver-resources.properties)
        TestServices.jta();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so the
        // manager's later connections still see the tables and rows.
        db.setURL("jdbc:h2:mem:authz;DB_CLOSE_DELAY=-1");
        db.setUser("sa");
        try (Connection c = db.getConnection();
             InputStream ddl = AuthorizationManagerDataSource.class.getResourceAsStream("AuthorizationViews.sql")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // script. Whole-line -- comments are removed, statements are split on ";", and blank
            // pieces are skipped. A semicolon anywhere else in the script would split a statement.
            for (String sql : new Scanner(ddl, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "").split(";")) {
                if (sql.trim().length() > 0) {
                    c.createStatement().execute(sql);
                }
            }
            // Values are given in the table's column order: group, member, flag.
            PreparedStatement add = c.prepareStatement("INSERT INTO GROUP_MEMBER VALUES (?, ?, ?)");
            String[][] rows = {{"admins", "alice", "N"}, {"staff", "bob", "N"}, {"staff", "admins", "Y"}};
            for (String[] row : rows) {
                add.setString(1, row[0]);
                add.setString(2, row[1]);
                add.setString(3, row[2]);
                add.executeUpdate();
            }
        }
        // the data store whose JDBC connector the manager points at the data source
        new DataStore(new JdbcConnector());
        TestServices.boot(new HashMap[] {TestServices.service("Authorization Manager",
            AuthorizationManagerDataSource.class, new Object[] {"dataSourceName", "jdbc/authz"})});
    }

    @Test
    public void membershipsFromTheViews() {
        AuthorizationManager mgr = AuthorizationManagerFactory.get();
        assertTrue(mgr.isMember("alice", "admins"));
        assertTrue(mgr.isMember("bob", "staff"));
        assertFalse(mgr.isMember("bob", "admins"));
        // admins is a member of staff, so alice is too
        assertTrue(mgr.isMember("alice", "staff"));
        // The result is compared as a set, so order does not matter. It includes staff, reached
        // through the nested admins group.
        assertEquals(new java.util.HashSet(Arrays.asList("admins", "staff")), new java.util.HashSet(Arrays.asList(mgr.getGroupNames("alice"))));
        assertTrue(Arrays.asList(mgr.getGroupNamesByGroup("admins")).contains("staff"));
        assertFalse(mgr.isMember("carol", "staff"));
        // An unknown user gets an empty array, not null.
        assertEquals(0, mgr.getGroupNames("carol").length);
    }
}
