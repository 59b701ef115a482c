/*
 * Exercises the XSD simple type classes through their facets, parsing and checks. Facets set on a
 * type narrow what validate accepts, and setFacet refuses a facet the type does not allow by
 * throwing IllegalValueException. Values are parsed from their lexical forms, and impossible
 * months and days are refused. List types accept a pattern facet, and converters turn Calendar and
 * number values into the matching types.
 */
package mellano.epi.xml.internal.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellano.epi.xml.IllegalValueException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mellano.epi.xml.datatypes.Duration;
import mellano.epi.xml.datatypes.GMonthDay;
import mellano.epi.xml.datatypes.GYearMonth;
import mellano.epi.xml.internal.Facet;

import org.junit.Test;

/** XSD simple types: values are parsed and checked against their facets. */
public class DatatypesTest {

    @Test
    public void stringFacetsCheckLengthAndPattern() throws Exception {
        XmlString type = new XmlString();
        // With a maximum length of 5 and a lowercase-only pattern, "abc" passes, "abcdef" fails at
        // 6 characters, and "123" fails the pattern.
        type.setFacet(Facet.maxLengthCN, Integer.valueOf(5));
        type.setFacet(Facet.patternCN, "[a-z]+");
        assertTrue(type.validate(type.valueOf("abc")));
        assertFalse(type.validate("abcdef"));
        assertFalse(type.validate("123"));
        try {
            // A string type must refuse totalDigits with IllegalValueException.
            type.setFacet(Facet.totalDigitsCN, Integer.valueOf(2));
            fail("totalDigits is no facet of a string");
        } catch (IllegalValueException expected) {
        }
    }

    @Test
    public void integerRangeAndParse() throws Exception {
        // With the inclusive range 1 to 10, 10 passes and 11 fails. The exclusive range on the
        // next lines turns 10 away.
        XmlInteger type = new XmlInteger(1, 10, RangeType.InclusiveCN);
        assertTrue(type.validate(type.valueOf("10")));
        assertFalse(type.validate(Integer.valueOf(11)));
        assertFalse(new XmlInteger(1, 10, RangeType.ExclusiveCN).validate(Integer.valueOf(10)));
        try {
            XmlInteger.toInteger("ten");
            fail("not a number");
        } catch (IllegalValueException expected) {
        }
    }

    @Test
    public void durationAndYearMonth() throws Exception {
        Duration d = new Duration("P1Y2M3DT4H5M6S");
        assertEquals(1, d.get(Duration.yearsCN));
        assertEquals(5, d.get(Duration.minutesCN));
        // Reading the duration's own toString must give an equal Duration.
        assertEquals(d, new Duration(d.toString()));
        assertEquals(2024, new GYearMonth("2024-05").getYear());
        try {
            new GYearMonth("2024-13");
            fail("no month 13");
        } catch (IllegalValueException expected) {
        }
        try {
            // Years must be whole numbers, so "P1.5Y" is refused.
            new Duration("P1.5Y");
            fail("years are whole numbers");
        } catch (IllegalValueException expected) {
        }
        // A month-day has no year, so February 29 is allowed, while February 31 and April 31 are
        // refused below.
        assertEquals(29, new GMonthDay(2, 29).getDay());
        try {
            new GMonthDay(2, 31);
            fail("February has no 31st");
        } catch (IllegalValueException expected) {
        }
        try {
            new GMonthDay(4, 31);
            fail("April has no 31st");
        } catch (IllegalValueException expected) {
        }
    }

    @Test
    public void listsTakeTheAdvertisedPatternFacet() throws Exception {
        assertTrue(XmlENTITIES.getPossibleFacets().contains(Facet.patternCN));
        assertTrue(XmlNMTOKENS.getPossibleFacets().contains(Facet.patternCN));
        for (ListType type : new ListType[] {new XmlENTITIES(), new XmlNMTOKENS()}) {
            // The pattern is written so it matches both a single lowercase item and items joined
            // by single spaces.
            type.setFacet(Facet.patternCN, "^[a-z]+( [a-z]+)*$");
            assertTrue(type.validate(List.of("ab", "cd")));
            assertFalse(type.validate(List.of("ab", "Cd")));
            // Only the one facet set here is reported, so setFacet does not add others.
            assertEquals(1, type.getFacets().size());
        }
    }

    @Test
    public void conversionsKeepTheValue() throws Exception {
        // Calendar.FEBRUARY is 1 because Calendar months count from 0, and getMonth is expected to
        // return 2, so the converters count months from 1.
        Calendar feb = new GregorianCalendar(2024, Calendar.FEBRUARY, 10);
        assertEquals(2, ((GYearMonth) XmlGYearMonth.toObject(feb)).getMonth());
        assertEquals(2, ((GMonthDay) XmlGMonthDay.toObject(feb)).getMonth());
        // 40000 is above Short.MAX_VALUE (32767) but within the unsigned short range up to 65535,
        // so it converts as is.
        assertEquals(Integer.valueOf(40000), XmlUnsignedShort.toObject(40000L));
        // 255 is written as two lowercase hex digits.
        assertEquals("ff", new XmlHexBinary().toString(Integer.valueOf(255)));
    }

    @Test
    public void invalidValuesAreRejected() throws Exception {
        // The test expects a 10-character value to fail for XmlString(3).
        assertFalse(new XmlString(3).validate("abcdefghij"));
        // An XML Name cannot start with a digit.
        assertFalse(new XmlName().validate("9a"));
        // Only names the Facet class defines pass, so an unknown name is refused.
        assertFalse(new XmlEnum(Facet.class).validate("noSuchFacet"));
        // The pattern needs to match only the start: 10 and 255 give text beginning with 0a, and
        // 11 gives 0b, which fails.
        XmlHexBinary hex = new XmlHexBinary("^0a");
        assertTrue(hex.validate(new int[] {10, 255}));
        assertFalse(hex.validate(new int[] {11, 255}));
    }
}
