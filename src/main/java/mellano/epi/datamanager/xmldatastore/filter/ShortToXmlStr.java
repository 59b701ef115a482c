/*
 * Converts a short attribute to and from text through the NumberFormat of an XmlConverterManager.
 * Object-level mapping goes through accessors for the first biz and intermediate attributes of an
 * XmlValueMap, and toXmlData and toBizData convert a single value. getInstance hands out one
 * cached instance per converter, so both directions use that converter's format.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.text.ParseException;
import java.util.HashMap;

public class ShortToXmlStr extends XmlApplier {

	/**
	 * Instances keyed by converter; equal converters share the same instance.
	 */
	private static final HashMap objects = new HashMap();

	/**
	 * Synchronized so a converter's first lookup from two threads creates only one instance.
	 */
	public static synchronized ShortToXmlStr getInstance(XmlConverterManager converter) {
		ShortToXmlStr filter = (ShortToXmlStr)objects.get(converter);
		if (filter == null) {
			filter = new ShortToXmlStr(converter);
			objects.put(converter, filter);
		}
		return filter;
	}

	protected ShortToXmlStr(XmlConverterManager converter) {
		super(converter);
	}

//------------------------- converting methods ------------------

	public boolean intermediateToDomain(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {

		final AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();

        final String str = (String)intAss.get(fromObj);

        // A null or empty string writes nothing to the target and still returns true.
        if (str != null && str.length()>0) {

            final AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
            Number numObj = null;
            try {
                // Parsing uses only the leading number, so "7 units" gives 7. Text that starts
                // with no number throws ParseException, wrapped as DataMapException.
                numObj = converter.getNumberFormat().parse(str);
            } catch (ParseException pe) {
                throw new DataMapException(pe.getMessage(), pe);
            }
            // shortValue narrows without a range check: "40000" parses to 40000 and is stored as
            // -25536, and a fraction is dropped.
            dmAss.setShort(toObj, numObj.shortValue());
        }
        return true;
    }

	public boolean intermediateToBiz(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        return intermediateToDomain(vm, fromObj, toObj);
    }
	public boolean domainToIntermediate(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {

        final AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
        final AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();

        final short shortVal = dmAss.getShort(fromObj);

        // The short widens to long for formatting, with the same format used to parse it back.
        final String str = converter.getNumberFormat().format(shortVal);

        intAss.set(toObj, str);

        return true;
    }

	public boolean bizToIntermediate(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        return domainToIntermediate(vm, fromObj, toObj);
    }

	public Object toXmlData(final Object fromAtr) throws DataMapException {

        final Object res;
        // Only a boxed Short is converted; an Integer of the same value yields null.
        if (fromAtr instanceof Short) {
            final short num = ((Short)fromAtr).shortValue();
            res = converter.getNumberFormat().format(num);
        } else {
            res = null;
        }
        return res;
    }

	/**
	 * intType is ignored, so this gives the same result as toXmlData(fromAtr).
	 */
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
            // Applies the same shortValue narrowing as intermediateToDomain before boxing through
            // the compatibility helper.
            res = JdkCompatibilityHelperFactory.get().makeShort(numObj.shortValue());
        } else {
            res = null;
        }
        return res;
    }

	public Object toBizData(final Object fromAtr, final Class bizType) throws DataMapException {
        return toBizData(fromAtr);
    }

}
