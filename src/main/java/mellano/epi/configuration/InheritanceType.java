/*
 * Defines a fixed three-value enumeration: customize 0, inherit 1 and instance 2. Instances are
 * looked up by plain name, by localized name or by integer value. The private static array holds
 * the constants in value order and serves the name lookups and getObjects. readResolve maps
 * deserialized copies back to the shared constants, so comparing instances with == keeps working.
 */
package mellano.epi.configuration;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class InheritanceType
implements Serializable, LocalizedEnum
{
	final static long serialVersionUID = 1L;
	public final int value;
	private final String name;
	public final static InheritanceType customizeCN = new InheritanceType("customize",0);
	public final static InheritanceType inheritCN = new InheritanceType("inherit",1);
	public final static InheritanceType instanceCN = new InheritanceType("instance",2);
	
	/**
	 * These must equal the constants' value fields, because valueOf(int) uses them as switch
	 * labels.
	 */
	public final static int customizeEnumValCN = 0;
	public final static int inheritEnumValCN = 1;
	public final static int instanceEnumValCN = 2;

	/**
	 * Its size must equal the number of constants, which init fills in value order.
	 */
	private final static InheritanceType[] objects = new InheritanceType[3];
	static {
		// Static initializers run in textual order, so this block runs after the constants are
		// assigned; placed above them, it would store nulls.
		init ();
	}
	private static void init ()
	{
		int i = -1;
		objects[++i] = customizeCN;
		objects[++i] = inheritCN;
		objects[++i] = instanceCN;
	}
	private InheritanceType(String name, int value)
	{
		this.value = value;
		this.name = name;
	}
	public String toString() { return name; }

	/**
	 * returns the localized name of the instance
	 */
	public String toString(Locale l)
	{
		String packageName = "mellano.epi.configuration";
		// For example, inherit looks up the key "InheritanceType_inherit" among this package's
		// localized strings.
		String key = "InheritanceType_" + name;
		String retval = LocalizedStringMap.findString(l,
					packageName, key, ArrayUtil.emptyStringArrayCN );
		// Falls back to the plain name when no translation exists. The diagnostic prints only when
		// the mellano.epi.DEVEL system property is set.
		if( retval == null || retval.equals("") )
		{
			if ( System.getProperty( "mellano.epi.DEVEL" ) != null )
				System.out.println( "Failed to localize "
					+packageName+":"+key+" in Locale "+l );
			retval = toString();
		}
		return retval;
	}

	public static InheritanceType valueOf(String s)
	{
		int num = objects.length;
		for(int i=0; i < num; i++)
			if(objects[i].name.equals(s))
				return objects[i];
		// The match is exact and case-sensitive, and a null argument matches nothing, so it also
		// ends here.
		throw new NoSuchElementException("InheritanceType.valueOf "+s);
	}
	public static InheritanceType valueOf(String s, Locale l)
	{
		int num = objects.length;
		// Compares against each constant's localized name for the locale, so a plain name matches
		// only where it is also the translation or the fallback.
		for(int i=0; i < num; i++)
			if(objects[i].toString(l).equals(s))
				return objects[i];
		throw new NoSuchElementException("InheritanceType.valueOf "+s);
	}
	public static InheritanceType valueOf(int val)
	{
		switch(val )
		{
			case customizeEnumValCN:
				return customizeCN;
			case inheritEnumValCN:
				return inheritCN;
			case instanceEnumValCN:
				return instanceCN;
			default:
				throw new NoSuchElementException("InheritanceType.valueOf "+val);
		}
	}
	public final static InheritanceType[] getObjects()
	{
		// Returns a copy, so callers cannot change the shared array.
		InheritanceType[] retVal = new InheritanceType[objects.length];
		for(int i=0; i < objects.length; i++)
			retVal[i] = objects[i];
		return retVal;
	}
	public int getValue() { return value; }
	
	private Object readResolve() throws ObjectStreamException
	{
		// An unknown value makes valueOf throw NoSuchElementException, which propagates out of
		// deserialization.
		return valueOf(value);
	}
}
