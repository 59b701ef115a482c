/*
 * Writes a small INI file and runs OptionsFile.main on it with stdout captured. The expected
 * printout shows how the file is normalized, and a separate parse checks that a section returns a
 * key's value.
 */
package mellano.epi.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAnIniFileAndPrintsItBack() throws Exception {
        File ini = tmp.newFile("app.ini");
        // The ';' comment sits before any section, the value of host has extra spaces, and there
        // is a blank line and a section with no keys, so each of these cases shows up in the
        // expected output.
        Files.write(ini.toPath(), ("; before any section\n[db]\nhost =  localhost \n# a note\nport=5432\n\n[empty]\n").getBytes());

        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            OptionsFile.main(new String[] {ini.getPath()});
        } finally {
            System.setOut(old);
        }
        String nl = System.lineSeparator();
        // The ';' line and the blank line are gone and the '#' note is kept in place. Pairs print
        // as "key = value" with the value trimmed, and the empty section prints as its header
        // alone.
        assertEquals("[db]" + nl + "host = localhost" + nl + "# a note" + nl + "port = 5432" + nl + "[empty]" + nl, buf.toString());
        // find returns the value as text, "5432", not a number.
        assertEquals("5432", new OptionsFile(ini.getPath()).getSection("db").find("port"));
    }
}
