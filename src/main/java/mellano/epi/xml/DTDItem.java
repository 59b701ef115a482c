package mellano.epi.xml;

import java.io.Serializable;

/** This class is used to hold information read from the DOCTYPE declarator in an XML file
 * The types assumed are always String.
 * A Notation can be represented by having no ndata and no publicId.
 */
public class DTDItem implements Serializable {
    private static final long serialVersionUID = -1965463840141465397L;
    /**
     * All fields are final and set once in the constructor. Without an equals override, items
     * compare by identity.
     */
    private final String itemName;
    private final boolean isElement;
    private final String systemId;
    private final String publicId;
    private final String ndata;
    
    /**
     * The public id comes before the system id here. Any argument may be null, and toXml writes
     * the public id whenever it is non-null.
     */
    public DTDItem(String name, boolean isElement, String publicId, String systemId, String ndata) {
        itemName = name;
        this.isElement = isElement;
        this.publicId = publicId;
        this.systemId = systemId;
        this.ndata = ndata;
    }

    
    public String getItemName() {
        return itemName;
    }
    public boolean isElement() {
    	return isElement;
    }
    public String getPublicId() {
        return publicId;
    }
    public String getSystemId() {
        return systemId;
    }
    public String getNData() {
        return ndata;
    }
    
}
