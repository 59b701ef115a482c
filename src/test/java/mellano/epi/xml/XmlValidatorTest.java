/*
 * Wraps a body in an order root that names order.xsd and encodes it as UTF-8. It then runs
 * XmlValidator with a new XmlEntityResolver set, and that resolver supplies the schema. Valid
 * input must pass with no errors. Invalid input must fail, keeping at least two errors with the
 * second constructor flag false and exactly one with it true. The last two tests check lexical
 * forms of datatypes and the output of encoders.
 */
package mellano.epi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import mellano.epi.xml.datatypes.Duration;
import mellano.epi.xml.datatypes.GYearMonth;
import mellano.epi.xml.format.IntegerFormat;
import mellano.epi.xml.internal.UTF8Encoding;
import mellano.epi.xml.internal.datatypes.XmlAnyURI;
import mellano.epi.xml.internal.datatypes.XmlBoolean;

import org.junit.Test;

/** Validates documents against /mellano/epi/xml/order.xsd, found through XmlEntityResolver. */
public class XmlValidatorTest {

    static final String DOC =
        "<order xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xsi:noNamespaceSchemaLocation=\"order.xsd\">%s</order>";

    static boolean validate(XmlValidator validator, String body) {
        validator.setEntityResolver(new XmlEntityResolver(false));
        // DOC's one %s takes the body, so each test writes only the elements inside order.
        byte[] doc = String.format(DOC, body).getBytes(StandardCharsets.UTF_8);
        return validator.isValid(new ByteArrayInputStream(doc), "/mellano/epi/xml/order.xml");
    }

    @Test
    public void validDocumentPasses() {
        XmlValidator validator = new XmlValidator(false, false);
        // The error list is the failure message, so a wrongly refused document shows why.
        assertTrue(String.valueOf(validator.getErrors()), validate(validator, "<item qty=\"2\">pen</item>"));
        assertTrue(validator.getErrors().isEmpty());
    }

    @Test
    public void invalidDocumentListsEachError() {
        XmlValidator validator = new XmlValidator(false, false);
        // The body has several problems, including a non-numeric qty and a note element, and more
        // than one of them must be reported.
        assertFalse(validate(validator, "<item qty=\"two\">pen</item><item qty=\"3\"/><note/>"));
        assertTrue(String.valueOf(validator.getErrors()), validator.getErrors().size() >= 2);

        XmlValidator first = new XmlValidator(false, true);
        // The same kind of faulty body with the second flag true keeps just one error.
        assertFalse(validate(first, "<item qty=\"two\">pen</item><note/>"));
        assertEquals(1, first.getErrors().size());
    }

    @Test
    public void datatypesReadValidLexicalForms() throws Exception {
        // A negative sign and fractional seconds are kept as written, and so is the four-digit
        // negative year -0045.
        assertEquals("-PT1.005S", new Duration("-PT1.005S").toString());
        assertEquals("-0045-03", new GYearMonth("-0045-03").toString());
        // "1" is one of the boolean lexical forms XSD allows, along with "true".
        assertEquals(Boolean.TRUE, XmlBoolean.toBooleanObject("1"));
        assertTrue(new XmlAnyURI().validate("../my file.html"));
    }

    @Test
    public void encodersWriteEveryValue() throws Exception {
        // Non-ASCII characters are written as decimal references: © is 169 and € is 8364, and the
        // space in between is left alone.
        assertEquals("&#169; &#8364;", new UTF8Encoding().encode("\u00a9 \u20ac"));
        assertEquals("2147483647", new IntegerFormat().encode(Integer.MAX_VALUE));
    }
}
