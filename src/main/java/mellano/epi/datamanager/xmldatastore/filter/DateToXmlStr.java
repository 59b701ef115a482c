/*
 * Converts Date attributes to strings and back, using the date pattern taken from the converter
 * when the instance is built. Each conversion asks the current EpiSessionContext for a
 * SimpleDateFormat for that pattern through getFormat, so parsing and formatting follow the
 * calling session. The object mapping methods read the first intermediate attribute and write the
 * first biz attribute, or the reverse. The single-value methods do the same for loose values.
 * Instances are cached one per XmlConverterManager.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.Msg;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.session.EpiSessionContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Transform a Date into a String representation
 */
public class DateToXmlStr extends XmlApplier
{
    //-------------------------
    //  List of all objects indexed by XmlConverterManager
    //--------------------------
    private static final HashMap objects = new HashMap();
    /**
     * The pattern is read once in the constructor, so a cached instance keeps the pattern the
     * converter had at that moment.
     */
    private final String pattern;

    //-------------------------
    //  Get an instance
    //--------------------------
    public static synchronized DateToXmlStr getInstance(XmlConverterManager converter)
    {
        // The instance is cached per converter in a static map, and the synchronized method
        // ensures each converter gets exactly one filter.
        DateToXmlStr filter = (DateToXmlStr) objects.get(converter);
        if (filter == null)
        {
            filter = new DateToXmlStr(converter);
            objects.put(converter, filter);
        }
        return filter;
    }

    //-------------------------
    //  Protected constructor
    //--------------------------
    protected DateToXmlStr(XmlConverterManager converter)
    {
        super(converter);
        pattern = converter.getDateFormatPattern();
    }

    //-------------------------
    //  Conversion routines
    //--------------------------

    //-------------------------
    //  DomainObject Conversion
    //--------------------------
    public boolean intermediateToDomain( XmlValueMap vm,
                                         Object fromObj,
                                         Object toObj)
        throws DataMapException
    {
        // A null source or target is treated as a no-op that still reports success.
        if (fromObj == null || toObj == null) return true; // wrong object;

        AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();
        String str = (String) intAss.get(fromObj);

        // A null or empty string leaves the Date attribute unchanged, so its earlier value is
        // kept.
        if (str != null && str.length() > 0)
        {
            AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
            Date date = null;
            // The format comes from the current session on every call instead of being stored in
            // the filter.
            SimpleDateFormat df = getFormat();

            try
            {
                // DateFormat.parse(String) starts at the beginning of the text and may stop before
                // the end. Text that begins with a full match of the pattern is therefore accepted
                // even if extra characters follow.
                date = df.parse(str);

            }
            catch (ParseException ex)
            {
                // The error message carries the Date class name, the rejected text and the
                // pattern, so the failing value can be traced.
                throw new DataMapException(
                        Msg.def.get(4,
                                    Date.class.getName(),
                                    str,
                                    df.toPattern()),
                        ex);
            }
            dmAss.set(toObj, date);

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
        if (fromObj == null || toObj == null) return true; // wrong object;

        AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
        AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();

        // The biz attribute must hold a Date or null, otherwise this cast fails.
        Date date = (Date) dmAss.get(fromObj);
        // The session format is fetched before the null check, so it is requested even when there
        // is no date to format.
        SimpleDateFormat df = getFormat();

        if (date != null)
        {
            // A null date leaves the intermediate attribute unchanged instead of writing an empty
            // string.
            intAss.set(toObj, df.format(date));
        }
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
        // isAssignableFrom accepts Date subclasses as well as Date itself. Null and any other type
        // give null.
        if (fromAtr != null && Date.class.isAssignableFrom(fromAtr.getClass()))
        {
            Date date = (Date) fromAtr;
            SimpleDateFormat df = getFormat();

            return df.format(date);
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
        // Only non-empty strings are parsed. Null, non-string input and "" all return null.
        if (fromAtr instanceof String)
        {
            String str = (String) fromAtr;
	        if (str.length() > 0)
	        {
	            SimpleDateFormat df = getFormat();

	            try
	            {
	                // Parsing here follows the same rules as intermediateToDomain, including
	                // acceptance of trailing text after a full match.
	                return df.parse(str);

	            }
	            catch (ParseException ex)
	            {
	                throw new DataMapException(
	                        Msg.def.get(4,
	                                    Date.class.getName(),
	                                    str,
	                                    df.toPattern()),
	                        ex);
	            }
	        }
        }
        return null;
    }

    public Object toBizData(Object fromAtr, Class bizType)
        throws DataMapException
    {
        // bizType plays no part because the result is always a Date.
        return toBizData(fromAtr);
    }

    //---------------------------------------
    // Date formatting
    //---------------------------------------
    protected SimpleDateFormat getFormat()
    {
            // The session is looked up on each call, so the format matches whichever session is
            // current on the calling thread.
            EpiSessionContext session = EpiSessionContext.getCurrentSession();
            return session.getDateFormat(pattern);
    }



}
