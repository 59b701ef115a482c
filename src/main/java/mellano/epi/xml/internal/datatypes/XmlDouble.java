package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

/**
 *
 * <p/>The double class.
 * <P>
 * Represents a double-precision IEEE floating-point value and defines a validation constraint. Also allows converting between string and value representation.
 * <P>
 * Double supports the following facets: <UL>
 * <LI>minInclusive
 * <LI>maxInclusive
 * <LI>minExcluisve
 * <LI>maxExcluive
 * <LI>pattern
 * </UL>
 *
 */
public class XmlDouble extends XmlFloat
{
	/**
	 * Shared instance. Facets set on it apply to every caller of getInstance.
	 */
	private static final XmlDouble singelton = new XmlDouble();

	/**
	 * The preferred constructor. May be used to save on object instances.
	 *
	 * @return the singleton instance.
	 */
	public static DataType getInstance()
	{
		return singelton;
	}

	/**
	 * Creates an object without constraints.
	 */
	public XmlDouble()
	{
	}

	/**
	 * Creates an object constrained by a pattern.
	 *
	 * @param pat the regular expression to constrain by.
	 * @exception mellano.epi.xml.IllegalValueException if the string does not represent a value of the underlying type.
	 */
	public XmlDouble(String pat) throws IllegalValueException
	{
		setPattern(pat);
	}

	/**
	 * Creates an object constrained by a range.
	 *
	 * @param min the minimal value.
	 * @param max the maximal value.
	 * @param type the interval type.
	 */
	public XmlDouble(double min, double max, RangeType type)
	{
		// Any type other than InclusiveCN makes both ends exclusive; mixed bounds cannot be built
		// here.
		if(type == RangeType.InclusiveCN)
		{
			setMinInclusive(min);
			setMaxInclusive(max);
		}
		else
		{
			setMinExclusive(min);
			setMaxExclusive(max);
		}
	}

	/**
	 * Integrity check the object against all set facets.
	 *
	 * @param val the value to check.
	 * @return true if the object is valid.
	 */
	private boolean checkFacets(double val)
	{
		// NaN compares false with every number, so a NaN passes all four range checks. Only the
		// pattern, tested against "NaN", can reject it.
		if (getFacetFlag(Facet.minInclusiveCN) && val < getMinInclusive())
			return false;
		if (getFacetFlag(Facet.maxInclusiveCN) && val > getMaxInclusive())
			return false;
		if (getFacetFlag(Facet.minExclusiveCN) && val <= getMinExclusive())
			return false;
		if (getFacetFlag(Facet.maxExclusiveCN) && val >= getMaxExclusive())
			return false;
		// The pattern sees the Double.toString form. 5 is tested as 5.0, and 1e7 as 1.0E7.
		if (getFacetFlag(Facet.patternCN) && !pattern.match(String.valueOf(val)))
			return false;

		return true;
	}

	/**
	 * Validates that an object is an instance of double and satisfies all the constraints.
	 *
	 * @param obj the object to validate.
	 * @return true if the object satisfies the constraints, otherwise false.
	 */
	public boolean validate(Object obj)
	{
		// Only Double instances are accepted, so null and Float fail here, whereas XmlDecimal lets
		// null through.
		if (!(obj instanceof Double))
			return false;

		Double val = (Double) obj;

		return checkFacets(val.doubleValue());

	}

	/** see {@link DataType}.
	 *
	 * @param str The string representing an object.
	 * @return The object representation of the string.
	 * @exception IllegalValueException if the string does not represent an object of this type.
	 * @exception mellano.epi.error.EpiIllegalArgumentException if str is null.
	 */
	public Object valueOf(String str) throws IllegalValueException
	{
		if (str == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "atr"));

		return Double.valueOf(toDouble(str));
	}

	/** Validates the string representation of an object and returns the value.
	 *
	 * @param str The string representing an object.
	 * @return The value represented by the string.
	 * @exception IllegalValueException if the string does not represent an object of this type.
	 * @exception mellano.epi.error.EpiIllegalArgumentException if str is null.
	 */
	public static double toDouble(String str) throws IllegalValueException
	{
		if (str == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "atr"));

		try
		{
			// parseDouble also accepts NaN, Infinity, hexadecimal forms and a trailing d or f, so
			// "1.5d" yields 1.5.
			return Double.parseDouble(str);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "double"), e);
		}
	}

	/** Validates the object representation of an object and returns the object representation.
	 *
	 * @param value The object to convert to a Double.
	 * @return The object representation of the value.
	 * @exception IllegalValueException if the value does not represent an object of this type.
	 * @exception mellano.epi.error.EpiIllegalArgumentException if the passed parameter is null.
	 */
	public static Double toDoubleObject(Object value) throws IllegalValueException
	{
		if (value == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));

		if (value instanceof Double) return (Double) value;

		// A Float goes through toString, so 0.1f yields 0.1. toObject(float), by contrast, widens
		// it to 0.10000000149011612.
		return JdkCompatibilityHelperFactory.get().makeDouble(toDouble(value.toString()));
	}

	/**
	 * Validates the string representation of an object and returns the object representation.
	 *
	 * @param str The string representing an object.
	 * @return The object representation of the string.
	 * @exception IllegalValueException if the string does not represent an object of this type.
	 */
	public Object convert(String str) throws IllegalValueException
	{
		return JdkCompatibilityHelperFactory.get().makeDouble(toDouble(str));
	}

	/**
	 * Returns the object representation of a double variable.
	 *
	 * @param str A double variable.

	 * @return The object representation of the passed variable.
	 */
	public static Object toObject(double str)
	{
		return JdkCompatibilityHelperFactory.get().makeDouble(str);
	}

	/**
	 * Returns the object representation of a float variable.
	 *
	 * @param str A float variable.

	 * @return The object representation of the passed variable.
	 */
	public static Object toObject(float str)
	{
		Float val = JdkCompatibilityHelperFactory.get().makeFloat(str);
		// Widening keeps the binary value of the float, so 0.1f becomes 0.10000000149011612.
		return toObject(val.doubleValue());
	}

	/**
	 * Returns the object representation of a long variable.
	 *
	 * @param str A long variable.

	 * @return The object representation of the passed variable.
	 */
	public static Object toObject(long str)
	{
		Long val = JdkCompatibilityHelperFactory.get().makeLong(str);
		// Longs beyond 2^53 lose precision: 9007199254740993 becomes 9007199254740992.0.
		return toObject(val.doubleValue());
	}

	/**
	 * Returns the object representation of an int variable.
	 *
	 * @param str An int variable.

	 * @return The object representation of the passed variable.
	 */
	public static Object toObject(int str)
	{
		Integer val = JdkCompatibilityHelperFactory.get().makeInteger(str);
		return toObject(val.doubleValue());
	}

	/**
	 * Returns the object representation of a short variable.
	 *
	 * @param str A short variable.

	 * @return The object representation of the passed variable.
	 */
	public static Object toObject(short str)
	{
		Short val = JdkCompatibilityHelperFactory.get().makeShort(str);
		return toObject(val.doubleValue());
	}

	/**
	 * Returns the object representation of a byte variable.
	 *
	 * @param str A byte variable.

	 * @return The object representation of the passed variable.
	 */
	public static Object toObject(byte str)
	{
		Byte val = JdkCompatibilityHelperFactory.get().makeByte(str);
		return toObject(val.doubleValue());
	}

	/**
	 * Indicates whether the object carries enough data to be marshaled.
	 *
	 * @param obj An Object.
	 * @return true if there is enough data in the object.
	 * @throws mellano.epi.error.EpiIllegalArgumentException if obj is a null.
	 */
	public boolean hasData(Object obj)
	{
		// Null throws here, whereas XmlDuration.hasData returns false for it.
		if (obj == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

		// NaN is this type's null marker, so it carries no data. An object that is not a Double
		// never does.
		if (obj instanceof Double)
		{
			Double dbl = (Double) obj;
			if (dbl.isNaN())
				return false;
			else
				return true;
		}

		return false;
	}

	/**
	 * Checks whether the passed value is in a Null state (NaN).
	 *
	 * @param data the value to be checked.
	 * @return true if the value is in a Null state.
	 */
	public static boolean isNull(double data)
	{
		if (Double.isNaN(data))
			return true;
		else
			return false;
	}
}
