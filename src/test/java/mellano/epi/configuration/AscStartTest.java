package mellano.epi.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellano.epi.management.Bootstrap;
import mellano.epi.management.ConfReader_2_0;
import mellano.epi.management.intermediate.Service;
import mellano.epi.management.intermediate.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The start from a .conf file (AscConfReader): Bootstrap -url epi.conf, and Bootstrap with an
 * appConfig.xml pointer of activeConfigType asc; each run in a JVM of its own (one Bootstrap a JVM).
 */
public class AscStartTest {

    private static final Pattern STARTED = Pattern.compile("Service initialization time: ([^,]+),");

    /** The configured services the run starts (not the built-in Shutdown Service and Scheduler Manager), in
     *  order, read from its output until it reports them all started. */
    private static List<String> started(String classPathPrefix, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(classPathPrefix + System.getProperty("java.class.path"));
        cmd.add(Bootstrap.class.getName());
        for (String a : args)
            cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> names = new ArrayList<String>();
        StringBuilder out = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.ISO_8859_1));
            long end = System.currentTimeMillis() + 60000;
            String line;
            while (System.currentTimeMillis() < end && (line = in.readLine()) != null && !line.contains("Services started in")) {
                out.append(line).append('\n');
                Matcher m = STARTED.matcher(line);
                if (m.find() && !m.group(1).equals("Shutdown Service") && !m.group(1).equals("Scheduler Manager"))
                    names.add(m.group(1));
            }
        } finally {
            p.destroyForcibly().waitFor();
        }
        assertTrue(out.toString(), !out.toString().contains("Unable to start"));
        return names;
    }

    /** The enabled services of the EpiApplication example, in start order. */
    private static List<String> exampleServices() throws Exception {
        new ConfReader_2_0().initializeEnvironment();
        List<String> names = new ArrayList<String>();
        for (Iterator i = Utility.orderServices(Utility.parseEpiXml(AscStartTest.class.getResourceAsStream("/epi.xml"))).iterator(); i.hasNext();) {
            Service s = (Service) i.next();
            if (Utility.isEnabled(s))
                names.add(s.getName());
        }
        return names;
    }

    @Test
    public void startsTheServicesOfTheEpiApplicationExample() throws Exception {
        List<String> expected = exampleServices();
        assertTrue(expected.toString(), expected.contains("Registry") && expected.contains("Server Statistics"));
        assertEquals(expected, started("", "-url", new File("src/main/resources/epi.conf").getAbsolutePath()));

        File dir = Files.createTempDirectory("pointer").toFile();
        Files.write(new File(dir, "appConfig.xml").toPath(), ("<appConfig><activeConfigType>asc</activeConfigType>"
            + "<ascConfigUrl>classpath:/epi.conf</ascConfigUrl></appConfig>").getBytes("UTF-8"));
        assertEquals(expected, started(dir.getPath() + File.pathSeparator));
    }
}
