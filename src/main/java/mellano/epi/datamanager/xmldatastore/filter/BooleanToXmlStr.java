/*
 * Converts a boolean biz attribute to and from its text form on the intermediate object, and
 * offers conversions of single boxed values. One instance is cached for each converter manager.
 * Reading treats any text other than a case-insensitive "true" as false, and writing always
 * produces "true" or "false".
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;

import java.util.HashMap;

public class BooleanToXmlStr extends XmlApplier {

	/**
	 * One instance for each converter manager, created under the synchronized getInstance.
	 */
	private static final HashMap objects = new HashMap();
	public static synchronized BooleanToXmlStr getInstance(XmlConverterManager converter) {
		BooleanToXmlStr filter = (BooleanToXmlStr) objects.get(converter);
		if (filter == null) {
			filter = new BooleanToXmlStr(converter);
			objects.put(converter, filter);
		}
		return filter;
	}
	protected BooleanToXmlStr (XmlConverterManager converter) {
		super(converter);
	}

	public boolean intermediateToDomain(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		// Unlike the collection appliers, there is no null check here: the intermediate attribute
		// is read from fromObj directly.
		AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();
		String str = (String)intAss.get(fromObj);
		// Null or empty text leaves the biz boolean unchanged rather than setting it to false.
		// Text such as "yes" or "1" sets false, because parseBoolean accepts only "true", in any
		// case.
		if(str != null && str.length() > 0) {
			AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
			dmAss.setBoolean(toObj, Boolean.parseBoolean(str));
		}
		return true;
	}
	public boolean intermediateToBiz(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException  {
		return intermediateToDomain(vm, fromObj, toObj);
	}
	public boolean domainToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException  {
		AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();
		// The primitive read means the intermediate side always receives "true" or "false", never
		// null.
		boolean dmAtrVal = dmAss.getBoolean(fromObj);
		intAss.set(toObj,String.valueOf(dmAtrVal));
		return true;
	}
	public boolean bizToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return domainToIntermediate(vm, fromObj, toObj);
	}

    public Object toXmlData(Object fromAtr) throws DataMapException {
		// Input that is not a Boolean, null included, yields null rather than an error.
		if(fromAtr instanceof Boolean) {
			return fromAtr.toString();
		}
		return null;
    }

    public Object toXmlData(Object fromAtr, Class intType) throws DataMapException {
		// intType is ignored, so the result matches the one-argument form.
		return(toXmlData(fromAtr) );
    }

    public Object toBizData(Object fromAtr) throws DataMapException {
		// A string maps to the shared Boolean.TRUE or Boolean.FALSE constant; any other input
		// yields null.
		if(fromAtr instanceof String) {
			boolean bool = Boolean.parseBoolean((String)fromAtr);
			if(bool) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		return null;
    }

    public Object toBizData(Object fromAtr, Class bizType) throws DataMapException {
		// bizType is ignored.
		return(toBizData(fromAtr) );
    }
}
