package mellano.epi.datamanager.xmldatastore;

import mellano.epi.datamanager.DataStoreException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.XmlElement;
import mellano.epi.xml.XmlGrammarManager;
import mellano.epi.xml.XmlGrammarManagerFactory;
import mellano.epi.xml.internal.GrammarElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the structure of the XML nodes as a linked list of XmlInterfaceNode.
 * <p>
 * An XmlInterface is built out of a grammar path name where each name in the
 * path has to point to a unique element within a grammar.
 * <p>
 * The XmlInterface is found by it's path name thus belong to a specific
 * XmlDataStore that was implicitly specified by this Xml path.
 * @see mellano.epi.datamanager.xmldatastore.XmlInterfaceNode
 */
public class XmlInterface {
    /**
     * Appended after every path element, so the path ["a","b"] gives the key "a@b@".
     */
    protected static final String keyDelimeterCN = "@"; 
    protected static final String dtdCN= ".dtd";

    /**
     * Copy-on-write: writers swap in a whole new map under the class lock, and readers use the
     * current map without locking.
     */
    protected static volatile Map        pathToInterface = new HashMap();
    protected final XmlInterfaceNode        root;

    private XmlInterface() {
        root = null;
    }

    public XmlInterface(XmlInterfaceNode rootInterface) {
        if (rootInterface == null) {
            throw new EpiIllegalArgumentException(
                                Msg.def.get(21, "rootInterface"));
        }
        root = rootInterface;
    }

    /**
     * Find an interface by it's path, building and caching it on first use.
     * @param path - non empty list of strings that define the unique name for
     * and XmlElement
     * @return interface that is defines an XmlElement that is built from a path
     * list.
     * @exception DataStoreException if error occurred in the attempt
     * to retrieve an interface from the grammar manager.
     */
    public static XmlInterface getInterface(List path) 
            throws DataStoreException {
        // A null or empty path is rejected before any key is built.
        if ((path == null) || (path.isEmpty())) {
            throw new EpiIllegalArgumentException(Msg.def.get(21, "path"));
        }
        StringBuffer keyBuf = new StringBuffer();
        for (int i = 0, n = path.size(); i < n; i++) {
            keyBuf.append((String)path.get(i));
            keyBuf.append(keyDelimeterCN);
        }
        String key = keyBuf.toString();
        // The first path element names the grammar and is also looked up as the first element
        // within it.
        String grmName =  (String)path.get(0);
        XmlInterface interfaceObj = (XmlInterface)pathToInterface.get(key);
	if (interfaceObj == null) {
            XmlGrammarManager grmMng = XmlGrammarManagerFactory.get();
            Grammar grm = grmMng.find(grmName);
            if (grm == null) {
                throw new DataStoreException(Msg.def.get(30, grmName));
            }
            XmlInterfaceNode root = null;
            // Each name becomes a node chained after the previous one, so the path builds a single
            // chain rather than a tree.
            for (int i = 0, n = path.size(); i < n; i++) {
                String elementName = (String)path.get(i);
                GrammarElement element = grm.findElement(elementName);
                if (element==null) {
                    throw new DataStoreException(Msg.def.get(29,
                            elementName,grm.toString()));
                }
                if (root == null) { // create an interface, the first one
                    root = new XmlInterfaceNode(elementName, element.getImplClass());
                }
                else { // add the interface to the current last
                    root.addSubElement(
                    new XmlInterfaceNode(elementName, element.getImplClass()));
                }
            }
            interfaceObj = new XmlInterface(root);
	    // Two threads may build the same path at once. The first one stored wins, but this call
	    // still returns the instance it built.
	    synchronized (XmlInterface.class) {
		if (pathToInterface.get(key) == null) {
		    HashMap newMap = new HashMap(pathToInterface);
		    newMap.put(key, interfaceObj);
		    pathToInterface = newMap;
		}
	    }
        }
        return interfaceObj;
    }

    /**
     * Return an interface for the root element as defined by the root of the
     * interface.
     * @return root interface
     * @see mellano.epi.datamanager.xmldatastore.XmlInterfaceNode
     */
    public XmlInterfaceNode getInterfaceRoot() {
        return root;
    }

    /**
     * Create an XmlElement.
     * @return an XmlElement that is compatible with this XmlInterface.
     * @exception DataStoreException if error occurred in an attempt to
     * create the object.
     * @see mellano.epi.xml.XmlElement
     */
    public XmlElement createXmlElement()
            throws DataStoreException {
        // The created element is always of the last node's class.
        XmlInterfaceNode elemNode = root.getLast();

        Class elemCls = elemNode.getElementClass();
        try {
            return (XmlElement)elemCls.newInstance();
        }
        catch (Exception ex) {
            throw new DataStoreException(ex.getMessage(), ex);
        }
    }

    /** 
     * Return the class of the last XmlElement interface in a linked
     * list of elements that define an XmlInterface.
     * @return the class of the last element.
     */
    public Class getXmlElementClass() {
        XmlInterfaceNode elemNode = root.getLast();
        return elemNode.getElementClass();
    }

    public String toString() {
        return root.toString();
    }
}
