package mellano.epi.datamanager;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/*
 * ConstraintType is an enumeration with integer values
 * AssertZeroRows (0), AssertOneRow (1), and AssertZeroOrOneRows (2).
 */
public final class ConstraintType implements Serializable , LocalizedEnum
{
	static final long serialVersionUID = -4498370920999719103L;

	/**
	 * Equals the instance's index in objects and its EnumValCN constant; valueOf(int) and
	 * readResolve rely on this.
	 */
	public final int value;

	private final String name;

	public final static ConstraintType assertZeroRowsCN = new ConstraintType(
			"assertZeroRows", 0);
	public final static ConstraintType assertOneRowCN = new ConstraintType(
			"assertOneRow", 1);
	public final static ConstraintType assertZeroOrOneRowsCN = new ConstraintType(
			"assertZeroOrOneRows", 2);

	public static final int assertZeroRowsEnumValCN = 0;
	public static final int assertOneRowEnumValCN = 1;
	public static final int assertZeroOrOneRowsEnumValCN = 2;

	/**
	 * Sized for exactly three instances; adding one means growing this array and init().
	 */
	private final static ConstraintType objects[] = new ConstraintType[3];
	/**
	 * Must stay after the instance declarations: static initializers run in textual order, so
	 * placed earlier it would store nulls.
	 */
	static
	{
		init();
	}

	private static void init()
	{
		// the array index of each instance equals its value
		int i = -1;
		// Filled in value order, so getObjects and the name lookups see indexes 0, 1, 2.
		objects[++i] = assertZeroRowsCN;
		objects[++i] = assertOneRowCN;
		objects[++i] = assertZeroOrOneRowsCN;
	}

	/**
	 * Private, so the three constants are the only instances apart from deserialized copies, which
	 * readResolve replaces.
	 */
	private ConstraintType(String name, int value)
	{
		this.value = value;
		this.name = name;
	}

	/**
	 * Returns the name of this instance.
	 */
	public String toString()
	{
		return name;
	}

	/**
	 * Returns the localized name of this instance, or the plain name if no
	 * localization is found.
	 * 
	 * @param l
	 *            Locale to use for internationalizing the String.
	 */
	public String toString(Locale l)
	{
		String packageName = "mellano.epi.datamanager";
		// For assertOneRowCN the key is "ConstraintType_assertOneRow".
		String key = "ConstraintType_" + name;
		String retval = LocalizedStringMap.findString(l, packageName, key,
				ArrayUtil.emptyStringArrayCN);
		if (retval == null || retval.equals(""))
		{
			// missing localizations are only reported in development mode
			if (System.getProperty("mellano.epi.DEVEL") != null)
			{
				System.out.println("Failed to localize " + packageName + ":"
						+ key + " in Locale " + l);
			}
			retval = toString();
		}
		return retval;
	}

	/**
	 * Returns the instance of the enumeration whose name is specified.
	 *
	 * @throws NoSuchElementException
	 */
	public static ConstraintType valueOf(String s)
	{
		for (int i = 0, num = objects.length; i < num; i++)
		{
			if (objects[i].name.equals(s))
				return objects[i];
		}
		throw new NoSuchElementException("ConstraintType.valueOf " + s);
	}

	/**
	 * Returns the instance of the enumeration whose localized name is
	 * specified. Assumes the locale specified by l is the one used to create
	 * the String argument s.
	 *
	 * @throws NoSuchElementException
	 */
	public static ConstraintType valueOf(String s, Locale l)
	{
		for (int i = 0, num = objects.length; i < num; i++)
		{
			// Localizes each candidate in turn; where a localization is missing, the plain name
			// matches.
			if (objects[i].toString(l).equals(s))
				return objects[i];
		}
		throw new NoSuchElementException("ConstraintType.valueOf " + s);
	}

	/**
	 * Returns the instance of this enumeration type corresponding to the
	 * integer argument supplied.
	 *
	 * @throws NoSuchElementException
	 */
	public static ConstraintType valueOf(int val)
	{
		switch (val)
		{

		case assertZeroRowsEnumValCN:
			return assertZeroRowsCN;
		case assertOneRowEnumValCN:
			return assertOneRowCN;
		case assertZeroOrOneRowsEnumValCN:
			return assertZeroOrOneRowsCN;

		default:
			// Only 0, 1 and 2 are valid.
			throw new NoSuchElementException("ConstraintType.valueOf " + val);
		}
	}

	public final static ConstraintType[] getObjects()
	{
		// A copy, so callers cannot overwrite the shared array.
		ConstraintType[] retVal = new ConstraintType[objects.length];
		for (int i = 0; i < objects.length; i++)
			retVal[i] = objects[i];
		return retVal;
	}

	public int getValue()
	{
		return value;
	}

	// keeps the canonical instances on deserialization
	private Object readResolve() throws ObjectStreamException
	{
		return ConstraintType.valueOf(value);
	}
}
