package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.TypedCollection;

import java.util.HashMap;

// This class object is to make symbolic-to-collection-of-XML-objects and collection-of-XML-objects-to-symbolic transformation
//
public class SymbolicToXmlsApplier extends XmlApplier {
	/**
	 * Each applier class keeps its own cache, keyed by converter. Entries are never removed.
	 */
	private static final HashMap objects = new HashMap();

	/**
	 *
	 * Get the Symbolic <--> collection-of-XML-document transformation object
	 *
	 * @converter the formatters needed for the transformation
	 *
	 * @return Symbolic <--> collection-of-XML-document transformation object
	 */
	public static synchronized SymbolicToXmlsApplier getInstance(XmlConverterManager converter) {
		SymbolicToXmlsApplier filter = (SymbolicToXmlsApplier)objects.get(converter);
		if (filter == null) {
			filter = new SymbolicToXmlsApplier(converter);
			objects.put(converter, filter);
		}
		return filter;
	}

	protected SymbolicToXmlsApplier(XmlConverterManager converter) {
		super(converter);
	}

    /**
     *
     * intermediate attribute --> symbolic type ==> XML collection object --> intermediate collection
     *
     * @param vm the value mapping interface that can be used to access symbolic data type
     * @param fromObj the XML-document-object we use as the source in this transform
     * @param toObj the intermediate-object-to-be that is the destination of transformation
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

        // In both directions this applier works on the first intermediate attribute, and the biz
        // attributes of the map are never read.
        final AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();

        // The manager writes the result into toObj itself. Nothing is set here, and true is
        // returned whenever no exception is thrown.
        _manager.xmlsToSymbolic(fromObj, intAtr, toObj);
        return true;
    }

    /**
     *
     * intermediate attribute --> symbolic type ==> XML collection object --> biz collection
     *
     * @param vm the value mapping interface that can be used to access symbolic data type
     * @param fromObj the XML collection object we use as the source in this transform
     * @param toObj the biz-object-to-be
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
	public boolean intermediateToBiz(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        return intermediateToDomain(vm, fromObj, toObj);
    }

    /**
     *
     * domain object --> biz collection ==> intermediate-object to XML collection
     *
     * @param vm the value mapping interface that can be used to access symbolic data type
     * @param fromObj the domain object we use as the source in this transform
     * @param toObj the XML collection to-be
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
	public boolean domainToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {

        // A null source or target returns true without touching either object.
        if (fromObj == null || toObj == null)
            return true;

        // Only the first intermediate attribute is used. An empty array throws
        // ArrayIndexOutOfBoundsException.
        final AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();

        // _manager must be set through XmlApplier.setXmlDataStoreManager first, or this call
        // throws NullPointerException.
        final TypedCollection intObjs = _manager.symbolicToXmls(fromObj, toObj, intAtr);
        // A null collection leaves the intermediate attribute as it was. A non-null one is stored
        // as a single value and replaces whatever was there.
        if (intObjs!=null)
            intAtr.set(toObj, intObjs);
        return true;
    }

    /**
     *
     * biz object --> biz collection ==> intermediate attribute --> XML Collection
     *
     * @param vm the value mapping interface that can be used to access symbolic data type
     * @param fromObj the biz object we use as the source in this transform
     * @param toObj the XML collection object we want to create
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
	public boolean bizToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
        return domainToIntermediate(vm, fromObj, toObj);
    }

}
