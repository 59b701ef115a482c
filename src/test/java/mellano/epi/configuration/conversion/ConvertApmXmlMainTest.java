/*
 * Runs ConvertApmXmlMain.main in this JVM with System.out captured, on a fresh copy of the app.xml
 * resource in a temp directory, then loads the written .conf with an independent ConfigManager and
 * checks values, array rows and service order. The tests also cover customizing a parent through
 * -parentXpath, validation of a USER_CONFIGURE value, per-node row overrides, deploying the
 * generated deployment unit to files and to an H2 table, and argument errors. Each test starts
 * from its own directory; the staging-directory system property is JVM-wide.
 */
package mellano.epi.configuration.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellano.epi.configuration.processor.ApmServiceNode;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.management.ComplexObj;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.deploy.DefaultGenerator;
import com.mellano.config.core.deploy.DefaultTransporter;
import com.mellano.config.core.deploy.data.GeneratorData;
import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.model.MutableConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * ConvertApmXmlMain -f <EpiApplication xml> -appName <n> -templateApmUrl <url> | -parentXpath <xp>.
 */
public class ConvertApmXmlMainTest {

    /**
     * System.out is swapped for a buffer and restored in finally, even when main throws, so later
     * output is not lost.
     */
    private static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            ConvertApmXmlMain.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    private static File source() throws Exception {
        // A new temp directory per call keeps one test's app.conf, apm.conf and deployer files
        // from being seen by another.
        File dir = Files.createTempDirectory("convert").toFile();
        File xml = new File(dir, "app.xml");
        Files.copy(ConvertApmXmlMainTest.class.getResourceAsStream("/mellano/epi/management/intermediate/app.xml"),
                   xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return xml;
    }

    private static CNode load(File conf) throws Exception {
        // An independent instance reads the given file afresh and does not touch any global
        // configuration.
        ConfigManager mgr = ConfigManager.getIndependentInstance();
        mgr.setRootXmlURI(conf.toURI().toURL());
        mgr.initialize();
        return mgr.getRoot();
    }

    /** The names of the enabled services of a node, in start order, as AscConfReader reads them. */
    private static List<String> services(CNode node) {
        List<String> names = new ArrayList<String>();
        for (Iterator i = MiscUtility.getServices(node, true, true).iterator(); i.hasNext();)
            names.add(((ApmServiceNode) i.next()).getName());
        return names;
    }

    @Test
    public void convertsToAConfFileAndValidatesIt() throws Exception {
        File xml = source();
        String out = run("-f", xml.getPath(), "-appName", "Demo", "-templateApmUrl", "apm.conf");
        // The converter writes its output beside the input, named after it with a .conf extension.
        File conf = new File(xml.getParentFile(), "app.conf");
        assertTrue(out, out.contains("+++ End conversion:  SUCCESS  [" + conf.toURI().toURL()) && !out.contains("Validation error"));
        // The -templateApmUrl file is created beside the output too.
        assertTrue(new File(xml.getParentFile(), "apm.conf").exists());

        CNode product = load(conf).getNode("/ApmProduct");
        assertEquals("info", product.getNode("Services/Log_Manager/DefaultLogLevel").getString());
        List rows = product.getNode("Services/Client_Connection_Manager").getArrayElements("connections");
        assertEquals(1, rows.size());
        assertEquals("vm://local", ((CNode) rows.get(0)).getChildString("url"));
        // Node1 is expected to start both services, in this order.
        assertEquals("[Log Manager, Client Connection Manager]", services(product.getNode("Nodes/Node1")).toString());
    }

    @Test
    public void reportsAUserConfigureValueAsMissingWhileItsServiceIsEnabled() throws Exception {
        File xml = source();
        // replace changes every "<Value>info</Value>" in the source to USER_CONFIGURE, so the log
        // level has no real value.
        String app = new String(Files.readAllBytes(xml.toPath()), "UTF-8").replace("<Value>info</Value>", "<Value>USER_CONFIGURE</Value>");
        Files.write(xml.toPath(), app.getBytes("UTF-8"));
        String out = run("-f", xml.getPath(), "-appName", "Demo", "-templateApmUrl", "apm.conf");
        assertTrue(out, out.contains("Validation error 1: /ApmProduct/Services/Log_Manager/DefaultLogLevel: a value is required"));

        // Turning every "<Value>true</Value>" into false disables the service, and the
        // required-value error must then disappear.
        Files.write(xml.toPath(), app.replace("<Value>true</Value>", "<Value>false</Value>").getBytes("UTF-8"));
        out = run("-f", xml.getPath(), "-appName", "Demo", "-templateApmUrl", "apm.conf");
        assertTrue(out, !out.contains("Validation error") && out.contains("SUCCESS"));
    }

    @Test
    public void customizesAParentOfTheTargetWithTheDifferences() throws Exception {
        File xml = source();
        File target = new File(xml.getParentFile(), "target.conf");
        // The first run writes target.conf with the product tree; the second run adds to the same
        // file.
        run("-f", xml.getPath(), "-appName", "Demo", "-templateApmUrl", "apm.conf", "-o", target.getPath());
        String changed = new String(Files.readAllBytes(xml.toPath()), "UTF-8").replace("<Value>info</Value>", "<Value>debug</Value>");
        Files.write(xml.toPath(), changed.getBytes("UTF-8"));

        // With -parentXpath the converter writes the ApmProject node as a customization of
        // ../ApmProduct.
        String out = run("-f", xml.getPath(), "-appName", "Demo", "-parentXpath", "../ApmProduct",
                         "-templateXpath", "ApmProject", "-o", target.getPath());
        assertTrue(out, out.contains("+++ End conversion:  SUCCESS"));
        CNode project = load(target).getNode("/APM/ApmProject");
        assertEquals("debug", project.getNode("Services/Log_Manager/DefaultLogLevel").getString());
        // The parent keeps info while the project carries only the changed value, debug.
        assertEquals("info", project.getNode("../../ApmProduct/Services/Log_Manager/DefaultLogLevel").getString());
        assertEquals("[Log Manager, Client Connection Manager]", services(project.getNode("Nodes/Node1")).toString());
    }

    @Test
    public void aNodeCustomizesOneCellOfAnInheritedRowAndAddsARow() throws Exception {
        File xml = source();
        String generic = "<PropertyValueList DeploymentName=\"Generic\" NodeName=\"Generic\" AppServerName=\"Generic\">";
        String app = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // Finds the first Generic row after the connections field; the +20 below is the length of
        // "</PropertyValueList>", so the row includes its closing tag.
        int start = app.indexOf(generic, app.indexOf("<Field Name=\"connections\""));
        String row = app.substring(start, app.indexOf("</PropertyValueList>", start) + 20);
        // A second Generic row, with "local" changed to "orders" in both its name and its URL.
        String second = row.replace("local", "orders");
        // Three Node1 rows: the local row with a new URL, the orders row unchanged and a new stock
        // row; replacing the NodeName attribute turns each Generic row into a Node1 row.
        String node1 = (row.replace("vm://local", "tcp://billing2:61617") + second + row.replace("local", "stock")).replace("\"Generic\" AppServerName", "\"Node1\" AppServerName");
        // The new rows go right after the original row, so the node inherits two rows and
        // customizes them.
        Files.write(xml.toPath(), app.replace(row, row + second + node1).getBytes("UTF-8"));
        String out = run("-f", xml.getPath(), "-appName", "Demo", "-templateApmUrl", "apm.conf");
        assertTrue(out, out.contains("SUCCESS"));

        CNode node = load(new File(xml.getParentFile(), "app.conf")).getNode("/ApmProduct/Nodes/Node1/Client_Connection_Manager");
        // The node's settings give connections as ComplexObj rows; one cell of the local row is
        // overridden, orders is inherited and stock is added.
        Object[] rows = (Object[]) new ApmServiceNode(node).getServiceSettings().get("connections");
        List<String> cells = new ArrayList<String>();
        for (Object r : rows)
            cells.add(Arrays.toString(((ComplexObj) r).getObjAr()));
        assertEquals("[[local, tcp://billing2:61617], [orders, vm://orders], [stock, vm://stock]]", cells.toString());
    }

    /** Runs the deployment unit of the converted tree as the deployer tree names its classes. */
    private static void deploy(File xml) throws Exception {
        // Takes the first child of the unit's Generator and Transporter, instantiates each by the
        // Class name stored in the tree, and passes the generator's runtime map to the
        // transporter.
        CNode root = load(new File(xml.getParentFile(), "app.conf"));
        MutableConfigManager mgr = MutableConfigManager.getIndependentInstance(root);
        CNode unit = root.getNode("/mellanoCommon/config/Deployer/DeploymentUnits/ApmDeploymentUnit");
        CNode generator = (CNode) unit.getNode("Generator").getChildren().get(0);
        CNode transporter = (CNode) unit.getNode("Transporter").getChildren().get(0);
        Map product = ((DefaultGenerator) Class.forName(generator.getChildString("Class")).getDeclaredConstructor().newInstance())
            .generateRuntimeFormat(new GeneratorData(generator), mgr);
        ((DefaultTransporter) Class.forName(transporter.getChildString("Class")).getDeclaredConstructor().newInstance())
            .transport(mgr, new TransporterData(transporter), product);
    }

    /** The deployment unit the converter writes (-createDeployment): its generator and transporter
     *  classes, as the deployer tree names them, deliver the runtime .conf to the staging directory. */
    @Test
    public void aConvertedTreeDeploysToItsRuntimeConf() throws Exception {
        File xml = source();
        run("-f", xml.getPath(), "-appName", "Demo", "-templateApmUrl", "apm.conf", "-createDeployment");
        File staging = new File(xml.getParentFile(), "staging");
        // The staging directory comes from a system property; it stays set for the rest of the
        // JVM.
        System.setProperty("mellano.apm.configStagingDirUrl", staging.toURI().toString());
        deploy(xml);

        CNode deployed = load(new File(staging, "Nodes/Application.conf")).getNode("/ApmProduct");
        assertEquals("[Log Manager, Client Connection Manager]", services(deployed.getNode("Nodes/Node1")).toString());
        assertEquals("info", deployed.getNode("Services/Log_Manager/DefaultLogLevel").getString());
    }

    /** The unit delivering through a DatabaseTransporter in the form upgrade step 950 writes it: a db: JdbcURL
     *  and '&'-separated TableProperties; the runtime .conf lands as a row of that table. */
    @Test
    public void aDatabaseTransporterDeliversTheRuntimeConfAsARow() throws Exception {
        File xml = source();
        run("-f", xml.getPath(), "-appName", "Demo", "-templateApmUrl", "apm.conf", "-createDeployment");
        // An H2 file database in the temp directory; NON_KEYWORDS=VALUE lets the column be named
        // value.
        String jdbcUrl = "jdbc:h2:" + new File(xml.getParentFile(), "config").getAbsolutePath() + ";NON_KEYWORDS=VALUE";
        try (Connection c = DriverManager.getConnection(jdbcUrl, "sa", "")) {
            // The table must exist before deployment; the transporter inserts into it.
            c.createStatement().execute("CREATE TABLE asc_config (name VARCHAR(255), value CLOB, config_date TIMESTAMP)");
        }
        File deployer = new File(xml.getParentFile(), "MellanoApmDeployer.conf");
        // Edits the deployer .conf that -createDeployment wrote: it appends a DatabaseTransporter
        // to TransporterList and points the unit's transporter at it instead of ApmTransporter;
        // the & separators are written as &amp; because the file is XML.
        Files.write(deployer.toPath(), new String(Files.readAllBytes(deployer.toPath()), "UTF-8")
            .replace("</TransporterList>", "<DatabaseTransporter><md:inherit>../../Types/TemplateTransporter</md:inherit>"
                + "<Class>com.mellano.config.core.deploy.DatabaseTransporter</Class><JdbcURL>db:" + jdbcUrl + "</JdbcURL>"
                + "<TableProperties>table=asc_config&amp;name=name&amp;val=value&amp;datecol=config_date</TableProperties>"
                + "<Username>sa</Username><Password type=\"7\"/></DatabaseTransporter></TransporterList>")
            .replaceFirst("<ApmTransporter>\\s*<md:inherit>../../../../TransporterList/ApmTransporter</md:inherit>\\s*</ApmTransporter>",
                     "<DatabaseTransporter><md:inherit>../../../../TransporterList/DatabaseTransporter</md:inherit></DatabaseTransporter>")
            .getBytes("UTF-8"));
        deploy(xml);

        try (Connection c = DriverManager.getConnection(jdbcUrl, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT name, value, config_date FROM asc_config")) {
            assertTrue(rs.next());
            assertEquals("Nodes/Application.conf", rs.getString(1));
            assertTrue(rs.getString(2), rs.getString(2).contains("<Client_Connection_Manager"));
            // Exactly one row, with its date column filled.
            assertTrue(rs.getTimestamp(3) != null && !rs.next());
        }
    }

    @Test
    public void printsTheUsageWhenAnArgumentIsMissingOrBothParentsAreGiven() throws Exception {
        File xml = source();
        // Without -appName the output starts with the usage text; the next runs lack both template
        // and parent, give both, or pass an unknown argument.
        assertTrue(run("-f", xml.getPath(), "-templateApmUrl", "apm.conf").startsWith("Usage:"));
        assertTrue(run("-f", xml.getPath(), "-appName", "Demo").contains("Usage:"));
        assertTrue(run("-f", xml.getPath(), "-appName", "Demo", "-templateApmUrl", "a.conf", "-parentXpath", "/x").contains("Usage:"));
        assertTrue(run("-f", xml.getPath(), "-appName", "Demo", "-uams", "/opt").contains("Unknown argument: -uams"));
        // None of the refused runs may write app.conf.
        assertTrue(!new File(xml.getParentFile(), "app.conf").exists());
    }
}
