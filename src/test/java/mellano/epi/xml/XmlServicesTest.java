/*
 * Builds XmlGrammarManagerCls and XmlLoaderCls from settings maps and runs them as services. The
 * grammar manager reads a properties resource that names grammar classes. TestGrammar shows the
 * shape such a class takes: a constructor setting its name, type and schema location, and a static
 * create that adds the instance to the registered manager. A bad class name is expected to make
 * startService throw ManagementException caused by CreateException, and the loader's find returns
 * the objects listed for a key.
 */
package mellano.epi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.HashMap;

import mellano.epi.management.ManagementException;
import mellano.epi.xml.internal.GrammarType;

import org.junit.Test;

/** The two xml services as Bootstrap runs them: built from their settings, registered, started. */
public class XmlServicesTest {

    public static class TestGrammar extends Grammar {
        public TestGrammar() {
            super("TestGrammar", GrammarType.SchemaCN);
            setLocation("/mellano/epi/xml/test.xsd");
        }
        /**
         * create adds the grammar through XmlGrammarManagerFactory.get(), so a manager must be
         * registered before create runs.
         */
        public static Grammar create() {
            Grammar grammar = new TestGrammar();
            XmlGrammarManagerFactory.get().add(grammar);
            return grammar;
        }
    }

    /**
     * Every service gets the same name, domain and description, plus the one setting under test.
     */
    static HashMap settings(String key, Object value) {
        HashMap map = new HashMap();
        map.put("name", "Test");
        map.put("domainName", "Test");
        map.put("description", "test service");
        map.put(key, value);
        return map;
    }

    @Test
    public void grammarManagerRegistersConfiguredGrammars() throws Exception {
        XmlGrammarManagerCls mgr = new XmlGrammarManagerCls(settings("Grammars", "/mellano/epi/xml/grammars.properties"));
        // Registering before startService lets TestGrammar.create reach this manager through the
        // factory.
        mgr.register();
        try {
            mgr.startService();
            Grammar grammar = XmlGrammarManagerFactory.get().find("TestGrammar");
            assertTrue(grammar instanceof TestGrammar);
            // Looking up the file name of the location, test.xsd, returns the same instance as the
            // lookup by grammar name.
            assertSame(grammar, mgr.find("test.xsd"));
        } finally {
            // Unregistering in finally keeps this manager out of the factory for later tests, even
            // when an assert fails.
            mgr.unregister();
        }
    }

    @Test
    public void grammarManagerRefusesUnknownGrammarClass() throws Exception {
        XmlGrammarManagerCls mgr = new XmlGrammarManagerCls(settings("Grammars", "/mellano/epi/xml/bad-grammars.properties"));
        try {
            mgr.startService();
            fail("the grammar class does not exist");
        } catch (ManagementException expected) {
            // The cause is checked, so the failure comes from creating the grammar and not from
            // some other start step.
            assertTrue(expected.getCause() instanceof CreateException);
        }
    }

    @Test
    public void loaderLoadsObjectModelFiles() throws Exception {
        HashMap map = settings("ObjectModel", "/mellano/epi/xml/objectModel.properties");
        map.put("CacheInitData", Boolean.TRUE);
        XmlLoaderCls loader = new XmlLoaderCls(map);
        // The key "orders" yields a collection of two objects, and DatXmlTest.findOrder picks the
        // Order bean out of it.
        Collection orders = (Collection) loader.find("orders");
        assertEquals(2, orders.size());
        assertEquals("first", DatXmlTest.findOrder(orders).getName());
    }
}
