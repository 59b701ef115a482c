/*
 * Converts between an EncodedString on the business object and an EPI Enum on the intermediate
 * object. The two sides are matched on the decode for the converter's external system type.
 * Inbound, the enum's toString is used as the decode and looked up in the EncodedStringType of the
 * biz attribute's declared type. Outbound, the decode is turned into an enum constant by calling
 * the static valueOf(String) of the intermediate attribute's class through reflection in
 * getEnumByName. The single-value overloads that lack a target class are unsupported, and
 * instances are cached one per XmlConverterManager.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.Msg;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.domains.EncodedStringType;
import mellano.epi.domains.EncodedStringType.EncodedString;
import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.Enum;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Transform a EncodedString to an EPI enum
 */
public class EncodedStrToXmlEnum extends XmlApplier
{
    //-------------------------
    //  List of all objects indexed by XmlConverterManager
    //--------------------------
    private static final HashMap objects = new HashMap();

    //-------------------------
    //  Get an instance
    //--------------------------
    public static synchronized EncodedStrToXmlEnum getInstance(XmlConverterManager converter)
    {
        // The instance is cached per converter in a shared static map, and the synchronized method
        // ensures one filter per converter.
        EncodedStrToXmlEnum filter = (EncodedStrToXmlEnum) objects.get(converter);
        if (filter == null)
        {
            filter = new EncodedStrToXmlEnum(converter);
            objects.put(converter, filter);
        }
        return filter;
    }

    //-------------------------
    //  Protected constructor
    //--------------------------
    protected EncodedStrToXmlEnum(XmlConverterManager converter)
    {
        super(converter);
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
        AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();
        // The intermediate attribute must hold an Enum or null, otherwise this cast fails.
        Enum epienum = (Enum) intAss.get(fromObj);

        // A null enum leaves the biz attribute unchanged.
        if (epienum != null)
        {
            // The enum's toString text is the decode searched for. For example, an enum whose
            // toString is "ABC" maps to the code whose decode for the external system is "ABC".
            String decode = epienum.toString();

            AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
            Class dmnCls = dmAss.getType();


        	// The declared type of the biz attribute decides which EncodedStringType is searched.
        	final EncodedStringType dmnType = EncodedStringType.getInstance(dmnCls);
            // Any NoSuchElementException from this lookup propagates unchanged; the toBizData path
            // is the one that wraps it into a DataMapException.
            final EncodedString code = dmnType.findByDecode(converter.getExtSystemType(), decode);
            dmAss.set(toObj, code);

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

        // The biz attribute must hold an EncodedString or null. A null code leaves the
        // intermediate attribute untouched.
        EncodedString code = (EncodedString) dmAss.get(fromObj);
        if (code != null)
        {
            String decode = code.getDecode(converter.getExtSystemType());
            // The declared type of the intermediate attribute is the enum class whose valueOf
            // receives the decode. The decode text must therefore equal a name that valueOf
            // accepts.
            intAss.set(toObj, getEnumByName(intAss.getType(), decode));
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

    public Object toXmlData(Object fromCode, Class intType)
        throws DataMapException
    {
        if (fromCode instanceof EncodedString)
        {
            // The target class must be an Enum type, because getEnumByName casts the reflective
            // result to Enum.
            if (!Enum.class.isAssignableFrom(intType))
            {
                throw new DataMapException(Msg.def.get(11,
                                                       "intType",
                                                       "" + intType));
            }

            EncodedString code = (EncodedString) fromCode;
            String decode = code.getDecode(converter.getExtSystemType());

            // For example, a code whose decode for the external system is "ABC" returns
            // intType.valueOf("ABC").
            return getEnumByName(intType, decode);
        }
        return null;
    }

    public Object toXmlData(Object fromCode)
        throws DataMapException
    {
        // Enum conversion needs the target class, so only the two-argument toXmlData is supported.
        throw new EpiUnsupportedOperationException(Msg.def.get(12,
                                                               "toXmlData( Object)",
                                                               this.getClass().getName()));
    }

    //-------------------------
    //  DomainObj Conversion
    //--------------------------

    public Object toBizData(Object fromDecode, Class bizType)
        throws DataMapException
    {
        // Non-string input, null included, returns null before bizType is checked.
        if (fromDecode instanceof String)
        {
            if (bizType == null)
            {
                // bizType selects the EncodedStringType to search, so it cannot be null once a
                // string is supplied.
                throw new DataMapException(Msg.def.get(21, "bizType"));
            }

            String decode = (String) fromDecode;

	        // An empty string returns null rather than attempting a lookup.
	        if (decode.length() > 0)
	        {

	            EncodedStringType dmnType = EncodedStringType.getInstance(bizType);
	            try
	            {
	                // The lookup is by decode for the converter's external system, matching the
	                // key that domainToIntermediate writes out.
	                EncodedString code = dmnType.findByDecode(converter.getExtSystemType(), decode);
	                return code;
	            }
	            catch (NoSuchElementException ex)
	            {
	                // A missing decode becomes a DataMapException carrying the decode and the
	                // type's class name.
	                throw new DataMapException(
	                        Msg.def.get(14,
	                                    decode,
	                                    dmnType.getClass().getName()),
	                        ex);
	            }
	        }
        }
        return null;
    }

    public Object toBizData(Object fromDecode)
        throws DataMapException
    {
        // Without a target class there is no EncodedStringType to search, so only the typed
        // overload is supported.
        throw new EpiUnsupportedOperationException(Msg.def.get(12,
                                                               "toBizData( Object)",
                                                               this.getClass().getName()));

    }

    //----------------------------------------------------------------
    //  Return instance of an EPI Enum
    //----------------------------------------------------------------

    private final static Class[] enumParamsCN =
    {String.class};
    /**
     * The method is found by name with a single String parameter, so the enum class must expose a
     * public static valueOf(String).
     */
    private final static String valueOfCN = "valueOf";
    protected static Enum getEnumByName(Class enumClass, String name)
        throws DataMapException
    {
        Enum rtn = null;
        Object[] args =
        {name};

        try
        {
            // getMethod finds public methods, including ones inherited from superclasses. The call
            // is invoked with a null receiver because the method is expected to be static.
            Method cvt = enumClass.getMethod(valueOfCN, enumParamsCN);
            // The cast sits inside the try, so a valueOf that returns a non-Enum is reported like
            // any other reflective failure.
            rtn = (Enum) cvt.invoke(null, args);

        }
        catch (Exception e)
        {
            // A missing method, an access failure, an exception thrown by valueOf or a failed cast
            // all become a DataMapException that reuses the caught exception's message.
            throw new DataMapException(e.getMessage(), e);
        }

        // A valueOf that returns null instead of throwing is reported with the enum class name.
        if (rtn == null)
        {
            throw new DataMapException(
                    Msg.def.get(
                            11,
                            "enumClass",
                            enumClass.getName()));
        }

        return rtn;
    }

}
