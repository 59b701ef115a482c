package mellano.epi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Validates documents against /mellano/epi/xml/order.xsd, found through XmlEntityResolver. */
public class XmlValidatorTest {

    static final String DOC =
        "<order xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xsi:noNamespaceSchemaLocation=\"order.xsd\">%s</order>";

    static boolean validate(XmlValidator validator, String body) {
        validator.setEntityResolver(new XmlEntityResolver(false));
        byte[] doc = String.format(DOC, body).getBytes(StandardCharsets.UTF_8);
        return validator.isValid(new ByteArrayInputStream(doc), "/mellano/epi/xml/order.xml");
    }

    @Test
    public void validDocumentPasses() {
        XmlValidator validator = new XmlValidator(false, false);
        assertTrue(String.valueOf(validator.getErrors()), validate(validator, "<item qty=\"2\">pen</item>"));
        assertTrue(validator.getErrors().isEmpty());
    }

    @Test
    public void invalidDocumentListsEachError() {
        XmlValidator validator = new XmlValidator(false, false);
        assertFalse(validate(validator, "<item qty=\"two\">pen</item><item qty=\"3\"/><note/>"));
        assertTrue(String.valueOf(validator.getErrors()), validator.getErrors().size() >= 2);

        XmlValidator first = new XmlValidator(false, true);
        assertFalse(validate(first, "<item qty=\"two\">pen</item><note/>"));
        assertEquals(1, first.getErrors().size());
    }
}
