package mellano.epi.datamanager.xmldatastore;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.reflect.Persistent;
import mellano.epi.xml.XmlElement;

import java.util.Collection;

/**
 * This optional inteface is used by a ValueMap that maps complex data
 * between an XmlElement and a business.
 
 * The XmlMappingContext acts as a shared store between the XmlDataStore
 * and XmlDataMap to enable data mapping to complex business objects. 
 * <p>
 * XmlDataStore would use its design-time specified XmlElement during 
 * initial load.
 * <p>
 * A user implementation of a ValueMap that uses multiple attributes could
 * use this XmlMappingContext, set to an XmlDataMap at design time via 
 * Modeler to traverse the object structure step by step.
 */

public interface XmlMappingContext {

    /** Sets the root XmlElement to be used in mapping.
     * This can be used for multi steps mapping when one element is related
     * to the next 
     * @param element XmlElement
     */
    XmlElement setRootElement(XmlElement element);

    /** Returns the root XmlElement to be used in mapping.
     * This can be used for multi steps mapping when one element is related
     * to the next 
     * @return XmlElement
     */
    XmlElement getRootElement();

    /** Adds additional object to be returned to the XmlDataStore.
     * <p>
     * The additional object must be related to the original object and
     * mustn't be persisted. They may currently be persisted or not, but
     * must not stored as part of the current XmlDataMap business graph.
     * <p>
     * Those objects will be checked again if still exists and then included
     * in the graph during the DataManager transaction.
     * @param obj Persistant
     * @return true if input object was not null
     */
    boolean addExtraObject(Persistent obj);

    /** Returns additional related objects.
     * @return Collection extra objects
     */
    Collection removeExtraObjects();

    /**
     * End of mapping phase.
     * <p>
     * This may be called in the business layer when there are no XML
     * data to complete the loading process.
     */
    void done() throws DataMapException;
}
