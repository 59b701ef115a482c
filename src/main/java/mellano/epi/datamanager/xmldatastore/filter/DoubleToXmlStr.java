/*
 * Converts a primitive double attribute to a string and back with the converter's number format.
 * The inbound path parses the first intermediate attribute's string and stores it with setDouble
 * on the first biz attribute. The outbound path reads it with getDouble and writes the formatted
 * text. The single-value methods handle loose Double and String values, and instances are cached
 * one per XmlConverterManager.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.text.ParseException;
import java.util.HashMap;

/**
 * Transform a Double into a String
 */
public class DoubleToXmlStr extends XmlApplier
{
    //-------------------------
    //  List of all objects indexed by XmlConverterManager
    //--------------------------
    private static final HashMap objects = new HashMap();

    //-------------------------
    //  Get an instance
    //--------------------------
    public static synchronized DoubleToXmlStr getInstance(XmlConverterManager converter)
    {
        // The instance is cached per converter in a shared static map, and synchronization ensures
        // only one instance is created for each converter.
        DoubleToXmlStr filter = (DoubleToXmlStr) objects.get(converter);
        if (filter == null)
        {
            filter = new DoubleToXmlStr(converter);
            objects.put(converter, filter);
        }
        return filter;
    }

    //-------------------------
    //  Protected constructor
    //--------------------------
    protected DoubleToXmlStr(XmlConverterManager converter)
    {
        super(converter);
    }

    //-------------------------
    //  Conversion routines
    //--------------------------

    //-------------------------
    //  Object Conversion
    //--------------------------
    public boolean intermediateToDomain( XmlValueMap vm,
                                         Object fromObj,
                                         Object toObj)
        throws DataMapException
    {

        AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();
        String str = (String) intAss.get(fromObj);

        // A null or empty string leaves the numeric attribute unchanged.
        if (str != null && str.length() > 0)
        {
            AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
            Number numObj = null;

            try
            {
                // The format may return any Number subclass, which is reduced below with
                // doubleValue. For example, "12" parses to a Number whose doubleValue is 12.0.
                numObj = converter.getNumberFormat().parse(str);
            }
            catch (ParseException pe)
            {
                // The ParseException's own message is reused as the DataMapException text.
                throw new DataMapException(pe.getMessage(), pe);
            }

            // The value is stored as a primitive through setDouble, so the target attribute
            // receives a double and not a boxed Number.
            dmAss.setDouble(toObj, numObj.doubleValue());
        }
        return true;

    }

    public boolean intermediateToBiz( XmlValueMap vm,
                                         Object fromObj,
                                         Object toObj)
        throws DataMapException
    {
        return intermediateToDomain( vm, fromObj, toObj);
    }

    public boolean domainToIntermediate( XmlValueMap vm,
                                         Object fromObj,
                                         Object toObj)
        throws DataMapException
    {

        AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
        AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();

        // A primitive read always yields a number, so the intermediate string is always written,
        // even when the value is 0.
        double doubleVal = dmAss.getDouble(fromObj);
        String str = converter.getNumberFormat().format(doubleVal);

        intAss.set(toObj, str);

        return true;

    }

    public boolean bizToIntermediate( XmlValueMap vm,
                                         Object fromObj,
                                         Object toObj)
        throws DataMapException
    {
        return domainToIntermediate( vm, fromObj, toObj);
    }

    //-------------------------
    //  Return String Conversion
    //--------------------------

    public Object toXmlData(Object fromAtr)
        throws DataMapException
    {
        // Only Double instances are formatted. Float, Integer and null all return null.
        if (fromAtr instanceof Double)
        {
            double num = ((Double) fromAtr).doubleValue();
            return converter.getNumberFormat().format(num);
        }
        return null;
    }

    public Object toXmlData(Object fromAtr, Class intType)
        throws DataMapException
    {
        return toXmlData(fromAtr);
    }

    //-------------------------
    //  DomainObj Conversion
    //--------------------------

    public Object toBizData(Object fromAtr)
        throws DataMapException
    {
        if (fromAtr instanceof String)
        {
            Number numObj = null;

            try
            {
                // Unlike intermediateToDomain, an empty string is not skipped here.
                // NumberFormat.parse throws ParseException for it, which surfaces as a
                // DataMapException.
                numObj = converter.getNumberFormat().parse((String) fromAtr);
            }
            catch (ParseException pe)
            {
                throw new DataMapException(pe.getMessage(), pe);
            }

            // The parsed number is reduced to a double and boxed through the helper's makeDouble.
            return JdkCompatibilityHelperFactory.get().makeDouble(numObj.doubleValue());
        }
        return null;
    }

    public Object toBizData(Object fromAtr, Class bizType)
        throws DataMapException
    {
        // bizType is ignored, because the result is always built from a double.
        return toBizData(fromAtr);
    }

}
