/*
 * An ObjectResolver for the DataStore family: it turns an id into the DataStore that
 * DataStore.find returns for it. No store is created here, so an unknown id throws
 * DatFormatException instead of yielding null.
 */
package mellano.epi.datamanager;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.xml.DatFormatException;
import mellano.epi.xml.ObjectResolver;

/**
 * The class that resolves data store options.
 * 
 * 
 * @see mellano.epi.xml.ObjectResolver
 */
public class DataStoreResolver
    implements ObjectResolver
{
    private static final Log log = LogManagerCls.findLog(ObjectResolver.class);

    /**
     * @see mellano.epi.xml.ObjectResolver#getClassFamilyToResolve()
     */
    @Override
    public Class getClassFamilyToResolve()
    {
        return DataStore.class;
    }

    /**
     * @see mellano.epi.xml.ObjectResolver#resolve(java.lang.Class, java.lang.String)
     */
    @Override
    public Object resolve(Class cls, String id)
        throws DatFormatException
    {
        Object ds = DataStore.find(id);
        if ( ds == null )
        {
            // The message carries the requested class name and the unresolved id.
            throw new DatFormatException(Msg.def.get(Msg.objectResolverErrorCN, cls.getName(), id));
        }
        return ds;
    }
}
