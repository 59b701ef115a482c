/*
 * Builds a source tree of .bpm files and a names file of old and new process names, then runs
 * ProcessNameConverter.main with source, target and names paths. Only processes listed in the
 * names file are expected in the target tree, each at the path given by its new name. A renamed
 * file gets a fresh 19-character id in place of the old one, and lines after the '%' line are
 * expected to be dropped. The source file is expected to remain where it was.
 */
package mellano.epi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessNameConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The id has 19 characters, the same length as a new id, so the later length check alone would
     * not tell the ids apart, and the inequality check does.
     */
    private static final String OLD_ID = "AAAAAAAAAAAAAAAAAAA";

    @Test
    public void renamesTheNamedProcessesAndGivesThemNewIds() throws Exception {
        File src = tmp.newFolder("src");
        // trg is not created here, so the target folders asserted below come from the converter.
        File trg = new File(tmp.getRoot(), "trg");
        new File(src, "Orders").mkdirs();
        // The first line holds the id inside quotes, the second holds the id and the process name,
        // and the last line follows the '%' mark.
        Files.write(new File(src, "Orders/Approve.bpm").toPath(), (
            "addmember Flow, \"" + OLD_ID + "\" 1\n"
            + "Flow:\"" + OLD_ID + "\".Process := \"Orders/Approve\";\n"
            + "%\n"
            + "dropped after the end mark\n").getBytes());
        // Other is not in the names file, so the test expects no copy of it in the target.
        Files.write(new File(src, "Orders/Other.bpm").toPath(), "%\n".getBytes());
        // Reject holds only the end mark, and it must still be written out under its new folder,
        // Archive.
        Files.write(new File(src, "Orders/Reject.bpm").toPath(), "%\n".getBytes());
        File names = tmp.newFile("names.txt");
        // A '#' line comes first, then one quoted old,new pair per line.
        Files.write(names.toPath(), "# old, new\n\"Orders/Approve\",\"Orders/Accept\"\n\"Orders/Reject\",\"Archive/Rejected\"\n".getBytes());

        ProcessNameConverter.main(new String[] {"-srcdir", src.getPath(), "-trgdir", trg.getPath(),
                                                "-names", names.getPath(), "-quite"});

        assertFalse(new File(trg, "Orders/Other.bpm").exists());
        assertTrue(new File(trg, "Archive/Rejected.bpm").exists());
        List<String> lines = Files.readAllLines(new File(trg, "Orders/Accept.bpm").toPath());
        // Four source lines become three, because the text after '%' is cut.
        assertEquals(3, lines.size());
        // The text between the first and last quote of the addmember line is the new id.
        String newId = lines.get(0).substring(lines.get(0).indexOf('"') + 1, lines.get(0).lastIndexOf('"'));
        assertEquals(19, newId.length());
        assertFalse(newId.equals(OLD_ID));
        // Both the id and the process name are replaced on the assignment line.
        assertEquals("Flow:\"" + newId + "\".Process := \"Orders/Accept\";", lines.get(1));
        assertEquals("%", lines.get(2));
        assertTrue(new File(src, "Orders/Approve.bpm").exists());
    }
}
