/*
 * Boots a Trace Manager service that writes into a class-wide temporary folder with a rollover
 * size of 0 MB, then drives one session through push and pop calls. The first pass checks that a
 * single trace_ file gets the session begin and end marks and that a stacks_ file gets a stack
 * dump. The second pass fills the open file past the rollover size inside one dump and expects the
 * following dump to land in a new, small file. The files helper reads the folder afresh on each
 * call, so each count reflects the files on disk at that moment.
 */
package mellano.epi.session.tracking;

import static org.junit.Assert.*;

import mellano.epi.management.ComplexObj;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.TestServices;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

public class TraceManagerTest {

    /**
     * A class rule gives one folder for the whole class, and boot passes its path as
     * TraceLogDirectory, so every trace and stack file of the run is listed from here.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void boot() throws Exception {
        // the sweep's own sessions would write trace lines too: it does not run here
        TestServices.boot(new HashMap[] {TestServices.service("Trace Manager", TraceManager.class, new Object[] {
            "TraceLogDirectory", dir.getRoot().getPath(),
            "TraceItems", new Object[] {new ComplexObj(new Object[] {"LifeCycleSession", Boolean.TRUE, Boolean.TRUE})},
            "LogVerboseData", Boolean.FALSE, "RolloverSizeInMegaBytes", Integer.valueOf(0),
            "delay", Long.valueOf(600000L), "period", Long.valueOf(600000L)})});
    }

    private static File[] files(final String prefix) {
        // Only names starting with the prefix are kept, so trace_ and stacks_ files can be counted
        // separately in the same folder.
        File[] found = dir.getRoot().listFiles(new FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.startsWith(prefix);
            }
        });
        // Sorting by path gives a stable order between calls, and the test then takes index 1 as
        // the file opened by rollover.
        Arrays.sort(found);
        return found;
    }

    @Test
    public void sessionLifeCycleIsTracedAndRolledOver() throws Exception {
        // One push and pop of a new session is the whole first dump, and it should produce exactly
        // one trace file.
        EpiSessionContext s = EpiSessionContext.create("traced");
        s.pushCurrentSession();
        s.popCurrentSession();
        File[] traces = files("trace_");
        assertEquals(1, traces.length);
        String text = new String(Files.readAllBytes(traces[0].toPath()));
        // The file text is the failure message, so a missing SB or SE mark shows what was written
        // instead.
        assertTrue(text, text.contains("|SB") && text.contains("|SE"));
        assertTrue(new String(Files.readAllBytes(files("stacks_")[0].toPath())).contains("STACK["));

        // over 1 MB in one dump fills the file past the rollover size of 0 MB ...
        char[] block = new char[100000];
        Arrays.fill(block, 'x');
        s.pushCurrentSession();
        // There are 11 blocks of 100000 chars, which is 1,100,000 characters and more than both
        // 1,000,000 and 1,048,576 bytes, all written between one push and its pop.
        for (int i = 0; i < 11; i++) {
            TraceManagerFactory.get().trace(s, SessionTraceType.SBCN, new String(block));
        }
        s.popCurrentSession();
        // Still one file: the whole oversized dump stays in the file it started in, with no
        // rollover in the middle of a dump.
        assertEquals(1, files("trace_").length);
        // ... so the next dump goes to a new file
        s.pushCurrentSession();
        s.popCurrentSession();
        traces = files("trace_");
        assertEquals(2, traces.length);
        // The new file holds only one begin and end pair, far under the 1,000,000 bytes the big
        // dump wrote, so the blocks did not carry over.
        assertTrue(traces[1].length() < 1000000);
        s.terminate();
    }
}
