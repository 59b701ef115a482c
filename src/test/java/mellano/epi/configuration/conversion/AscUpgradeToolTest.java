/*
 * Runs AscUpgradeTool in a separate java process, with MELLANO_PM_HOME set to the working
 * directory, against a temporary project. The tests check that out-of-date product files are
 * replaced from tools/templates with a .bak backup of the old text, that a second run changes
 * nothing, and that missing product files are installed. Each test builds its own project
 * directory, so no state carries between tests.
 */
package mellano.epi.configuration.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellano.epi.util.Sys;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * AscUpgradeTool -f <root.conf> [-doPrint], with MELLANO_PM_HOME at this project (its
 * tools/templates), each run in a JVM of its own (the tool reads the environment).
 */
public class AscUpgradeToolTest {

    /**
     * Relative to the working directory, which is also what MELLANO_PM_HOME points at, so the
     * tests must run from the project root.
     */
    private static final File TEMPLATES = new File("tools/templates");

    private static String upgrade(String... args) throws Exception {
        // Java executable, -cp, the test class path and the main class take the first four slots;
        // the tool's arguments follow.
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = AscUpgradeTool.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("MELLANO_PM_HOME", new File(".").getAbsolutePath());
        Process p = pb.start();
        // stderr is merged into stdout, and all of it is read before waitFor, so the child never
        // blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return out;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /** A project at the product's configuration revision: root.conf, ApmProject.conf, the deployer. */
    private static File project() throws Exception {
        File dir = Files.createTempDirectory("project").toFile();
        // root.conf includes the three product files by name, whether or not they exist yet; the
        // last test relies on their absence.
        write(new File(dir, "root.conf"), "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\"><root><mellanoCommon>"
            + "<ApmProduct><md:include>ApmProduct.conf</md:include></ApmProduct><Aif><md:include>AifProduct.conf</md:include></Aif>"
            + "<mellanoCore><md:include>CoreProduct.conf</md:include></mellanoCore>"
            + "<config><Deployer><md:include>MellanoApmDeployer.conf</md:include></Deployer></config></mellanoCommon>"
            + "<APM><ApmProject><md:include>ApmProject.conf</md:include></ApmProject></APM></root>"
            + "<md:effectiveroot>root</md:effectiveroot></MellanoConfig>");
        // The project's Version is the current configuration version, so only the product files
        // are out of date.
        write(new File(dir, "ApmProject.conf"), "<ApmProject xmlns:md=\"mellano.com\"><md:inherit>../../mellanoCommon/ApmProduct</md:inherit>"
            + "<Version>" + Sys.getConfigVersion() + "</Version></ApmProject>");
        write(new File(dir, "MellanoApmDeployer.conf"), "<Deployer xmlns:md=\"mellano.com\"/>");
        return dir;
    }

    /** Puts the templates' product files into the project, its ApmProduct.conf out of date; returns that file's text. */
    private static String outOfDate(File dir) throws Exception {
        for (String f : new String[] {"ApmProduct.conf", "AifProduct.conf", "CoreProduct.conf"})
            Files.copy(new File(TEMPLATES, f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Changing ">info<" to ">warning<" makes ApmProduct.conf differ from its template; the
        // altered text is returned so the tests can compare it with the backup.
        String old = read(new File(TEMPLATES, "ApmProduct.conf")).replace(">info<", ">warning<");
        write(new File(dir, "ApmProduct.conf"), old);
        return old;
    }

    /** Each file of the project with its text, sorted. */
    private static List<String> contents(File dir) throws Exception {
        List<String> all = new ArrayList<String>();
        // Each entry is name plus text, sorted, so two snapshots compare equal regardless of
        // listFiles order.
        for (File f : dir.listFiles())
            all.add(f.getName() + ": " + read(f));
        Collections.sort(all);
        return all;
    }

    @Test
    public void replacesTheOutOfDateProductFilesAndKeepsABackup() throws Exception {
        File dir = project();
        String old = outOfDate(dir);

        String out = upgrade("-f", new File(dir, "root.conf").getAbsolutePath(), "-doPrint");
        assertEquals(read(new File(TEMPLATES, "ApmProduct.conf")), read(new File(dir, "ApmProduct.conf")));
        assertEquals(old, read(new File(dir, "ApmProduct.conf.bak")));
        // CoreProduct.conf was copied unchanged from the template, so it gets no backup.
        assertFalse(new File(dir, "CoreProduct.conf.bak").exists());
        // With -doPrint the output includes the project's ApmProject element.
        assertTrue(out, out.contains("<ApmProject xmlns:md=\"mellano.com\">"));
    }

    @Test
    public void aSecondRunFindsNothingToDoAndKeepsTheFirstBackups() throws Exception {
        File dir = project();
        String old = outOfDate(dir);
        // The project file is rewritten with a marker comment and another Version; the first run
        // must keep the comment.
        write(new File(dir, "ApmProject.conf"), "<ApmProject xmlns:md=\"mellano.com\"><!-- mine --><md:inherit>../../mellanoCommon/ApmProduct</md:inherit>"
            + "<Version>1400</Version></ApmProject>");

        upgrade("-f", new File(dir, "root.conf").getAbsolutePath());
        List<String> first = contents(dir);
        assertTrue(first.toString(), read(new File(dir, "ApmProject.conf")).contains("<!-- mine -->"));
        upgrade("-f", new File(dir, "root.conf").getAbsolutePath());
        List<String> second = contents(dir);
        // The second run must leave every file, backups included, byte for byte as the first run
        // left it.
        assertEquals(first, second);
        // The backup still holds the original out-of-date text, not anything from the first run.
        assertEquals(old, read(new File(dir, "ApmProduct.conf.bak")));
    }

    @Test
    public void installsTheProductFilesAProjectLacks() throws Exception {
        File dir = project();
        upgrade("-f", new File(dir, "root.conf").getAbsolutePath());
        for (String f : new String[] {"ApmProduct.conf", "AifProduct.conf", "CoreProduct.conf"})
            assertEquals(f, read(new File(TEMPLATES, f)), read(new File(dir, f)));
    }
}
