package mellano.epi.datamanager;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.xml.DatFormatException;
import mellano.epi.xml.ObjectResolver;

/**
 * Used by DatReader when it sees 'du' or 'fu'.
 * These values are intended for use with DataMaps (such as in DasDataMap.dat)
 * but it can also be used for little-used dataMaps (mostly by the test cases).
 * @see mellano.epi.xml.ObjectResolver
 * @see mellano.epi.datamanager.DataMap#find(java.lang.String)
 * 
 */
public class DataMapResolver implements ObjectResolver
{
    /**
     * Keyed on ObjectResolver, so this log shares its category with DataStoreResolver.
     */
    private static final Log log = LogManagerCls.findLog(ObjectResolver.class);

    /**
     * @see mellano.epi.xml.ObjectResolver#getClassFamilyToResolve()
     */
    @Override
    public Class getClassFamilyToResolve()
    {
        return DataMap.class;
    }

    /**
     * @see mellano.epi.xml.ObjectResolver#resolve(java.lang.Class, java.lang.String)
     */
    @Override
    public Object resolve(Class cls, String id)
        throws DatFormatException
    {
        // An unknown id is a format error rather than a null result, so a missing DataMap stops
        // the read.
        Object dm = DataMap.find(id);
        if ( dm == null )
        {
            throw new DatFormatException(Msg.def.get(Msg.objectResolverErrorCN, cls.getName(), id));
        }
        return dm;
    }
}
