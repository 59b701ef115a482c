package mellano.epi.datamanager;

/**
 * This class provides the DataManager with hooks to get
 * called at certain stages of a transaction.
 *
 */
public class DataManagerHook
{
    /**
     * One hook for the whole process; set() replaces it for every later get() caller.
     */
    private static DataManagerHook def = new DataManagerHook();
    
    /**
     * Protected so that custom hooks are subclasses installed through set().
     */
    protected DataManagerHook() {}
    
    public static DataManagerHook get()
    {
        return def;
    }
    
    public static void set(DataManagerHook dmh)
    {
        def = dmh;
    }
    
    /**
     * Called after a transaction for a DataStore
     * has prepared, but before it commits.
     * This allows the DataManager to do additional operations
     * to make sure that the data gets properly committed
     * into that store.
     * <p>
     * This does nothing by default.  The user should attach
     * a new DataManagerHook in order to use this.
     */
    public void prepareTransaction(Transaction xa)
    {
        // do nothing by default
    }
}
