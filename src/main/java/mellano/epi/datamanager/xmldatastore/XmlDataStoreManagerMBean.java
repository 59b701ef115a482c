/*
 * Read-only management view of XmlDataStore settings: store names, an encoding name and several
 * boolean switches, on top of Configurable.
 */
package mellano.epi.datamanager.xmldatastore;

import mellano.epi.management.Configurable;

/** 
 * Base Management Information Model for XmlDataStore
 */
public interface XmlDataStoreManagerMBean extends Configurable {
    String[] getXmlDataStoreNames();
    String getEncodingName();
    boolean getUseTransactionSuspend();
    boolean getUseQueryLookup();
    /**
     * The null-constraint switch is read separately for the intermediate side and the business
     * side.
     */
    boolean isNullIntermediateConstraintAllowed();
    boolean isNullBizConstraintAllowed();
    boolean isResolvedEntityCached();
}
