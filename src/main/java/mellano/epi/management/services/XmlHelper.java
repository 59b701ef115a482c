package mellano.epi.management.services;

import mellano.epi.util.EncryptionUtil;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.Serializable;
import java.lang.reflect.Constructor;

/**
 * Turns a type name plus its string form into a Serializable value.
 */
public abstract class XmlHelper
{
	/**
	 * Given type of single object, and string value of the object build
	 * and return the object of apropriate type.
	 * @param singleType String, Integer etc
	 * @param singleValue string value of the single object.
	 * @return object of the appropriate type apropriate type.
	 */
	public static Serializable getSingleObjectValue(String singleType, String singleValue)
	{
		Serializable fieldValue = null;

		// Type names match exactly and case-sensitively. A primitive name and its wrapper name
		// give the same wrapper object. A null type name throws NullPointerException.
		if (  singleType.compareTo("boolean") == 0 ||
				singleType.compareTo("Boolean") == 0  )
		{
			fieldValue = _Boolean(singleValue);
		}
		else
		if ( singleType.compareTo("byte") == 0 ||
				singleType.compareTo("Byte") == 0  )
		{
			fieldValue = _Byte(singleValue);
		}
		else
		if ( singleType.compareTo("char") == 0 ||
				singleType.compareTo("Character") == 0  )
		{
			fieldValue = _Char(singleValue);
		}
		else
		if ( singleType.compareTo("double") == 0 ||
				singleType.compareTo("Double") == 0  )
		{
			fieldValue = _Double(singleValue);
		}
		else
		if ( singleType.compareTo("float") == 0 ||
				singleType.compareTo("Float") == 0  )
		{
			fieldValue = _Float(singleValue);
		}
		else
		if ( singleType.compareTo("int") == 0 ||
				singleType.compareTo("Integer") == 0  )
		{
			fieldValue = _Integer(singleValue);
		}
		else
		if ( singleType.compareTo("long") == 0 ||
				singleType.compareTo("Long") == 0  )
		{
			fieldValue = _Long(singleValue);
		}
		else
		if ( singleType.compareTo("short") == 0 ||
				singleType.compareTo("Short") == 0  )
		{
			fieldValue = _Short(singleValue);
		}
		else
		if ( singleType.compareTo("String") == 0 ||
				singleType.compareTo("java.lang.String") == 0 ||
				singleType.compareTo("Class") == 0 )
		{
			// For "Class" the name string itself is returned, not a loaded class.
			fieldValue = singleValue;
		}
		else
		if ( singleType.compareTo("Password") == 0 )
		{
			// Password values come in encrypted and go out as plain decrypted strings.
			fieldValue = _Encrypted(singleValue);
		}
		else
		{
			// Any other name must be a fully qualified class with a public String constructor,
			// e.g. "java.math.BigDecimal" with "1.5". Any failure here, including a
			// non-Serializable result, returns null.
			Class[] params = new Class[1];
			params[0] = String.class;

			Object[] initValues = new Object[1];
			initValues[0] = singleValue;

			try
			{
				Class objType = Class.forName( singleType );

				Constructor objCons = objType.getConstructor( params );

				fieldValue = (Serializable) objCons.newInstance( initValues );
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a boolean value.
	 * and will return a Boolean object..
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Boolean(String fieldValueStr)
	{
		Boolean fieldValue = null;
		if ( fieldValueStr != null )
		{
			// Only booleans are trimmed. Anything but "true", in any case, gives false.
			fieldValue = Boolean.valueOf( fieldValueStr.trim() );
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a byte value.
	 * and will return a Byte object..
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Byte(String fieldValueStr)
	{
		Byte fieldValue = null;
		if ( fieldValueStr != null )
		{
			// Parse errors such as "200" or " 5" throw NumberFormatException. For built-in types,
			// getSingleObjectValue does not catch this. Each helper returns null for a null input.
			fieldValue = Byte.valueOf( fieldValueStr );
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a Char value.
	 * and will return a Character object..
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Char(String fieldValueStr)
	{
		Character fieldValue = null;
		if ( fieldValueStr != null )
		{
			// Only the first character is kept, so "abc" gives 'a'. An empty string throws
			// StringIndexOutOfBoundsException.
			fieldValue = JdkCompatibilityHelperFactory.get().makeCharacter( fieldValueStr.charAt(0) );
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a double value.
	 * and will return a Double object..
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Double(String fieldValueStr)
	{
		Double fieldValue = null;
		if ( fieldValueStr != null )
		{
			fieldValue = Double.valueOf( fieldValueStr );
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a float value.
	 * and will return a Float object..
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Float(String fieldValueStr)
	{
		Float fieldValue = null;
		if ( fieldValueStr != null )
		{
			fieldValue = Float.valueOf( fieldValueStr );
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a int value.
	 * and will return a Integer object..
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Integer(String fieldValueStr)
	{
		Integer fieldValue = null;
		if ( fieldValueStr != null )
		{
			fieldValue = Integer.valueOf( fieldValueStr );
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a long value.
	 * and will return a Long object..
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Long(String fieldValueStr)
	{
		Long fieldValue = null;
		if ( fieldValueStr != null )
		{
			fieldValue = Long.valueOf( fieldValueStr );
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a short value.
	 * and will return a Short object..
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Short(String fieldValueStr)
	{
		Short fieldValue = null;
		if ( fieldValueStr != null )
		{
			fieldValue = Short.valueOf( fieldValueStr );
		}
		return fieldValue;
	}

	/**
	 * this method gets a string representation of a Password value.
	 * and will return a String object with the decrypted value of
	 * the password.
	 * @param fieldValueStr
	 * @return
	 */
	private static Serializable _Encrypted(String fieldValueStr)
	{
		String fieldValue = null;
		if ( fieldValueStr != null )
		{
			fieldValue = EncryptionUtil.decrypt(fieldValueStr);
		}
		return fieldValue;
	}
}
