package mellano.epi.datamanager.xmldatastore;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.xml.XmlElement;

import java.util.Collection;

/**
     Responsible for the thread contextual, shared state
     between mapping operations, on the bi-directional paths
     to and from Connectors.
        
    @see Connector
 */
public interface MappingContext {

    /**
       Management of the output XML.
    */
    public XmlElement setRootElement(XmlElement elem);

    /**
       Management of the output XML.
    */
    public XmlElement getRootElement( );

    /**
       Management of the extra objects.
    */
    public boolean addExtraObject(Object obj);
	/**
	 * Counterpart of addExtraObject. The raw Collection is untyped, so callers cast each element
	 * back to what they added.
	 */
	public Collection removeExtraObjects();

    /**
     * Finalize objects in need of finalizing  
     */    
    public void done() throws DataMapException;

}
