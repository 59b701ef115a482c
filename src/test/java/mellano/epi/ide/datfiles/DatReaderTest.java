/*
 * Tests DatReader loading a data file through a MapBackedFactory. addmember lines create objects
 * of a mapped interface, and assignment lines set their attributes and links. load returns every
 * object keyed as class name, colon and unquoted id. Further cases check that an unknown attribute
 * fails and that an extensions file can map a type without addClassMapping.
 */
package mellano.epi.ide.datfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class DatReaderTest {

    /**
     * The factory supplies objects for this interface, with each getter and setter pair forming an
     * attribute. Name has no setter; it comes from the addmember id, as t1.getName() shows.
     */
    public interface Task {
        String getName();
        void setTitle(String title);
        String getTitle();
        void setNext(Task next);
        Task getNext();
        void setDone(boolean done);
        boolean getDone();
        void setTags(String[] tags);
        String[] getTags();
        void setBlockers(Task[] blockers);
        Task[] getBlockers();
    }

    @Test
    public void loadsObjectsAndLinksThem() throws Exception {
        // Next is assigned an object reference, Done a boolean and Tags a comma-separated list.
        String dat =
            "addmember Task, \"T1\" 1\n"
            + "addmember Task, \"T2\" 2\n"
            + "Task:\"T1\".Title := \"Write it\";\n"
            + "Task:\"T1\".Next := Task:\"T2\";\n"
            + "Task:\"T1\".Done := true;\n"
            + "Task:\"T2\".Tags := \"a\", \"b\";\n"
            + "%\n";
        MapBackedFactory factory = new MapBackedFactory();
        // Maps the class name used in the file to the interface's full name before loading.
        factory.addClassMapping("Task", Task.class.getName());

        Map<String, Object> objects = new DatReader(factory).load(new ByteArrayInputStream(dat.getBytes()));

        assertEquals(2, objects.size());
        // Keys drop the quotes, so Task:"T1" in the file becomes Task:T1.
        Task t1 = (Task) objects.get("Task:T1");
        Task t2 = (Task) objects.get("Task:T2");
        assertEquals("T1", t1.getName());
        assertEquals("Write it", t1.getTitle());
        // The link resolves to the same object created by the second addmember, not to a copy.
        assertSame(t2, t1.getNext());
        assertTrue(t1.getDone());
        // T2's Title is never assigned, yet it reads back empty rather than null.
        assertEquals("", t2.getTitle());
        // The two comma-separated values fill a two-element array.
        assertEquals(2, t2.getTags().length);
    }

    @Test
    public void objectListIdsAfterACommaKeepTheClassName() throws Exception {
        String dat =
            "addmember Task, \"T1\" 1\n"
            + "addmember Task, \"T2\" 2\n"
            + "addmember Task, \"T3\" 3\n"
            + "Task:\"T3\".Blockers := Task:\"T1\", \"T2\";\n"
            + "%\n";
        MapBackedFactory factory = new MapBackedFactory();
        factory.addClassMapping("Task", Task.class.getName());
        Map<String, Object> objects = new DatReader(factory).load(new ByteArrayInputStream(dat.getBytes()));
        Task[] blockers = ((Task) objects.get("Task:T3")).getBlockers();
        assertEquals(2, blockers.length);
        assertSame(objects.get("Task:T2"), blockers[1]);
    }

    @Test
    public void unknownAttributeIsAnError() throws Exception {
        MapBackedFactory factory = new MapBackedFactory();
        factory.addClassMapping("Task", Task.class.getName());
        try {
            new DatReader(factory).load(new ByteArrayInputStream(
                "addmember Task, \"T1\" 1\nTask:\"T1\".Colour := \"red\";\n".getBytes()));
            fail("Task has no Colour");
        } catch (Exception expected) {
            // String.valueOf keeps a null message from throwing inside the check.
            assertTrue(String.valueOf(expected), String.valueOf(expected.getMessage()).startsWith("no attribute found for Colour"));
        }
    }

    @Test
    public void extensionsFileWithItsDoctypeMapsTypes() throws Exception {
        File ext = new File("target/gide-extensions.xml");
        // The file keeps its DOCTYPE declaration, and the factory must still read it.
        Files.write(ext.toPath(), ("<!DOCTYPE gide-extensions PUBLIC \"-//MELLANO//DTD APM GIDE Extensions 1.2//EN\""
            + " \"gide-extensions_1_2.dtd\"><gide-extensions><step-types><gide-type>"
            + "<interface show-package-in-data=\"false\">java.lang.Runnable</interface>"
            + "</gide-type></step-types></gide-extensions>").getBytes());
        MapBackedFactory factory = new MapBackedFactory();
        // The extension declares java.lang.Runnable with show-package-in-data false, so the data
        // file can name it plain Runnable without any addClassMapping call.
        factory.useExtensions(ext.getPath(), false);
        Map<String, Object> objects = new DatReader(factory).load(
            new ByteArrayInputStream("addmember Runnable, \"R1\" 1\n%\n".getBytes()));
        assertTrue(objects.get("Runnable:R1") instanceof Runnable);
    }
}
