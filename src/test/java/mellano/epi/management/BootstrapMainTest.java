/*
 * Runs the Bootstrap main class in a child JVM started from the current java.home and class path,
 * and checks what a user of the start command sees. One test polls the HTTP console on port 8765
 * with the admin logon until the application list shows Example. The other writes edited copies of
 * the bundled epi.xml to temp files, starts Bootstrap with -url on each, and scans the merged
 * output for the expected error texts. Each child process is killed forcibly and waited for before
 * the test goes on.
 */
package mellano.epi.management;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The README start command, java mellano.epi.management.Bootstrap [-url config], each run in a
 * JVM of its own (one Bootstrap per JVM).
 */
public class BootstrapMainTest {

    private static Process bootstrap(String... args) throws Exception {
        // Four fixed slots (java binary, -cp, class path, main class) come before the caller's
        // arguments, so a call with -url and a path builds six entries.
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = Bootstrap.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Merging stderr into stdout lets output() find stack traces and log lines in a single
        // stream.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** The output of the run until it holds every text (or 60 s pass, or the run ends); the run is then ended. */
    private static String output(Process p, String... texts) throws Exception {
        StringBuilder out = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.ISO_8859_1));
        long end = System.currentTimeMillis() + 60000;
        String line;
        // All texts are checked before each read, so reading stops as soon as they are all
        // present; the deadline is only checked between lines, because readLine waits for a full
        // line or the end of the stream.
        while (!containsAll(out, texts) && System.currentTimeMillis() < end && (line = in.readLine()) != null)
            out.append(line).append('\n');
        p.destroyForcibly().waitFor();
        return out.toString();
    }

    private static boolean containsAll(StringBuilder out, String... texts) {
        // With no texts the result is true; each text is searched in the whole buffer, so it may
        // span lines.
        for (String t : texts)
            if (out.indexOf(t) < 0)
                return false;
        return true;
    }

    @Test
    public void startsTheExampleConfigAndServesTheConsole() throws Exception {
        Process p = bootstrap();
        try {
            String apps = null;
            // Up to 120 tries half a second apart (about 60 s), ending early once Example appears
            // or the child has exited.
            for (int i = 0; i < 120 && (apps == null || !apps.contains("Example")) && p.isAlive(); i++) {
                Thread.sleep(500);
                // A refused connection while the console is still starting is swallowed, so the
                // poll keeps going.
                try {
                    apps = ManagementJobsTest.http(8765, "Page=ListApps&Username=admin&Password=admin");
                } catch (Exception notYetListening) {
                }
            }
            assertTrue(String.valueOf(apps), apps != null && apps.contains("Example"));
        } finally {
            p.destroyForcibly().waitFor();
        }
    }

    private static File config(String from, String to) throws Exception {
        // The assertion proves the text to replace is in the resource, so a changed epi.xml fails
        // here instead of starting an unbroken config.
        String xml = new String(BootstrapMainTest.class.getResourceAsStream("/epi.xml").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml.contains(from));
        File f = File.createTempFile("epi", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void endsWithTheCodesErrorOnABrokenConfigOrAMissingClass() throws Exception {
        String[] grammarError = { "XML parse error at line", "Unable to start the application" };
        // Changing the closing tag to Titl makes the XML malformed, so the output must hold both
        // the parser error and the start failure.
        String grammar = output(bootstrap("-url", config("<Title>Example</Title>", "<Title>Example</Titl>").getPath()), grammarError);
        assertTrue(grammar, containsAll(new StringBuilder(grammar), grammarError));

        String[] classError = { "Unable to start service Log Manager", "ClassNotFoundException: mellano.epi.log.NoSuchService" };
        // Renaming the log manager's class makes loading it fail with ClassNotFoundException.
        String missing = output(bootstrap("-url", config("mellano.epi.log.LogManagerCls", "mellano.epi.log.NoSuchService").getPath()), classError);
        assertTrue(missing, containsAll(new StringBuilder(missing), classError));
    }
}
