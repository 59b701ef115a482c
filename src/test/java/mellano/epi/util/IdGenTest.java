/*
 * Tests IdGen's 19-character unique ids, both through its static calls and through its
 * command-line main. runMain captures what main prints, and the first test reads the counter and
 * host back from those lines. withCounter overwrites the first four decoded bytes of an id with a
 * chosen counter, so the derived-id round trip can be tried with large values. A malformed
 * argument is expected to make main throw IdGenException.
 */
package mellano.epi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellano.epi.error.EpiIllegalArgumentException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import org.junit.Test;

public class IdGenTest {

    /**
     * System.out is swapped for an autoflushing buffer and restored in finally, so a main that
     * throws still leaves stdout as it was, and the caller gets everything printed.
     */
    static String runMain(String[] args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            IdGen.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    private static String counterOf(String line) {
        // The counter is the second field when a line is split on whitespace runs.
        return line.split("\\s+")[1];
    }

    @Test
    public void newIdsDecodeToSuccessiveCountersAndThisHost() throws Exception {
        String first = IdGen.uniqueId();
        String second = IdGen.uniqueId();
        assertEquals(19, first.length());

        // \R splits on any line break, so the count does not depend on the platform's separator.
        String[] lines = runMain(new String[] {first, second}).split("\\R");
        // a header, then two lines an id: the id, then the id* read in reversed byte order
        assertEquals(5, lines.length);
        assertTrue(lines[1].startsWith(first + "\t"));
        assertTrue(lines[2].startsWith(first + "*"));
        assertTrue(lines[3].startsWith(second + "\t"));
        // Two ids made back to back are expected to carry counters exactly one apart.
        assertEquals(Integer.parseInt(counterOf(lines[1])) + 1, Integer.parseInt(counterOf(lines[3])));
        // Rebuilding the address with getByAddress drops the host name, so the text is a slash
        // followed by the numeric address, which is what the decoded line must end with.
        String host = String.valueOf(InetAddress.getByAddress(InetAddress.getLocalHost().getAddress()));
        assertTrue(lines[1], lines[1].endsWith(host));
    }

    private static String withCounter(String id, int count) {
        // One extra character makes the text 20 characters long, a multiple of four, before
        // decoding.
        byte[] b = Base64.decode(id + "X");
        // The low byte is written first. For 30000000 (0x01C9C380), b[0..3] become 0x80, 0xC3,
        // 0xC9, 0x01.
        for (int i = 0; i < 4; i++, count >>>= 8)
            b[i] = (byte) count;
        return Base64.encode(b).substring(0, 19);
    }

    @Test
    public void derivedIdOfALargeCounterConvertsBack() {
        String original = withCounter(IdGen.uniqueId(), 30000000);
        // An offset of 42 applied to a counter of 30000000 must convert back to the exact original
        // id.
        assertEquals(original, IdGen.convertDerivedIdToOriginal(IdGen.gideDerivedId(original, 42)));
        try {
            // A counter of 50000000 is expected to be refused even with offset 0, while 30000000
            // with 42 passed above.
            IdGen.gideDerivedId(withCounter(original, 50000000), 0);
            fail("the derived counter does not fit in 4 bytes");
        } catch (EpiIllegalArgumentException expected) {
        }
    }

    @Test(expected = IdGenException.class)
    public void malformedIdIsRefused() throws Exception {
        // The exception leaves through runMain, whose finally still restores System.out.
        runMain(new String[] {"not an id!"});
    }
}
