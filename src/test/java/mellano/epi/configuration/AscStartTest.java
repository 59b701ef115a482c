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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The start from a .conf file (AscConfReader): Bootstrap -url epi.conf, and Bootstrap with an
 * appConfig.xml pointer of activeConfigType asc (a .conf URL, or crm: with the CRM's system configuration that
 * -Dclarify.sysConfigUrl names); each run in a JVM of its own (one Bootstrap a JVM).
 */
public class AscStartTest {

    private static final List<String> NO_OPTIONS = Collections.emptyList();

    private static final Pattern STARTED = Pattern.compile("Service initialization time: ([^,]+),");

    /** The output of a Bootstrap run with these JVM options, up to its report that the services started (or its end). */
    private static String run(String classPathPrefix, List<String> options, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(classPathPrefix + System.getProperty("java.class.path"));
        cmd.addAll(options);
        cmd.add(Bootstrap.class.getName());
        for (String a : args)
            cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.ISO_8859_1));
            long end = System.currentTimeMillis() + 60000;
            String line;
            while (System.currentTimeMillis() < end && (line = in.readLine()) != null && !line.contains("Services started in"))
                out.append(line).append('\n');
        } finally {
            p.destroyForcibly().waitFor();
        }
        return out.toString();
    }

    /** The configured services the run starts (not the built-in Shutdown Service and Scheduler Manager), in
     *  order, read from its output until it reports them all started. */
    private static List<String> started(String classPathPrefix, List<String> options, String... args) throws Exception {
        String out = run(classPathPrefix, options, args);
        assertTrue(out, !out.contains("Unable to start"));
        List<String> names = new ArrayList<String>();
        for (String line : out.split("\n")) {
            Matcher m = STARTED.matcher(line);
            if (m.find() && !m.group(1).equals("Shutdown Service") && !m.group(1).equals("Scheduler Manager"))
                names.add(m.group(1));
        }
        return names;
    }

    private static List<String> s_exampleServices;

    /** The enabled services of the EpiApplication example, in start order (read once: the environment starts once a JVM). */
    private static synchronized List<String> exampleServices() throws Exception {
        if (s_exampleServices != null)
            return s_exampleServices;
        new ConfReader_2_0().initializeEnvironment();
        List<String> names = new ArrayList<String>();
        for (Iterator i = Utility.orderServices(Utility.parseEpiXml(AscStartTest.class.getResourceAsStream("/epi.xml"))).iterator(); i.hasNext();) {
            Service s = (Service) i.next();
            if (Utility.isEnabled(s))
                names.add(s.getName());
        }
        s_exampleServices = names;
        return names;
    }

    @Test
    public void startsTheServicesOfTheEpiApplicationExample() throws Exception {
        List<String> expected = exampleServices();
        assertTrue(expected.toString(), expected.contains("Registry") && expected.contains("Server Statistics"));
        assertEquals(expected, started("", NO_OPTIONS, "-url", new File("src/main/resources/epi.conf").getAbsolutePath()));

        File dir = Files.createTempDirectory("pointer").toFile();
        Files.write(new File(dir, "appConfig.xml").toPath(), ("<appConfig><activeConfigType>asc</activeConfigType>"
            + "<ascConfigUrl>classpath:/epi.conf</ascConfigUrl></appConfig>").getBytes("UTF-8"));
        assertEquals(expected, started(dir.getPath() + File.pathSeparator, NO_OPTIONS));
    }

    /** The example's tree under /Crm/Apps/Example of the CRM system configuration (its console off: no port). */
    @Test
    public void crmPointerStartsTheNodeOfTheSystemConfigurationAndRefusesAMissingOne() throws Exception {
        File dir = Files.createTempDirectory("crm").toFile();
        File tree = new File(dir, "sysconfig.conf");
        Files.write(tree.toPath(), new String(Files.readAllBytes(new File("src/main/resources/epi.conf").toPath()), "UTF-8")
            .replace("<root>", "<root><Crm><Apps><Example>").replace("</root>", "</Example></Apps></Crm></root>")
            .replace("<httpPort type=\"2\">8765</httpPort>", "<httpPort type=\"2\">-1</httpPort>").getBytes("UTF-8"));
        List<String> options = Collections.singletonList("-Dclarify.sysConfigUrl=" + tree.toURI());
        File pointer = new File(dir, "appConfig.xml");
        Files.write(pointer.toPath(), ("<appConfig><activeConfigType>asc</activeConfigType><ascConfigUrl>crm:/sysconfig</ascConfigUrl>"
            + "<apmRootXpath>/Crm/Apps/Example</apmRootXpath></appConfig>").getBytes("UTF-8"));
        assertEquals(exampleServices(), started(dir.getPath() + File.pathSeparator, options));

        Files.write(pointer.toPath(), ("<appConfig><activeConfigType>asc</activeConfigType><ascConfigUrl>crm:/sysconfig</ascConfigUrl>"
            + "<apmRootXpath>/Crm/Apps/Missing</apmRootXpath></appConfig>").getBytes("UTF-8"));
        String out = run(dir.getPath() + File.pathSeparator, options);
        assertTrue(out, out.contains("Cannot find APM config node: /Crm/Apps/Missing, /"));
    }
}
