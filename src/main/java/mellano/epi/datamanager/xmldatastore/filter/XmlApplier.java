package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlDataStoreManager;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;

// This class object is to serve as a storage for a common transformation
//
public class XmlApplier {
	/**
	 * This is a shared applier with a null converter that keeps every base method. It therefore
	 * returns false from each mapping method and null from each data method.
	 */
	public final static XmlApplier noopApplierCN = new XmlApplier();
	/**
	 * The numeric subclasses read their number format through this field. It is fixed per instance
	 * and is null for noopApplierCN.
	 */
	protected final XmlConverterManager converter;
	/**
	 * A single manager serves every applier of every subclass. Replacing it changes the behaviour
	 * of instances that are already cached.
	 */
	protected static XmlDataStoreManager _manager = null;

	/**
	 * This must be called before any symbolic applier converts, because they use _manager without
	 * a null check.
	 */
	public static void setXmlDataStoreManager(XmlDataStoreManager converter) {
		_manager = converter;
	}

	/**
	 * The constructor is private, so noopApplierCN is the only applier built without a converter
	 * argument.
	 */
	private XmlApplier() {
		converter = null;
	}

	protected XmlApplier(XmlConverterManager converter) {
		this.converter = converter;
	}
//------------------------- try to convert an Object ------------------
	/**
	 *
	 * intermediate attribute --> object ==> domain-object
	 *
	 * @param vm the value mapping interface that can be useful in some cases
	 * @param fromObj the intermediate object we use as the source in this transform
	 * @param toObj the domain-object-to-be
	 *
	 * @return true if the transformation can be performed, false otherwise
	 *
	 * @exception DataMapException in case of corrupted data
	 */
	public boolean intermediateToDomain(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        // Returning false means the mapping was not performed. The subclasses that do the work
        // return true, even when they skip null or empty input.
        return false;
    }

	/**
	 *
	 * intermediate attribute --> object ==> biz-object
	 *
	 * @param vm the value mapping interface that can be useful in some cases
	 * @param fromObj the intermediate object we use as the source in this transform
	 * @param toObj the biz-object-to-be
	 *
	 * @return true if the transformation can be performed, false otherwise
	 *
	 * @exception DataMapException in case of corrupted data
	 */
	public boolean intermediateToBiz(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        // This delegates to the domain form, so a subclass that overrides only
        // intermediateToDomain covers both directions.
        return intermediateToDomain(vm, fromObj, toObj);
    }

	/**
	 *
	 * biz-object --> object ==> intermediate attribute
	 *
	 * @param vm the value mapping interface that can be useful in some cases
	 * @param fromObj the domain object we use as the source in this transform
	 * @param toObj the intermediate-attribute-to-be
	 *
	 * @return true if the transformation can be performed, false otherwise
	 *
	 * @exception DataMapException in case of corrupted data
	 */
	public boolean domainToIntermediate(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        return false;
    }

	/**
	 *
	 * biz-object --> attribute ==> intermediate attribute
	 *
	 * @param vm the value mapping interface that can be useful in some cases
	 * @param fromObj the biz object we use as the source in this transform
	 * @param toObj the intermediate-attribute-to-be
	 *
	 * @return true if the transformation can be performed, false otherwise
	 *
	 * @exception DataMapException in case of corrupted data
	 */
	public boolean bizToIntermediate(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        // This delegates to the domain form, so overriding domainToIntermediate alone also covers
        // biz objects.
        return domainToIntermediate(vm, fromObj, toObj);
    }

//------------------------- try to convert an attribute ------------------
	/**
     * convert an object to XML-object. This version has no information about the type of the storage attribute
     * so the object will guess the type based on fromAtr
     *
     * @param fromAtr the biz-data attribute object we use as the source in this transform
     *
     * @return the object created or null
     *
     * @exception DataMapException in case of corrupted data
     */
	public Object toXmlData(Object fromAtr) throws DataMapException {
        // The base version returns null for any input, which means no value was produced.
        return null;
    }

    /**
     * convert an object to XML-object with the knowledge of the type of the storage attribute
     *
     * @param fromAtr the biz-data attribute object we use as the source in this transform
     * @param intType the type of the storage attribute
     *
     * @return the object created or null
     *
     * @exception DataMapException in case of corrupted data
     */
	public Object toXmlData(Object fromAtr, Class intType) throws DataMapException {
        // The base version ignores intType and returns null.
        return null;
    }

	/**
	 * convert an attribute value (assumed to be a string) into a transient object to suit the Biz ( or Domain-Object) type
     * This version has no information about the type of the storage attribute
     * so the object will guess the type based on fromAtr
	 *
	 * @param fromAtr the attribute we use as the source in this transform, assumed to be a string
	 *
	 * @return the object created or null
	 *
	 * @exception DataMapException in case of corrupted data
	 */
	public Object toBizData(final Object fromAtr) throws DataMapException {
        // The base version returns null for any input, strings included.
        return null;
    }

    /**
	 * convert an attribute into a transient object to suit the Biz ( or Domain-Object) type,
     * this version has the biz type
	 *
	 * @param fromAtr the attribute we use as the source in this transform, assumed to be a string
     * @param bizType the Biz type to be formatted
	 *
	 * @return the object created or null
	 *
	 * @exception DataMapException in case of corrupted data
	 */
	public Object toBizData(final Object fromAtr, final Class bizType) throws DataMapException {
        // The base version ignores bizType and returns null.
        return null;
    }

}
