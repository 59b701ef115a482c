/*
 * Converts an int attribute to and from its text form with the NumberFormat held by an
 * XmlConverterManager. The four object-level methods reach the first biz and intermediate
 * attributes through the accessors of an XmlValueMap, while toXmlData and toBizData convert one
 * loose value. Instances come from getInstance, one per converter, so parsing and formatting for
 * that converter use the same format.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.text.ParseException;
import java.util.HashMap;

public class IntegerToXmlStr extends XmlApplier {

	/**
	 * Cache of instances keyed by converter, so equal converters share one instance.
	 */
	private static final HashMap objects = new HashMap();

	/**
	 * Synchronized so two threads asking for a new converter at once cannot both miss the cache
	 * and create separate instances.
	 */
	public static synchronized IntegerToXmlStr getInstance(XmlConverterManager converter) {
		IntegerToXmlStr filter = (IntegerToXmlStr)objects.get(converter);
		if (filter == null) {
			filter = new IntegerToXmlStr(converter);
			objects.put(converter, filter);
		}
		return filter;
	}

	protected IntegerToXmlStr(XmlConverterManager converter) {
		super(converter);
	}

//------------------------- converting methods ------------------

	public boolean intermediateToDomain(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {

		final AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();

        final String str = (String)intAss.get(fromObj);

        // A null or empty string leaves the target's int untouched, and the method still returns
        // true.
        if (str != null && str.length()>0) {

            final AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();

            Number numObj = null;
            try {
                // NumberFormat.parse stops at the first character it cannot use, so "12abc" gives
                // 12. Only text with no leading number throws, and that is rewrapped as
                // DataMapException.
                numObj = converter.getNumberFormat().parse(str);
            } catch (ParseException pe) {
                throw new DataMapException(pe.getMessage(), pe);
            }
            // intValue narrows whatever parse returned: a fractional result such as 3.7 becomes 3,
            // and a value outside int range is not rejected.
            dmAss.setInt(toObj, numObj.intValue());
        }
        return true;
    }

	public boolean intermediateToBiz(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        return intermediateToDomain(vm, fromObj, toObj);
    }

	public boolean domainToIntermediate(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {

        final AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
        final AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();

        final int intVal = dmAss.getInt(fromObj);

        // Formatted with the same NumberFormat that intermediateToDomain parses with, so the
        // string reads back for this converter.
        final String str = converter.getNumberFormat().format(intVal);

        intAss.set(toObj, str);
        return true;
    }

	public boolean bizToIntermediate(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {

        return domainToIntermediate(vm, fromObj, toObj);
    }

	public Object toXmlData(final Object fromAtr) throws DataMapException {

        final Object res;
        // Only a boxed Integer is converted; a Long, a Short or null yields null.
        if (fromAtr instanceof Integer) {
            final int num = ((Integer)fromAtr).intValue();
            res = converter.getNumberFormat().format(num);
        } else {
            res = null;
        }
        return res;
    }

	public Object toXmlData(final Object fromAtr, final Class intType) throws DataMapException {
        return toXmlData(fromAtr);
    }

	public Object toBizData(final Object fromAtr) throws DataMapException {

        final Object res;
        if (fromAtr instanceof String) {

            Number numObj = null;
            try {
                numObj = converter.getNumberFormat().parse((String)fromAtr);
            } catch (ParseException pe) {
                throw new DataMapException(pe.getMessage(), pe);
            }

            // Boxed through the compatibility helper after the same intValue narrowing as in
            // intermediateToDomain.
            res = JdkCompatibilityHelperFactory.get().makeInteger(numObj.intValue());
        } else {
            res = null;
        }
        return res;
    }

	public Object toBizData(final Object fromAtr, final Class bizType) throws DataMapException {
        return toBizData(fromAtr);
    }

}
