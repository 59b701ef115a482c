/*
 * Round-trips service settings through ConfWriter and ConfReader_1_0: the tests build settings
 * maps, write them to a temp file and read the file back. Typed values (Integer, Long, Boolean)
 * must come back with their types, and markup characters must survive the writing. A hand-written
 * document checks that a service without an enabled attribute is still read and takes its settings
 * from the node-conf whose ref matches the node's id.
 */
package mellano.epi.management.intermediate;

import static org.junit.Assert.assertEquals;

import mellano.epi.appserver.SimpleAppServerInfo;
import mellano.epi.management.ConfReader_1_0;
import mellano.epi.management.ConfWriter;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * ConfWriter writes the 1.0 form (epi-mgmt) that ConfReader_1_0 reads back.
 */
public class ConfWriterTest {

    /**
     * Each service map carries the four keys name, class, type and verbose; callers add auto-start
     * and the service's own settings on top.
     */
    private static HashMap<String, Object> service(String name, String cls, String type) {
        HashMap<String, Object> s = new HashMap<String, Object>();
        s.put("name", name);
        s.put("class", cls);
        s.put("type", type);
        s.put("verbose", Boolean.FALSE);
        return s;
    }

    @Test
    public void writesTheSettingsThatConfReader_1_0ReadsBack() throws Exception {
        HashMap<String, Object> log = service("Log Manager", "mellano.epi.log.LogManagerCls", "Configurable");
        log.put("DefaultLogLevel", "info");
        HashMap<String, Object> pool = service("Thread Pool", "mellano.epi.concurrent.ThreadPoolCls", "Serviceable");
        pool.put("auto-start", Boolean.TRUE);
        pool.put("MaxThreads", Integer.valueOf(10));
        HashMap<String, Object> sched = service("Counter", "mellano.epi.management.CountingSchedulable", "Schedulable");
        sched.put("auto-start", Boolean.TRUE);
        sched.put("delay", Long.valueOf(60000));
        sched.put("period", Long.valueOf(60000));
        sched.put("iterations", Long.valueOf(1));
        ArrayList<Object> services = new ArrayList<Object>();
        services.add(log);
        services.add(pool);
        services.add(sched);
        new SimpleAppServerInfo(Collections.EMPTY_MAP).register();
        File f = File.createTempFile("epi-mgmt", ".xml");
        try (PrintStream out = new PrintStream(f, "UTF-8")) {
            new ConfWriter(out).write(services, "Demo", "demo application");
        }

        ConfReader_1_0 reader = new ConfReader_1_0();
        // Read for the node Generic; the index checks below depend on the list keeping the written
        // order: 0 the log manager, 1 the pool, 2 the counter.
        ArrayList read = reader.getAllServiceSettings(f.toURI().toString(), "Generic");
        assertEquals("demo application", reader.getAppDescription());
        assertEquals(3, read.size());
        assertEquals("info", ((Map) read.get(0)).get("DefaultLogLevel"));
        assertEquals(Integer.valueOf(10), ((Map) read.get(1)).get("MaxThreads"));
        assertEquals(Boolean.TRUE, ((Map) read.get(1)).get("auto-start"));
        // equals with Long.valueOf(60000) passes only if the value comes back as a Long, not an
        // Integer.
        assertEquals(Long.valueOf(60000), ((Map) read.get(2)).get("delay"));
    }

    @Test
    public void writesTextWithMarkupCharactersThatReadsBack() throws Exception {
        HashMap<String, Object> log = service("Log Manager", "mellano.epi.log.LogManagerCls", "Configurable");
        // Angle brackets, an ampersand and double quotes all have to be escaped in XML for the
        // file to parse.
        log.put("DefaultLogLevel", "<info> & \"more\"");
        ArrayList<Object> services = new ArrayList<Object>();
        services.add(log);
        new SimpleAppServerInfo(Collections.EMPTY_MAP).register();
        File f = File.createTempFile("epi-mgmt", ".xml");
        try (PrintStream out = new PrintStream(f, "UTF-8")) {
            // The application name carries an ampersand too, but only the description is checked
            // after reading.
            new ConfWriter(out).write(services, "Demo & Co", "<demo> application");
        }

        ConfReader_1_0 reader = new ConfReader_1_0();
        ArrayList read = reader.getAllServiceSettings(f.toURI().toString(), "Generic");
        assertEquals("<demo> application", reader.getAppDescription());
        assertEquals("<info> & \"more\"", ((Map) read.get(0)).get("DefaultLogLevel"));
    }

    @Test
    public void readsAServiceWithoutEnabledAndTheNodeConfThatNamesItsNodeById() throws Exception {
        String appServer = SimpleAppServerInfo.class.getName();
        // The service has no enabled attribute, and its node-conf points to the node by the id n1
        // while reading asks for the name NODE1, so the reader must map the name to the id.
        String xml = "<epi-mgmt appserver=\"" + appServer + "\"><application name=\"Demo\" appserver=\"" + appServer + "\">"
                + "<node name=\"NODE1\" id=\"n1\"/><service name=\"Log Manager\" class=\"mellano.epi.log.LogManagerCls\">"
                + "<node-conf ref=\"n1\" class=\"mellano.epi.log.LogManagerCls\"><additional-field name=\"DefaultLogLevel\">"
                + "<value>debug</value></additional-field></node-conf></service></application></epi-mgmt>";
        File f = File.createTempFile("epi-mgmt", ".xml");
        Files.write(f.toPath(), xml.getBytes("UTF-8"));

        ArrayList read = new ConfReader_1_0().getAllServiceSettings(f.toURI().toString(), "NODE1");
        assertEquals(1, read.size());
        assertEquals("debug", ((Map) read.get(0)).get("DefaultLogLevel"));
    }
}
