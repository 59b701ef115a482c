/*
 * Runs AscToHtml.main on the example epi.conf, each test into its own fresh temporary directory,
 * and inspects the pages it writes. It checks an index that links the top nodes, one page per node
 * in directories that follow the node path, and that every relative link resolves to a written
 * file. It also checks that -xpath writes only the subtree from the given node. The last test
 * checks ReadOnlyClassLoaderXMLToResource.exists against files beside a main XML file.
 */
package mellano.epi.configuration.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * AscToHtml -f <conf> -o <dir> [-xpath <start>]: the HTML documentation of the example .conf.
 */
public class AscToHtmlTest {

    /**
     * The relative path is resolved against the working directory, so these tests expect to run
     * from the project root.
     */
    private static final String CONF = new File("src/main/resources/epi.conf").getAbsolutePath();

    private static String read(File f) throws Exception {
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail whatever encoding the
        // pages use, and the ASCII text searched for still matches.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    @Test
    public void writesAPageANodeWithItsParameters() throws Exception {
        File dir = Files.createTempDirectory("html").toFile();
        AscToHtml.main(new String[] {"-f", CONF, "-o", dir.getPath()});
        assertTrue(read(new File(dir, "index.html")).contains("Services.html"));
        String registry = read(new File(dir, "Services/Registry.html"));
        // The whole page is the failure message, so a failing run shows what was written.
        assertTrue(registry, registry.contains("mellano.epi.management.services.Registry") && registry.contains("8765"));
        assertTrue(new File(dir, "Nodes/AnyNode/Registry.html").exists());
        assertFalse(read(new File(dir, "ComplexTypes/Service.html")).contains("md:"));
    }

    @Test
    public void everyLinkOfTheReportLeadsToAWrittenFile() throws Exception {
        File dir = Files.createTempDirectory("html").toFile();
        AscToHtml.main(new String[] {"-f", CONF, "-o", dir.getPath()});
        List<String> dangling = new ArrayList<String>();
        for (Iterator<Path> i = Files.walk(dir.toPath()).filter(p -> p.toString().endsWith(".html")).iterator(); i.hasNext();) {
            Path page = i.next();
            // The group stops at a quote or '#', so a fragment is dropped and only the file part
            // is checked; e.g. href="Services.html#x" checks Services.html, resolved against the
            // page's own directory.
            Matcher m = Pattern.compile("href=\"([^\"#]+)", Pattern.CASE_INSENSITIVE).matcher(read(page.toFile()));
            while (m.find())
                if (!page.resolveSibling(m.group(1)).toFile().exists())
                    dangling.add(dir.toPath().relativize(page) + " -> " + m.group(1));
        }
        // Each dangling entry reads "page -> link", so the message names every broken link at
        // once.
        assertTrue(dangling.toString(), dangling.isEmpty());
    }

    @Test
    public void startsAtTheGivenNode() throws Exception {
        File dir = Files.createTempDirectory("html").toFile();
        AscToHtml.main(new String[] {"-f", CONF, "-o", dir.getPath(), "-xpath", "/Services/Registry"});
        assertTrue(read(new File(dir, "Services/Registry.html")).contains("authorizedUsers"));
        // A start node replaces the top of the tree, so neither the index nor the top-level Nodes
        // page is written.
        assertFalse(new File(dir, "index.html").exists() || new File(dir, "Nodes.html").exists());
    }

    @Test
    public void readOnlyResourceFindsOnlyFilesThatAreThere() throws Exception {
        File dir = Files.createTempDirectory("res").toFile();
        File main = new File(dir, "main.xml");
        Files.write(main.toPath(), "<a/>".getBytes("UTF-8"));
        // main.xml is the only file in the directory, so exists must find it and must not find any
        // other name.
        ReadOnlyClassLoaderXMLToResource res = new ReadOnlyClassLoaderXMLToResource(main.toURI().toURL());
        assertTrue(res.exists("main.xml"));
        assertFalse(res.exists("missing.xml"));
    }
}
