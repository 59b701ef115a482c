/*
 * Converts a byte biz attribute to and from text on the intermediate object using the converter's
 * number format, and offers conversions of single boxed values. Text is parsed to a Number,
 * checked against the byte range through its long value, and only then narrowed. Formatting widens
 * the byte before passing it to the same format. One instance is cached for each converter
 * manager.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.text.ParseException;
import java.util.HashMap;

public class ByteToXmlStr extends XmlApplier {

	/**
	 * Keyed by converter manager, with access serialised by the synchronized getInstance.
	 */
	private static final HashMap objects = new HashMap();
	public static synchronized ByteToXmlStr getInstance(XmlConverterManager converter) {
		ByteToXmlStr filter = (ByteToXmlStr) objects.get(converter);
		if (filter == null) {
			filter = new ByteToXmlStr(converter);
			objects.put(converter, filter);
		}
		return filter;
	}
	protected ByteToXmlStr (XmlConverterManager converter) {
		super(converter);
	}

	public boolean intermediateToDomain(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();
		String str = (String)intAss.get(fromObj);
		// Null or empty text leaves the biz byte unchanged.
		if(str != null && str.length() > 0) {
			AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
			Number numObj = null;
			try {
				numObj = converter.getNumberFormat().parse(str);
			} catch (ParseException pe) {
				// The parse failure is rethrown as a DataMapException that keeps the
				// ParseException as its cause.
				throw new DataMapException(pe.getMessage(), pe);
			} 
			// Values outside the byte range are rejected; fractions are truncated, so
			// "3.7" stores 3.
			if(numObj.longValue() < Byte.MIN_VALUE || numObj.longValue() > Byte.MAX_VALUE) {
				// For example, "200" parses to 200, which is above 127, and ends up here, while
				// "-128.9" truncates to -128 and passes.
				throw new DataMapException("Value out of byte range: " + str, new NumberFormatException(str));
			}
			// The range check above guarantees that byteValue does not wrap around.
			dmAss.setByte(toObj, numObj.byteValue());
		}
		return true;
	}
	public boolean intermediateToBiz(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException  {
		return intermediateToDomain(vm, fromObj, toObj);
	}
	public boolean domainToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException  {
		AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();
		byte b = dmAss.getByte(fromObj );
		// The text depends on the converter's number format, so reading it back needs the same
		// format.
		String str = converter.getNumberFormat().format(b);
		intAss.set(toObj,str);
		return true;
	}
	public boolean bizToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return domainToIntermediate(vm, fromObj, toObj);
	}

    public Object toXmlData(Object fromAtr) throws DataMapException {
		// A Byte is widened to long before formatting; any other input returns null.
		if(fromAtr instanceof Byte) {
			long num = ((Byte)fromAtr).longValue();
			return converter.getNumberFormat().format(num);
		}
		return null;
    }

    public Object toXmlData(Object fromAtr, Class intType) throws DataMapException {
		return(toXmlData(fromAtr) );
    }

    public Object toBizData(Object fromAtr) throws DataMapException {
		// Input that is not a string, null included, returns null.
		if(fromAtr instanceof String) {
			Number numObj = null;
			try {
				numObj = converter.getNumberFormat().parse((String)fromAtr);
			} catch (ParseException pe) {
				throw new DataMapException(pe.getMessage(), pe);
			} 
			// Checked and narrowed the same way as above.
			if(numObj.longValue() < Byte.MIN_VALUE || numObj.longValue() > Byte.MAX_VALUE) {
				throw new DataMapException("Value out of byte range: " + fromAtr, new NumberFormatException((String)fromAtr));
			}
			// The value that passed the check is boxed through the helper from
			// JdkCompatibilityHelperFactory rather than directly.
			return JdkCompatibilityHelperFactory.get().makeByte(numObj.byteValue());
		}
		return null;
    }

    public Object toBizData(Object fromAtr, Class bizType) throws DataMapException {
		// bizType is ignored, so the result matches the one-argument form.
		return(toBizData(fromAtr) );
    }
}
