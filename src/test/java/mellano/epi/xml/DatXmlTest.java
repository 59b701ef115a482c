/*
 * Defines two beans, Customer and Order, and has DatXmlReader fill them from object-list XML.
 * DatXmlWriter then writes an Order back, and the output is read again. Small inline documents
 * cover the rest: a non-numeric int value raises XmlParseException by default, or is skipped when
 * setHandleInvalidValue(true) is set. An unknown empty element inside an object does not stop
 * later attributes from applying, and an empty list gives no objects. Order.region is static and
 * survives between reads, so it is reset to null before each read whose result is checked.
 */
package mellano.epi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** Reads /mellano/epi/xml/objects.xml with DatXmlReader and writes it back with DatXmlWriter. */
public class DatXmlTest {

    /**
     * In the inline documents an attr name such as "Name" or "Qty" matches the part of a getter
     * and setter after get or set.
     */
    public static class Customer {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public static class Order {
        /**
         * The field is static, so a value set by one read stays visible to later reads until it is
         * cleared.
         */
        private static String region;
        private String name;
        /**
         * Because the default is "none", assertOrder expecting "" shows the document set an empty
         * note and did not just leave the field alone.
         */
        private String note = "none";
        private int qty;
        private List lines = new ArrayList();
        private Customer customer;
        public static String getRegion() { return region; }
        public static void setRegion(String value) { region = value; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
        public int getQty() { return qty; }
        public void setQty(int qty) { this.qty = qty; }
        public List getLines() { return lines; }
        public void setLines(List lines) { this.lines = lines; }
        public Customer getCustomer() { return customer; }
        public void setCustomer(Customer customer) { this.customer = customer; }
    }

    /**
     * Returns the first Order in iteration order. It throws AssertionError listing the collection
     * when there is none, so the test fails as if an assert had.
     */
    static Order findOrder(Collection objs) {
        for (Iterator it = objs.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Order) return (Order) o;
        }
        throw new AssertionError("no Order in " + objs);
    }

    /**
     * These are the values expected from objects.xml, and they are checked again after the
     * write-and-read round trip.
     */
    static void assertOrder(Order order) {
        assertEquals("first", order.getName());
        assertEquals("", order.getNote());
        assertEquals(3, order.getQty());
        // List.equals compares elements, so the reader's own list type does not matter.
        assertEquals(List.of("a", "b"), order.getLines());
        assertEquals("Acme", order.getCustomer().getName());
        assertEquals("north", Order.getRegion());
    }

    @Test
    public void readsObjectListAndWritesItBack() throws Exception {
        Order.setRegion(null);
        Collection objs = new DatXmlReader().process(
            getClass().getResourceAsStream("objects.xml"), new HashMap(), false);
        assertEquals(2, objs.size());
        Order order = findOrder(objs);
        assertOrder(order);
        // The first object read is the very Customer the Order points to, so the reference
        // resolves to that instance and not a second copy.
        assertSame(order.getCustomer(), objs.iterator().next());

        StringWriter text = new StringWriter();
        // Only the order is written, and assertOrder below still finds the customer's name, so the
        // customer is reached through the order.
        new DatXmlWriter(new PrintWriter(text)).writeDoc(order);
        // Clearing region again means a passing assertOrder proves the written text carried the
        // static value.
        Order.setRegion(null);
        Collection again = new DatXmlReader().process(new StringReader(text.toString()), new HashMap(), false);
        assertOrder(findOrder(again));
    }

    @Test
    public void refusesValueOfWrongType() throws Exception {
        // "many" goes to the int property Qty, so the default reader must refuse the document.
        String doc = "<epi:objectList xmlns:epi=\"http://www.vendor.example/epi/objectList\">"
            + "<object class=\"mellano.epi.xml.DatXmlTest$Order\" id=\"o\"><attr name=\"Qty\">many</attr></object>"
            + "</epi:objectList>";
        try {
            new DatXmlReader().process(new StringReader(doc), new HashMap(), false);
            fail("Qty is an int");
        } catch (XmlParseException expected) {
        }
    }

    @Test
    public void elementsNotPushedLeaveTheParentInPlace() throws Exception {
        String head = "<epi:objectList xmlns:epi=\"http://www.vendor.example/epi/objectList\">";
        // The empty formatter element comes before the Qty attr, and Qty must still reach the
        // order.
        String doc = head + "<object class=\"mellano.epi.xml.DatXmlTest$Order\" id=\"o\"><formatter/>"
            + "<attr name=\"Qty\">3</attr></object></epi:objectList>";
        assertEquals(3, findOrder(new DatXmlReader().process(new StringReader(doc), new HashMap(), false)).getQty());
        // An object list with nothing inside yields an empty collection rather than an error.
        assertEquals(0, new DatXmlReader().process(new StringReader(head + "</epi:objectList>"), new HashMap(), false).size());
    }

    @Test
    public void invalidValueIsSkippedAndItsElementStillEnds() throws Exception {
        String doc = "<epi:objectList xmlns:epi=\"http://www.vendor.example/epi/objectList\">"
            + "<object class=\"mellano.epi.xml.DatXmlTest$Order\" id=\"o\"><attr name=\"Qty\">many</attr></object>"
            + "<object class=\"mellano.epi.xml.DatXmlTest$Customer\" id=\"c\"><attr name=\"Name\">Acme</attr></object>"
            + "</epi:objectList>";
        DatXmlReader reader = new DatXmlReader();
        reader.setHandleInvalidValue(true);
        Collection objs = reader.process(new StringReader(doc), new HashMap(), false);
        Order order = findOrder(objs);
        // The order keeps null for its name, which the document never sets, and 0 for the skipped
        // Qty, the int default.
        assertEquals(null, order.getName());
        assertEquals(0, order.getQty());
        // The Customer after the bad value is still read with its name, so reading goes on past
        // the skipped element.
        for (Iterator it = objs.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Customer) assertEquals("Acme", ((Customer) o).getName());
        }
    }
}
