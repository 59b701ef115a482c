/*
 * Maps between an EncodedString attribute on a business or domain object and its decode string on
 * the intermediate XML object. The converter's external system type chooses which decode is used
 * in both directions. On the way in, the string is read from the first intermediate attribute and
 * resolved through the EncodedStringType of the target attribute's declared type, and the result
 * is written to the first biz attribute. On the way out, that path runs in reverse. The
 * single-value toXmlData and toBizData methods apply the same lookups, and instances are cached
 * one per XmlConverterManager.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.Msg;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.domains.EncodedStringType;
import mellano.epi.domains.EncodedStringType.EncodedString;
import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.reflect.AttributeAccessor;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Transform a CodeString to a Decode (standard EPI encoded string)
 */
public class CodeToDecode extends XmlApplier
{
    private final static Log log = LogManagerCls.findLog(CodeToDecode.class);

    //-------------------------
    //  List of all objects indexed by XmlConverterManager
    //--------------------------
    private static final HashMap objects = new HashMap();

    //-------------------------
    //  Get an instance
    //--------------------------
    public static synchronized CodeToDecode getInstance(XmlConverterManager converter)
    {
        // The static map is shared by every caller and keyed by the converter instance.
        // Synchronizing the method means concurrent requests for the same converter get one
        // filter, and the shown code never removes entries.
        CodeToDecode filter = (CodeToDecode) objects.get(converter);
        if (filter == null)
        {
            filter = new CodeToDecode(converter);
            objects.put(converter, filter);
        }
        return filter;
    }

    //-------------------------
    //  Protected constructor
    //--------------------------
    protected CodeToDecode(XmlConverterManager converter)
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
        // A null source or target counts as nothing to map and reports success rather than raising
        // an error.
        if (fromObj == null || toObj == null) return true; // wrong object;

        // Only the first intermediate attribute and the first biz attribute of the value map take
        // part, so the mapping is one field to one field.
        AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();
        String decode = (String) intAss.get(fromObj);

        // A null or empty decode leaves the target attribute untouched, so whatever value it held
        // before is kept.
        if (decode != null && decode.length() > 0)
        {
            AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
            // The declared type of the target attribute picks the EncodedStringType, so the search
            // runs only over the codes of that type.
            Class dmnCls = dmAss.getType();

            EncodedStringType dmnType = EncodedStringType.getInstance(dmnCls);
            try
            {
                // The lookup is done per external system, so a decode "X" resolves to the code
                // whose decode for the converter's system is "X". A NoSuchElementException is
                // rewrapped as a checked DataMapException carrying the decode and the type's class
                // name.
                EncodedString code = dmnType.findByDecode(converter.getExtSystemType(), decode);
                dmAss.set(toObj, code);
            }
            catch (NoSuchElementException ex)
            {
                throw new DataMapException(
                        Msg.def.get(14,
                                    decode,
                                    dmnType.getClass().getName()),
                        ex);
            }

        }
        return true;

    }

    public boolean intermediateToBiz( XmlValueMap vm,
                                         Object fromObj,
                                         Object toObj)
        throws DataMapException
    {
        // Biz and domain mappings share one implementation.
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

        // The biz attribute must hold an EncodedString or null, since any other value fails this
        // cast. A null code leaves the intermediate attribute as it was.
        EncodedString code = (EncodedString) dmAss.get(fromObj);
        if (code != null)
        {
            // The decode is the one registered for the converter's external system, which is the
            // same key used by the inbound lookup, so a round trip returns the same code.
            String decode = code.getDecode(converter.getExtSystemType());
            intAss.set(toObj, decode);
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

    public Object toXmlData(Object fromCode)
        throws DataMapException
    {
        // Anything that is not an EncodedString, null included, yields null instead of an error.
        if (fromCode instanceof EncodedString)
        {
            EncodedString code = (EncodedString) fromCode;
            return code.getDecode(converter.getExtSystemType());
        }
        return null;
    }

    public Object toXmlData(Object fromCode, Class intType)
        throws DataMapException
    {
        // intType is ignored, and the result is always the decode string from the single-argument
        // form.
        return toXmlData(fromCode);
    }

    //-------------------------
    //  DomainObj Conversion
    //--------------------------

    public Object toBizData(Object fromDecode, Class bizType)
        throws DataMapException
    {
        // Non-string input, null included, returns null without checking bizType. Only strings
        // need a type to search.
        if (fromDecode instanceof String)
        {
            if (bizType == null)
            {
                // Without bizType there is no EncodedStringType to search.
                throw new DataMapException(Msg.def.get(21, "bizType"));
            }

            String decode = (String) fromDecode;

	        // An empty string returns null rather than attempting a lookup.
	        if (decode.length() > 0)
	        {

	            EncodedStringType dmnType = EncodedStringType.getInstance(bizType);
	            try
	            {
	                EncodedString code = dmnType.findByDecode(converter.getExtSystemType(), decode);
	                return code;
	            }
	            catch (NoSuchElementException ex)
	            {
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
        // Only the typed overload is supported, because the target EncodedStringType cannot be
        // chosen without a class.
        throw new EpiUnsupportedOperationException(Msg.def.get(12,
                                                               "toBizData( Object)",
                                                               this.getClass().getName()));
    }

}
