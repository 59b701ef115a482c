/*
 * Parses an EpiApplication document through Processor after starting the internal grammar manager
 * once per JVM. Each parse fills the Version attribute of the APP template. The tests cover the
 * object tree, refusal of a non-int Version, and a Generator write-and-read round trip. They also
 * cover a paired schemaLocation, a grammar built in code and set on the Processor directly, and a
 * variant document whose DTD declaration must survive a round trip.
 */
package mellano.epi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import mellano.epi.management.intermediate.EpiApplication;
import mellano.epi.management.intermediate.PropertyValue;
import mellano.epi.management.intermediate.Service;
import mellano.epi.management.intermediate.ServicePropertyValueList;
import mellano.epi.xml.internal.ContentSimple;
import mellano.epi.xml.internal.GrammarElement;
import mellano.epi.xml.internal.GrammarType;
import mellano.epi.xml.internal.datatypes.XmlString;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads an EpiApplication document the way the start does: the internal grammar manager is
 * started, and the Processor picks EpiApplication_1_0Grammar from the schema location.
 */
public class ProcessorTest {

    /**
     * String.format fills the one %s with the version text. Any other '%' in this template would
     * break the format call.
     */
    static final String APP =
        "<?xml version=\"1.0\"?>\n"
        + "<EpiApplication Version=\"%s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xsi:noNamespaceSchemaLocation=\"EpiApplication_1_0.xsd\">\n"
        + "  <Title>Test application</Title>\n"
        + "  <ServiceList>\n"
        + "    <Service Name=\"Grammars\" Type=\"XmlGrammarManager\" DomainName=\"Test\" IsLocked=\"true\">\n"
        + "      <ClassName>mellano.epi.xml.XmlGrammarManagerCls</ClassName>\n"
        + "      <ServicePropertyValueList>\n"
        + "        <PropertyValue PropertyName=\"Grammars\"><Value>/xml/grammar.properties</Value></PropertyValue>\n"
        + "      </ServicePropertyValueList>\n"
        + "    </Service>\n"
        + "  </ServiceList>\n"
        + "</EpiApplication>\n";

    /** Kept registered: the manager has no unregister and the grammar adds itself only once. */
    @BeforeClass
    public static void startInternalGrammars() throws Exception {
        // The guard skips setup when a manager is already set in this JVM, for example by an
        // earlier test class, so registration happens at most once.
        if (!EpiInternalGrammarManagerFactory.isSet()) {
            EpiInternalGrammarManagerCls mgr = new EpiInternalGrammarManagerCls(new HashMap());
            mgr.register();
            mgr.startService();
        }
    }

    static EpiApplication parse(String version) throws Exception {
        // A new Processor is made for each parse, so no state is kept between documents.
        return (EpiApplication) new Processor(false).process(new StringBuffer(String.format(APP, version)));
    }

    @Test
    public void parsesDocumentIntoObjectTree() throws Exception {
        EpiApplication app = parse("3");
        // The attribute text "3" reaches the tree as the int 3.
        assertEquals(3, app.getVersion());
        assertEquals("Test application", app.getTitle());
        Service svc = (Service) app.getServiceList().getService().iterator().next();
        assertEquals("Grammars", svc.getName());
        assertTrue(svc.getIsLocked());
        assertEquals("mellano.epi.xml.XmlGrammarManagerCls", svc.getClassName());
        // The service's value lists and each list's property values are collections, and the test
        // takes the first element of each.
        ServicePropertyValueList values = (ServicePropertyValueList) svc.getServicePropertyValueList().iterator().next();
        PropertyValue value = (PropertyValue) values.getPropertyValue().iterator().next();
        assertEquals("Grammars", value.getPropertyName());
    }

    @Test
    public void reportsValueThatBreaksGrammar() throws Exception {
        try {
            // "three" cannot become the int that Version needs, so parsing must throw
            // XmlParseException.
            parse("three");
            fail("Version is an int in the grammar");
        } catch (XmlParseException expected) {
        }
    }

    @Test
    public void generatorWritesTreeBack() throws Exception {
        EpiApplication app = parse("3");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing and decoding both use UTF-8, so the text read back matches the bytes the
        // Generator produced.
        PrintStream out = new PrintStream(bytes, true, "UTF-8");
        new Generator().generate(app, out);
        out.flush();
        String xml = bytes.toString("UTF-8");
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\""));
        assertTrue(xml, xml.contains("<Title>Test application</Title>"));

        // Reading the generated text back to the same Version and class name shows the written
        // tree is complete enough to parse again.
        EpiApplication again = (EpiApplication) new Processor(false).process(new StringBuffer(xml));
        assertEquals(3, again.getVersion());
        Service svc = (Service) again.getServiceList().getService().iterator().next();
        assertEquals("mellano.epi.xml.XmlGrammarManagerCls", svc.getClassName());
    }

    @Test
    public void readsPairedSchemaLocationAndLocalElements() throws Exception {
        Processor paired = new Processor(false);
        paired.setPairedSchemaLocation(true);
        // This turns the attribute into xsi:schemaLocation="urn:epi  EpiApplication_1_0.xsd", a
        // name and location pair split by two spaces, and paired mode must pick the grammar from
        // the second part.
        String doc = String.format(APP, "3").replace("noNamespaceSchemaLocation=\"", "schemaLocation=\"urn:epi  ");
        assertEquals(3, ((EpiApplication) paired.process(new StringBuffer(doc))).getVersion());

        GrammarElement svc = new GrammarElement("Service", Service.class);
        svc.add(new ContentSimple(new GrammarElement("Description", new XmlString()), 0, 1, svc));
        svc.add(new ContentSimple(new GrammarElement("ClassName", new XmlString()), 0, 1, svc));
        Grammar grammar = new Grammar("Local", GrammarType.SchemaCN);
        grammar.add(svc);
        Processor local = new Processor(false);
        // With a grammar set directly, the document below needs no schema location attribute at
        // all.
        local.setGrammar(grammar);
        Service read = (Service) local.process(
            new StringBuffer("<Service><Description>d</Description><ClassName>c</ClassName></Service>"));
        assertEquals("d", read.getDescription());
        assertEquals("c", read.getClassName());
    }

    @Test
    public void generatorWritesDocumentTypeOfVariant() throws Exception {
        // A document whose root matches no grammar comes back as an XmlVariant. Its DOCTYPE holds
        // a NOTATION and an unparsed NDATA entity that uses it.
        XmlVariant v = (XmlVariant) new Processor(false).process(new StringBuffer("<!DOCTYPE v [<!NOTATION gif SYSTEM \"gif\">"
            + "<!ENTITY logo PUBLIC \"-//x//logo\" \"logo.gif\" NDATA gif>]><v a=\"1\"/>"));
        StringWriter text = new StringWriter();
        new Generator().generate(v, new PrintWriter(text));
        XmlVariant again = (XmlVariant) new Processor(false).process(new StringBuffer(text.toString()));
        // The generated text is the failure message. Comparing toXml of both declarations checks
        // that the notation and the entity survive the round trip.
        assertEquals(text.toString(), v.getDTDDeclaration().toXml(), again.getDTDDeclaration().toXml());
    }
}
