package mellano.epi.datamanager;

import bitronix.tm.TransactionManagerServices;
import mellano.epi.datamanager.clarify.ClarifyJobs;
import mellano.epi.datamanager.example.Customer;
import mellano.epi.datamanager.storedproc.StoredProcedureJobs;
import mellano.epi.datamanager.xmldatastore.XmlDataStoreJobs;
import mellano.epi.expression.ExpressionJobs;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.ShutdownType;
import mellano.epi.mapping.DataMapperJobs;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.TestServices;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The data jobs, run through one Bootstrap of data-services.xml (DataMap, DataStore and
 * DataManager services, and the XML data store manager) on an H2 database in Oracle mode, started as
 * the README says: the application server's naming stand-in gives the DataSource jdbc/example of
 * appserver-resources.properties and the UserTransaction. The example
 * data map (/xml/datamaps.xml) stores Customer objects in table CUSTOMER.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({DataManagerJobs.class, StoredProcedureJobs.class, ClarifyJobs.class, XmlDataStoreJobs.class,
                     ExpressionJobs.class, DataMapperJobs.class})
public class DataJobsTest {

    public static final String URL = "jdbc:h2:mem:example;MODE=Oracle;DB_CLOSE_DELAY=-1";
    private static DataSource dataSource;
    private static Bootstrap bootstrap;
    private static EpiSessionContext session;

    @BeforeClass
    public static void start() throws Exception {
        TestServices.jta();
        javax.naming.InitialContext ic = new javax.naming.InitialContext();
        dataSource = (DataSource) ic.lookup("jdbc/example");
        ic.close();
        InputStream ddl = Customer.class.getResourceAsStream("customer.sql");
        update(new Scanner(ddl, "UTF-8").useDelimiter("\\A").next().trim().replaceAll(";$", ""));
        bootstrap = new Bootstrap(DataJobsTest.class.getResource("data-services.xml").toString());
        bootstrap.startServices();
        session = EpiSessionContext.create();
        session.setCurrentSession();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (session != null) {
            session.unsetCurrentSession();
            session.terminate();
        }
        if (bootstrap != null) {
            bootstrap.stopServices(ShutdownType.applicationCN);
        }
        TransactionManagerServices.getTransactionManager().shutdown();
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    /** Runs SQL on its own connection, outside the code under test. */
    public static int update(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(URL, "sa", ""); Statement st = con.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /** The first column of the first row, or null when there is no row. */
    public static Object value(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(URL, "sa", ""); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public static DataSource getDataSource() {
        return dataSource;
    }
}
