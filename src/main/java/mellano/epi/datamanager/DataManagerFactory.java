package mellano.epi.datamanager;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ManagementRuntimeException;

/**
 * Provides the DataManager object to use.
 * 
 * 
 */
public final class DataManagerFactory
{
    private static final Log log = LogManagerCls.findLog(DataManagerFactory.class);
    private static DataManager dataManager;
    private static boolean initialized = false;
    
    private DataManagerFactory() {}
    
    /**
     * Returns the DataManager object to use.
     * The DataManager object determines how dm.save() works, 
     * which DataMaps exist, what caching strategy will be used, etc.
     * @returns -- the dataManager object active in this environment
     */
    public static DataManager get()
    {
        // Throws rather than returning null, so callers that must not fail should check isSet()
        // first.
        if ( dataManager == null )
        {
            throw new ManagementRuntimeException(Msg.def.get(Msg.expNotInitCN));
        }
        return dataManager;
    }

    /**
     * Sets the DataManager object to use.
     * After this method is called, all operations that use the DataManager
     * will be executed by this object.  This should be done before other
     * EPI operations are called.
     * If this method is called a second time,
     * an EpiIllegalStateException will be thrown.
     */
    public static synchronized void set(DataManager datamanager)
    {
        // Only the first call succeeds, even if it passed null: initialized stays true while
        // dataManager stays null, so get() keeps throwing.
        if ( initialized )
        {
            String msg = Msg.def.get(Msg.expAlreadyInitCN);
            throw new EpiIllegalStateException(msg);
        }
        
        dataManager = datamanager;
        initialized = true;
    }
    
    /**
     * Sets the data manager to null and initialized to
     * false.  Intended for testing only and these
     * methods are not thread safe.
     */
    public static void setNull()
    {
        // Clearing both fields is the only way to let set() succeed again.
        dataManager = null;
        initialized = false;
    }
    
    /**
     * Return true if the dataManager is set
      */
    public static boolean isSet ()
    {
        // Tests the field, not initialized, so this is false after set(null).
        return dataManager != null; 
    }
    
}
