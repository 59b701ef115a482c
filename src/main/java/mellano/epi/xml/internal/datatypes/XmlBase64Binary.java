package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

/**
 * Values are kept as plain strings; nothing in this class encodes, decodes or checks base64
 * content.
 */
public class XmlBase64Binary extends XmlString
{
	private static final XmlBase64Binary singelton = new XmlBase64Binary();

	public static DataType getInstance()
	{
		return singelton;
	}
	
    /**
     * Construct with no facets set.
     */
    public XmlBase64Binary() { super(); }
    /**
     * Construct with a given length
     * @param len length
     */
    public XmlBase64Binary(int len) { setLength(len); }
    /**
     * Construct with a min and max length
     * @param min min length
     * @param max max length
     */
    public XmlBase64Binary(int min, int max) { setMinLength(min); setMaxLength(max); }
    /**
     * Construct with a pattern
     * @param pat pattern
     */
    public XmlBase64Binary(String pat) throws IllegalValueException { setPattern(pat); }
    
    public static String toBase64Binary(String value)
    {
    	// Returns the input unchanged, null included; no encoding is applied.
    	return value;
    }
    
    public static String toBase64BinaryObject(Object value) throws IllegalValueException
	{
    	// A null value raises the unchecked EpiIllegalArgumentException rather than
    	// IllegalValueException.
    	if (value == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
    	return value.toString();
	}

    public static Object toObject(String str)
    {
    	return XmlString.toObject(str);
    }
    
    /**
     * Only a null reference counts as absent; an empty string counts as data.
     */
    public static boolean isNull(Object data)
    {
    	if (data == null) return true; 
    	return false;
    }
}
