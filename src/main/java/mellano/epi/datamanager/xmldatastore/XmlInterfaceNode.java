package mellano.epi.datamanager.xmldatastore;

/**
 * Defines a single node in an XmlElement interface linked list structure.
 * <p>
 * A series of nodes linked together build up an xml interface.
 * @see mellano.epi.datamanager.xmldatastore.XmlInterface
 */
public final class XmlInterfaceNode {
    final String             tagName;
    final Class              elementCls;
    /**
     * The only mutable field. It is null for the last node of a chain.
     */
    XmlInterfaceNode         subElement = null;

    /**
     * Constructs an XmlElement node.
     *
     * @param tagName the current tag name
     * @param cls the class of the XmlElement that is mapped to the
     * current tag name.
     */
    public XmlInterfaceNode(String tagName, Class cls) {
        this.tagName = tagName;
        elementCls = cls;
    }

    /**
     * Return the tag name.
     * @return the tag name.
     */
    public String getTagName() {
        return tagName;
    }

    /**
     * Return the XmlElement class that is mapped to this tag name.
     * @return an XmlElement class
     */
    public Class getElementClass() {
        return elementCls;
    }

    /**
     * Add an XmlElement node to a linked list of sub elements (starting with
     * this node as the parent).
     * @param element XmlElement node to be added
     */
    public void addSubElement(XmlInterfaceNode element) {
        // Walks recursively to the end of the chain, so each append is linear in chain length. A
        // node that already has children brings its whole chain along.
        if (subElement == null) {
            subElement = element;
        }
        else {
            subElement.addSubElement(element);
        }
    }

    /** 
     * Returns the sub elements (first child of this node).
     * @return first child of this node
     */
    public XmlInterfaceNode getSubElement() {
        return subElement;
    }

    /**
     * Returns the last child of all subsequent generations
     * @return the last node in a linked list of XmlInterfaceNodes
     */
    public XmlInterfaceNode getLast() {
        // A single node is its own last node.
        if (subElement == null) {
            return this;
        }
        return subElement.getLast();
    }

    public String toString() {
        String subElementStr = "";
        if (subElement != null) {
            subElementStr = subElement.toString();
        }
        // The child's string is nested inside the parent's message. tagName is passed twice, and
        // the chain is printed from the root down.
        return Msg.def.get(1, tagName, elementCls.getName(), 
            subElementStr, tagName);
    }

}
