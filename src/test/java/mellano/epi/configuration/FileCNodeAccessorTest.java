/*
 * Writes a root .conf and an include file with explicit modification times, loads the root through
 * MiscUtility, takes an accessor on node A, then rewrites the files and checks that the accessor's
 * node follows each change. This includes an edit to a file that the root only began to include
 * after a reload, so the accessor must watch that new file too.
 */
package mellano.epi.configuration;

import static org.junit.Assert.assertEquals;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.util.MiscUtility;

import com.mellano.config.ConfigManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The accessor of a node of a .conf file reloads the tree when a file of it changes.
 */
public class FileCNodeAccessorTest {

    /**
     * The modification time is set explicitly in 10-second steps, so each change is seen as newer
     * even when writes land within the file system's timestamp resolution.
     */
    private static void write(File f, String text, long time) throws Exception {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        f.setLastModified(time);
    }

    @Test
    public void editOfAnIncludeAddedByAReloadIsSeen() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        File root = new File(dir, "root.conf");
        File a = new File(dir, "a.conf");
        long now = System.currentTimeMillis();
        write(a, "<A xmlns:md=\"mellano.com\"><v>1</v></A>", now);
        write(root, "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\"><root><A><v>0</v></A></root>"
            + "<md:effectiveroot>root</md:effectiveroot></MellanoConfig>", now);
        ConfigManager m = MiscUtility.loadGlobalAscConfig(root.getPath(), ConfigManagerType.immutableCN);
        CNodeAccessor acc = MiscUtility.createAccessorForNode(m.getRoot().getNode("A"));
        assertEquals("0", acc.getNode().getChildString("v"));
        write(root, "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\"><root><A><md:include>a.conf</md:include></A></root>"
            + "<md:effectiveroot>root</md:effectiveroot></MellanoConfig>", now + 10000);
        assertEquals("1", acc.getNode().getChildString("v"));
        // Only a.conf changes here; the reload is found only if the include added by the previous
        // reload is watched.
        write(a, "<A xmlns:md=\"mellano.com\"><v>2</v></A>", now + 20000);
        assertEquals("2", acc.getNode().getChildString("v"));
    }
}
