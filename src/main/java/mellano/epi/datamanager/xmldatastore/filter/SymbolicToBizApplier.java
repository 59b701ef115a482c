package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;

import java.util.HashMap;

// This class object is to make symbolic-to-biz and biz-to-symbolic transformation
//
public class SymbolicToBizApplier extends XmlApplier {

	/**
	 * Each applier class keeps its own cache, keyed by converter. Entries are never removed.
	 */
	private static final HashMap objects = new HashMap();

	/**
	 *
	 * Get the Symbolic <--> Biz transformation object
	 *
	 * @converter the formatters needed for the transformation
	 *
	 * @return Symbolic <--> Biz transformation object
	 */

	public static synchronized SymbolicToBizApplier getInstance(XmlConverterManager converter) {
		SymbolicToBizApplier filter = (SymbolicToBizApplier)objects.get(converter);
		if (filter == null) {
			filter = new SymbolicToBizApplier(converter);
			objects.put(converter, filter);
		}
		return filter;
	}

	protected SymbolicToBizApplier(XmlConverterManager converter) {
		super(converter);
	}

    /**
     *
     * intermediate attribute --> symbolic type ==> domain object --> biz attribute
     *
     * @param vm the value mapping interface that can be used to access symbolic data type
     * @param fromObj the intermediate object we use as the source in this transform
     * @param toObj the domain-object-to-be
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
	public boolean intermediateToDomain(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {

        // A null source or target counts as handled. The method returns true and nothing is
        // written.
        if (fromObj == null || toObj == null)
            return true;

        // Only the first biz attribute is used. No intermediate attribute of the map is read here;
        // the whole source object goes to the manager.
        final AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();

        // _manager is the single static instance set through XmlApplier.setXmlDataStoreManager. If
        // it has not been set, this call throws NullPointerException.
        final Object bizObj = _manager.symbolicToBiz(fromObj, toObj, bizAtr);
            // A null result leaves the biz attribute as it was rather than clearing it.
            if (bizObj!=null)
                bizAtr.set(toObj, bizObj);
        return true;
    }

    /**
     *
     * intermediate attribute --> symbolic type ==> biz object --> biz attribute
     *
     * @param vm the value mapping interface that can be used to access symbolic data type
     * @param fromObj the intermediate object we use as the source in this transform
     * @param toObj the biz-object-to-be
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
	public boolean intermediateToBiz(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
        return intermediateToDomain(vm, fromObj, toObj);
    }

    /**
     *
     * domain object --> biz attribute ==> intermediate attribute --> symbolic type
     *
     * @param vm the value mapping interface that can be used to access symbolic data type
     * @param fromObj the domain object we use as the source in this transform
     * @param toObj the intermediate-object-to-be
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
	public boolean domainToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {

        if (fromObj == null || toObj == null)
            return true;

        // Only the first biz attribute is used. An empty array throws
        // ArrayIndexOutOfBoundsException.
        final AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();

        // The manager writes into toObj itself. This method sets no attribute and returns true
        // whenever no exception is thrown.
        _manager.bizToSymbolic(fromObj, bizAtr, toObj);
        return true;
    }

    /**
     *
     * biz object --> biz attribute ==> intermediate attribute --> symbolic type
     *
     * @param vm the value mapping interface that can be used to access symbolic data type
     * @param fromObj the biz object we use as the source in this transform
     * @param toObj the intermediate-object-to-be
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
	public boolean bizToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
        return domainToIntermediate(vm, fromObj, toObj);
    }

}
