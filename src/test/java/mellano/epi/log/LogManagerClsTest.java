/*
 * Builds LogManagerCls from a settings map and registers it so that LogManagerFactory returns it,
 * checks what each log passes, and unregisters in finally. The first test captures stdout to show
 * that the default warning level drops info, while debug output of an "orders" logger goes to a
 * temporary file and not to stdout. The second checks that findPerformance returns the same Log
 * for a class on repeated calls and that ordinary logs keep the debug level set in LogLevel.
 */
package mellano.epi.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;

import mellano.epi.management.ComplexObj;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogManagerClsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Settings shared by both tests, with the default level at warning.
     */
    private static HashMap settings() {
        HashMap settings = new HashMap();
        settings.put("name", "LogManager");
        settings.put("domainName", "EPI");
        settings.put("description", "LogManager of the test");
        settings.put("verbose", Boolean.FALSE);
        settings.put("DefaultLogLevel", "warning");
        return settings;
    }

    @Test
    public void logsAtTheConfiguredLevelsToStdoutAndToAFile() throws Exception {
        File logFile = new File(tmp.getRoot(), "epi.log");
        HashMap settings = settings();
        settings.put("DefaultLoggerClassName", StandardOutLogger.class.getName());
        settings.put("HandleMellanoCoreLogging", Boolean.FALSE);
        settings.put("mellano.epi.log.FileLogger.FileName", logFile.getPath());
        settings.put("mellano.epi.log.FileLogger.AppendMode", "false");
        // The entry names "orders" at debug with FileLogger; the test shows that "orders.Invoice"
        // then logs debug to the file and not to stdout.
        settings.put("LogLevel", new Object[] {
            new ComplexObj(new Object[] {"orders", "debug", "", FileLogger.class.getName()})});

        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // stdout is swapped before the manager is built and restored in finally, so the capture
        // covers the whole test and later tests print normally.
        System.setOut(new PrintStream(out, true));
        LogManagerCls manager = null;
        try {
            manager = new LogManagerCls(settings);
            manager.register();
            Log defaultLog = LogManagerFactory.get().find(LogManagerClsTest.class);
            // With the default at warning, info is off for a class without its own entry.
            assertFalse(defaultLog.canLogInfo());
            defaultLog.info("quiet info");
            defaultLog.warning("loud warning");

            Log orders = LogManagerFactory.get().find("orders.Invoice");
            assertTrue(orders.canLogDebug());
            orders.debug("order debug");
        } finally {
            System.setOut(old);
            // Unregistered only if construction succeeded, and after stdout is restored.
            if (manager != null) manager.unregister();
        }
        String stdout = out.toString();
        assertTrue(stdout, stdout.contains("loud warning"));
        assertFalse(stdout, stdout.contains("quiet info"));
        assertFalse(stdout, stdout.contains("order debug"));
        // The file is read after unregistering, using the platform default charset.
        String file = new String(Files.readAllBytes(logFile.toPath()));
        assertTrue(file, file.contains("order debug"));
    }

    @Test
    public void perClassPerformanceLogsKeepTheConfiguredFilters() throws Exception {
        HashMap settings = settings();
        settings.put("HandleMellanoCoreLogging", Boolean.FALSE);
        settings.put("ShowClassNames", Boolean.TRUE);
        settings.put("LogLevel", new Object[] {
            new ComplexObj(new Object[] {"mellano.epi.log", "debug"})});
        settings.put("PerformanceLogging", new Object[] {
            new ComplexObj(new Object[] {"timing", "", "", Boolean.FALSE, null})});

        LogManagerCls manager = new LogManagerCls(settings);
        manager.register();
        try {
            Log perf = manager.findPerformance(LogManagerClsTest.class);
            // A second lookup for the same class must return the same performance Log.
            assertSame(perf, manager.findPerformance(LogManagerClsTest.class));
            // Creating the performance log must not change the debug level that LogLevel gives the
            // ordinary log of this class.
            assertTrue(manager.find(LogManagerClsTest.class).canLogDebug());
        } finally {
            manager.unregister();
        }
    }
}
