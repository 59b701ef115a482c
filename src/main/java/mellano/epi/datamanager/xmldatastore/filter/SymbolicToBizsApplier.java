package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;

import java.util.Collection;
import java.util.HashMap;

// This class object is to make symbolic-to-biz and biz-to-symbolic collection transformation
//
public class SymbolicToBizsApplier extends XmlApplier {

	/**
	 * Each applier class keeps its own cache, keyed by converter. Entries are never removed.
	 */
	private static final HashMap objects = new HashMap();

	/**
	 *
	 * Get the Symbolic <--> Biz collection transformation object
	 *
	 * @converter the formatters needed for the transformation
	 *
	 * @return Symbolic <--> Biz collection transformation object
	 */

	public static synchronized SymbolicToBizsApplier getInstance(XmlConverterManager converter) {
		SymbolicToBizsApplier filter = (SymbolicToBizsApplier)objects.get(converter);
		if (filter == null) {
			filter = new SymbolicToBizsApplier(converter);
			objects.put(converter, filter);
		}
		return filter;
	}

	protected SymbolicToBizsApplier(XmlConverterManager converter) {
		super(converter);
	}

    /**
     *
     * intermediate attribute --> symbolic type ==> domain object --> biz collection
     *
     * @param vm the meta data to map the data object data into this object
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

        // Only the first biz attribute is used, and it receives a whole collection. No
        // intermediate attribute of the map is read here.
        final AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();

        // _manager must be set through XmlApplier.setXmlDataStoreManager first, or this call
        // throws NullPointerException.
        final Collection bizObjs = _manager.symbolicToBizs(fromObj, toObj, bizAtr);
            // A null collection leaves the existing biz value in place. A non-null one replaces
            // the attribute value as a whole and is not merged.
            if (bizObjs!=null)
                bizAtr.set(toObj, bizObjs);
        return true;
    }

    /**
     *
     * intermediate attribute --> symbolic type ==> biz object --> biz collection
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
     * domain object --> biz collection ==> intermediate attribute --> symbolic type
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

        // A null source or target returns true without touching either object.
        if (fromObj == null || toObj == null)
            return true;

        final AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();

        // The manager fills toObj directly. Nothing is set here, and true is returned whenever no
        // exception is thrown.
        _manager.bizsToSymbolic(fromObj, bizAtr, toObj);
        return true;
    }

    /**
     *
     * biz object --> biz collection ==> intermediate attribute --> symbolic type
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
