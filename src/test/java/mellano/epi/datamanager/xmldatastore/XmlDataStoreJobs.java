/*
 * Tests the XML data store round trip. readXml fills a CustomerForm's name from the Title of an
 * EpiApplication document, and writeXml turns the form back into XML text. Text that is not
 * well-formed is refused with DataStoreException.
 */
package mellano.epi.datamanager.xmldatastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellano.epi.datamanager.DataStoreException;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.example.CustomerForm;

import org.junit.Test;

/** The XML data store: XML text to objects and back, by store XmlExample's map (run by DataJobsTest). */
public class XmlDataStoreJobs {

    /**
     * String.format template in which %s becomes the Title text. The xsi namespace and schema
     * location sit on the root element.
     */
    private static final String DOC = "<?xml version=\"1.0\"?>\n"
            + "<EpiApplication xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:noNamespaceSchemaLocation=\"EpiApplication_1_0.xsd\"><Title>%s</Title></EpiApplication>\n";

    @Test
    public void readsXmlIntoObjectsAndWritesThemBack() throws Exception {
        XmlDataStoreManager mgr = XmlDataStoreManagerFactory.get();
        CustomerForm form = (CustomerForm) mgr.readXml(String.format(DOC, "Xena"), false, new CustomerForm(), false);
        assertEquals("Xena", form.getName());

        form.setName("Yves");
        // Writes from the business side. Only the Title element of the produced text is checked.
        String xml = mgr.writeXml(form, false, Side.bizCN);
        assertTrue(xml, xml.contains("<Title>Yves</Title>"));
        // Reading the written text back must yield the changed name, which shows that the output
        // of writeXml is valid input for readXml.
        CustomerForm again = (CustomerForm) mgr.readXml(xml, false, new CustomerForm(), false);
        assertEquals("Yves", again.getName());
    }

    @Test
    public void malformedXmlIsRefused() throws Exception {
        try {
            // Neither Title nor the root element is closed, so parsing must fail.
            XmlDataStoreManagerFactory.get().readXml("<EpiApplication><Title>", false, new CustomerForm(), false);
            fail("not well-formed");
        } catch (DataStoreException expected) {
        }
    }
}
