package mellano.epi.xml.internal;

import mellano.epi.xml.CreateException;

/**
 * Creates new instances of one element class, which getElementClass reports.
 */
public interface XmlElementFactory {
    
    /**
     * Create a new XmlElement object.
     *
     * @return XmlElement object
     */
    public Object newInstance() throws CreateException;
    
    /**
     * Return a class of the XmlElement object.
     */
    public Class getElementClass();
}
