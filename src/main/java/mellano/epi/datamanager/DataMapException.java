package mellano.epi.datamanager;

/**
 * This is thrown when the toData() or fromData() methods
 * of a DataMap object are unable to complete their operations.
 * This is typically used to wrap implementation-specific exceptions.
 *
 * @see mellano.epi.datamanager.DataMapRunTimeException
 * @see mellano.epi.datamanager.DataStoreException
 *
 */
public class DataMapException extends DataStoreException
{
   /**
     * Unique class identifier, in accordance with Java Serialization standards.
     */
    static final long serialVersionUID = -2151527434184272961L;

    
    public DataMapException(String msg)
    {
        super(msg);
    }

    public DataMapException(Object map, String msg)
    {
        // The map's toString() comes first, then " - " and the message; a null map prints as
        // "null".
        super(map + " - " + msg);
    }

    public DataMapException(String msg, Throwable t)
    {
        super(msg, t);
    }

    public DataMapException(Object map, String msg, Throwable t)
    {
        super(map + " - " + msg, t);
    }

    public DataMapException(Object map, Object src, String msg, Throwable t)
    {
        // Example: map M, source S and message m give "M, SourceObject=S - m".
        super(map + ", SourceObject=" + src + " - " + msg, t);
    }


    public DataMapException(Object map, Object src, Object trg, String msg, Throwable t)
    {
        super(map + ", SourceObject=" + src + ", TargetObject=" + trg + " - " + msg, t);
    }


}
