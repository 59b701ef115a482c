package mellano.epi.datamanager.query;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Fixed enumeration of exactly four instances. readResolve keeps them unique across serialization,
 * so instances can be compared by identity.
 */
public final class QueryConstant implements Serializable, LocalizedEnum
{
	static final long serialVersionUID = -1845859885458164890L;

	public final static QueryConstant trueCN =	new QueryConstant("true", 0);
	public final static QueryConstant falseCN =	new QueryConstant("false", 1);
	public final static QueryConstant nullCN =	new QueryConstant("null", 2);
	public final static QueryConstant unknownCN =	new QueryConstant("unknown", 3);

	/**
	 * These must equal the values given to the instances above; QueryExpression compares
	 * expression ids against nullEnumValCN.
	 */
	public final static int trueEnumValCN =	0;
	public final static int falseEnumValCN =	1;
	public final static int nullEnumValCN =	2;
	public final static int unknownEnumValCN =	3;
	public final int value;

	private final String name;

/* private declarations */

	private static final QueryConstant [] objects = new QueryConstant[4];

	private static void init()
	{
		int i = -1;

		// Slot order follows each instance's value, so getObjects returns true, false, null,
		// unknown.
		objects[++i] = trueCN;
		objects[++i] = falseCN;
		objects[++i] = nullCN;
		objects[++i] = unknownCN;
	}

	/**
	 * Static initializers run in textual order, so this block must stay below the four instances
	 * and the objects array; moved higher, it would fill objects with nulls.
	 */
	static
	{
		init();
	}

	private QueryConstant(String name, int value)
	{
		this.value = value;
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		return this.name;
	}

	 /**
    *	Method returns string representation in a locale
    *	@param l Locale in which the message is requested.
    *	@return invocation specific string representation.
	 */
	@Override
	public String toString(Locale l)
	{
		String retval;
		
		String packageName = "mellano.epi.datamanager.query";
		String key = "QueryConstant_" + name;
		// The key is "QueryConstant_" plus the name, for example "QueryConstant_null". A missing
		// or empty translation falls back to the plain name.
		retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
		if (retval == null || retval.equals(""))
		{
			// The failure is printed only when the mellano.epi.DEVEL system property is set.
			if (System.getProperty("mellano.epi.DEVEL") != null)
			{
				System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
			}
			retval = this.toString();
		}
		return retval;
	}
	/**
	 * Method returns object associated with valueOf string in pattern or
	 *	throws NoSuchElementException with the requested value appending to message 
	 *
	 * @param s String for which object should be returned
	 * @return Unique Object associated with valueOf string
	 */
	public static QueryConstant valueOf(String s)
	{							
		int i,num;

		num = objects.length;
		// Exact, case-sensitive match on the name; a null or unknown s ends in
		// NoSuchElementException.
		for (i=0;i<num;i++)
			if (objects[i].name.equals(s))
				return objects[i];

		throw new NoSuchElementException("QueryConstant.valueOf " + s );
	}
	
	/**
	 * Method returns object associated with specified string in pattern using 
	 * specific locale for matching string
	 * throws NoSuchElementException with the requested value appending to message 
	 *
	 * @param s String (in specific locale) for which object should be returned
	 * @param l Locale in which the message is requested
	 * @return Unique Object associated with referenced by string value
	 */
	public static QueryConstant valueOf(String s, Locale l)
	{							
		int i,num;

		num = objects.length;
		// Compares localized text, so if two constants translate alike the first wins;
		// untranslated constants match by plain name.
		for (i=0;i<num;i++)
			if (objects[i].toString(l).equals(s))
				return objects[i];

		throw new NoSuchElementException("QueryConstant.valueOf " + s );
	}

	/**
	 * Method returns object associated with valueOf integer in pattern or
	 *	throws NoSuchElementException with the requested value appending to message 
	 *
	 * @param val integer for which object should be returned
	 * @return Unique Object associated with integer in pattern
	 */
	public static QueryConstant valueOf(int val)
	{							
		switch(val)
		{
			case trueEnumValCN: 
				return trueCN;
			case falseEnumValCN: 
				return falseCN;
			case nullEnumValCN: 
				return nullCN;
			case unknownEnumValCN: 
				return unknownCN;
		}

		throw new NoSuchElementException("QueryConstant.valueOf " + val);
	}

	/**
	 * Method returns array of QueryConstant objects
	 *
	 * @return Array of all the QueryConstant objects
	 */
	public static final QueryConstant[] getObjects()
	{
		// Returns a copy so callers cannot replace entries in the shared table.
		QueryConstant[] retVal = new QueryConstant[objects.length];
		for (int i=0; i < objects.length; i++)
			retVal[i] = objects[i];
		return retVal;
	}

	/**
	 * Method returns integer value associated with QueryConstant object
	 *
	 * @return Integer value associated with QueryConstant object
	 */
	@Override
	public int getValue() 
	{ 
		return this.value; 
	}
	/**
	 * Method makes sure that after object is deserialized equivalent object is created
	 * and returned to the caller instead of the instance obtained from serialization.
	 * It is required in order to allow gets and coercions to work
	 *
	 * @return Unique Object associated with integer in pattern
	 */
	private Object readResolve()
	   throws ObjectStreamException {
	   	// Swaps in the canonical instance by value; an unknown value in the stream throws
	   	// NoSuchElementException.
	   	return valueOf(this.value);
	}
}
