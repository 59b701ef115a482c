/*
 * Runs Sys.main with no arguments while capturing stdout. The test checks that the output holds
 * epi.version, epi.build.number and apm.config.revision together, and that getConfigVersion
 * returns the same revision 1500 as an int.
 */
package mellano.epi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SysPropertiesTest {

    @Test
    public void printsSysAndVersionPropertiesMerged() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The buffer autoflushes and is restored in finally, so stdout comes back even if main
        // throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Sys.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        // The whole output is the failure message, so a missing key shows what was printed
        // instead.
        assertTrue(out, out.contains("epi.version=1.0"));
        assertTrue(out, out.contains("epi.build.number=1"));
        assertTrue(out, out.contains("apm.config.revision=1500"));
        assertEquals(1500, Sys.getConfigVersion());
        assertFalse(Sys.isUnofficialRelease());
    }
}
