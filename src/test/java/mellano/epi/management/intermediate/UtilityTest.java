/*
 * Exercises Utility's parse, validate and write calls and EpiAppComparator on the app.xml
 * resource. Documents go in as a StringBuffer and come out through a PrintStream into a byte
 * array, and the written text is parsed again and compared with the first parse. Other tests set
 * each list back from its own getter and expect identical output, change one value and expect
 * exactly one difference, and break a property reference and a type to read the validator's
 * messages.
 */
package mellano.epi.management.intermediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellano.epi.management.ConfReader_2_0;
import mellano.epi.reflect.ObjectDifferenceSummary;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Utility parses, validates and writes an EpiApplication document; EpiAppComparator lists the
 * differences of two.
 */
public class UtilityTest {

    /** The EpiApplication grammar, which the reader of an EpiApplication start registers. */
    @BeforeClass
    public static void grammar() throws Exception {
        new ConfReader_2_0().initializeEnvironment();
    }

    private static String text() throws Exception {
        return new String(UtilityTest.class.getResourceAsStream("app.xml").readAllBytes(), "UTF-8");
    }

    private static EpiApplication parse(String xml) throws Exception {
        return Utility.parseEpiXml(new StringBuffer(xml));
    }

    private static String write(EpiApplication app) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utility.writeEpiXml(app, new PrintStream(out, true));
        return out.toString();
    }

    @Test
    public void parsesValidatesAndWritesADocumentThatReadsBackTheSame() throws Exception {
        EpiApplication app = parse(text());
        assertEquals("Demo", app.getTitle());
        // An empty array of messages means the document is valid; comparing as lists puts any
        // messages into the failure text.
        assertEquals(Arrays.asList(), Arrays.asList(Utility.validateAll(app)));
        EpiApplication back = parse(write(app));
        assertFalse(new EpiAppComparator().getDifferences(app, back).hasDifferences());
    }

    @Test
    public void listsSetBackFromTheirGettersAreKept() throws Exception {
        EpiApplication app = parse(text());
        // Written before the setters run, so the second write can be compared with it character by
        // character.
        String written = write(app);
        for (Iterator i = app.getServiceList().getService().iterator(); i.hasNext();) {
            Service s = (Service) i.next();
            s.setServicePropertyValueList(s.getServicePropertyValueList());
            // A service's dependency list may be absent; each service must have at least one field
            // with at least one value list.
            if (s.getDependencyList() != null)
                s.getDependencyList().setDependency(s.getDependencyList().getDependency());
            Field f = (Field) s.getFieldList().getField().iterator().next();
            f.getPropertyList().setProperty(f.getPropertyList().getProperty());
            PropertyValueListType values = (PropertyValueListType) f.getPropertyValueList().iterator().next();
            values.setPropertyValue(values.getPropertyValue());
            f.setPropertyValueList(f.getPropertyValueList());
        }
        app.getServiceList().setService(app.getServiceList().getService());
        assertEquals(written, write(app));
    }

    @Test
    public void comparatorListsTheChangedValue() throws Exception {
        EpiApplication app = parse(text());
        // Only one Value text changes, so the comparator must report exactly one detail, and it
        // must name the new value.
        EpiApplication changed = parse(text().replace("<Value>vm://local</Value>", "<Value>vm://other</Value>"));
        ObjectDifferenceSummary summary = new EpiAppComparator().getDifferences(app, changed);
        assertTrue(summary.hasDifferences());
        assertEquals(1, summary.getAllDetails().size());
        assertTrue(summary.getAllDetails().get(0).toString(), summary.getAllDetails().get(0).toString().contains("vm://other"));
    }

    @Test
    public void validationReportsAnUnknownPropertyAndAValueOfTheWrongType() throws Exception {
        String xml = text().replaceFirst("PropertyName=\"Verbose\"", "PropertyName=\"Verbos\"")
                           .replace("<Property Name=\"url\" Type=\"String\"/>", "<Property Name=\"url\" Type=\"Integer\"/>");
        String errors = Arrays.asList(Utility.validateAll(parse(xml))).toString();
        assertTrue(errors, errors.contains("Log Manager->Verbos refers to an unknown Property"));
        assertTrue(errors, errors.contains("Field connections->url has a value that is not of its type: vm://local"));
    }
}
