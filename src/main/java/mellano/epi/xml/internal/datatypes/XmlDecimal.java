package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.Regexp;
import mellano.epi.xml.internal.XmlLayout;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 *
 * <p/>The decimal class.
 * <P>
 * Represents a decimal value and defines a validation constraint. Also allows converting between string and value representation. <BR>On the Java side values are held as BigDecimal.
 * <P>
 * Decimal supports the following facets: <UL>
 * <LI>minInclusive
 * <LI>maxInclusive
 * <LI>minExcluisve
 * <LI>maxExcluive
 * <LI>totalDigits - determines the maximal length of the plain string representation.
 * <LI>fractionalDigits - determines the number of digits allowed to the right of the decimal point.
 * <LI>pattern
 * </UL>
 *
 */
public class XmlDecimal extends DataType
{

	/**
	 * These limits are read only while the matching facet flag is set. Clearing a flag leaves the
	 * old limit in the field, and the getter still returns it.
	 */
	private int totalDigits = 18;
	private int fractionDigits = 18;

	private BigDecimal minInclusive = null;
	private BigDecimal minExclusive = null;
	private BigDecimal maxInclusive = null;
	private BigDecimal maxExclusive = null;
	private Regexp pattern = null;

	/**
	 * Shared instance. Its setters still work, so facets set on it apply to every caller of
	 * getInstance.
	 */
	private static final XmlDecimal singelton = new XmlDecimal();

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
	public XmlDecimal()
	{
	}

	/**
	 * Creates an object constrained by total and fraction digits.
	 *
	 * @param total total number of digits.
	 * @param frac number of digits after the decimal point.
	 */
	public XmlDecimal(int total, int frac)
	{
		setTotalDigits(total);
		setFractionDigits(frac);
	}

	/**
	 * Creates an object constrained by a pattern.
	 *
	 * @param pat the regular expression to constrain by.
	 * @exception mellano.epi.xml.IllegalValueException if the string does not represent a value of the underlying type.
	 */
	public XmlDecimal(String pat) throws IllegalValueException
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
	public XmlDecimal(BigDecimal min, BigDecimal max, RangeType type)
	{
		// Any type other than InclusiveCN makes both ends exclusive. A null min or max leaves that
		// end open, since the setters treat null as removal.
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
	 * Validates that an object is an instance of decimal and satisfies all the constraints.
	 *
	 * @param obj the object to validate.
	 * @return true if the object satisfies the constraints, otherwise false.
	 */
	public boolean validate(Object obj)
	{
		// An absent value passes every facet. Any object that is not a BigDecimal fails outright,
		// including other Number types such as Double.
		if (obj == null)
			return true;

		if (!(obj instanceof BigDecimal))
			return false;

		BigDecimal val = (BigDecimal)obj;

		String str = JdkCompatibilityHelperFactory.get().toPlainString(val);
		// The limit applies to the whole plain string, so the sign and the decimal point count
		// along with the digits. -12.50 has length 6 and fails totalDigits 5.
		if (getFacetFlag(Facet.totalDigitsCN) && str.length() > getTotalDigits())
			return false;

		if (getFacetFlag(Facet.fractionDigitsCN) && str.indexOf('.') != -1) // no need to check when there is no decimal point
		{
			// Everything after the point counts, trailing zeros included, because the plain string
			// keeps the scale. 1.500 fails fractionDigits 2, while 1.5 passes.
			String frac = str.substring(str.indexOf('.') + 1);
			// With fractionDigits 0, any value written with a point fails. 5.0 is rejected, while
			// 5 passes.
			if (frac.length() > getFractionDigits())
				return false;
		}

		// compareTo ignores scale, so 2.0 and 2.00 sit on the same bound. Switching to equals
		// would treat them as different values.
		if (getFacetFlag(Facet.minInclusiveCN) && (val.compareTo(minInclusive) < 0))
			return false;
		if (getFacetFlag(Facet.maxInclusiveCN) && (val.compareTo(maxInclusive) > 0))
			return false;
		if (getFacetFlag(Facet.minExclusiveCN) && val.compareTo(minExclusive) <= 0)
			return false;
		if (getFacetFlag(Facet.maxExclusiveCN) && val.compareTo(maxExclusive) >= 0)
			return false;
		// The pattern is matched against the plain string, not the text the value was parsed from.
		// A value parsed from 1E+2 is tested as 100.
		if (getFacetFlag(Facet.patternCN) && !pattern.match(str))
			return false;

		return true;
	}

	/**
	 * Returns the minimal value. The returned value is only valid if the minInclusive of minExclusive facets are in place (see {@link #getFacetFlag(Facet)}).
	 *
	 * @return the minimal value, inclusive.
	 */
	public BigDecimal getMinInclusive()
	{
		return minInclusive;
	}

	/**
	 * Sets the minimal value. This adds the minInclusive facet to the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param min the minimal value, inclusive.
	 */
	public void setMinInclusive(BigDecimal min)
	{
		if (min == null) // null is used for removing this facet
			clearFacetFlag(Facet.minInclusiveCN);
		else
		{
			setFacetFlag(Facet.minInclusiveCN, true);
			minInclusive = min;
		}
	}

	/**
	 * Returns the minimal value. The returned value is only valid if the minInclusive of minExclusive facets are in place.
	 *
	 * @return the minimal value, exclusive.
	 */
	public BigDecimal getMinExclusive()
	{
		return minExclusive;
	}

	/**
	 * Sets the minimal value. This adds the minExclusive facet to the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param min the minimal value, exclusive.
	 */
	public void setMinExclusive(BigDecimal min)
	{
		if (min == null) // null is used for removing this facet
			clearFacetFlag(Facet.minExclusiveCN);
		else
		{
			setFacetFlag(Facet.minExclusiveCN, true);
			minExclusive = min;
		}
	}

	/**
	 * Returns the maximal value. The returned value is only valid if the maxInclusive of maxExclusive facets are in place.
	 *
	 * @return the maximal value, inclusive.
	 */
	public BigDecimal getMaxInclusive()
	{
		return maxInclusive;
	}

	/**
	 * Sets the maximal value. This adds the maxInclusive facet to the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param max the maximal value, inclusive.
	 */
	public void setMaxInclusive(BigDecimal max)
	{
		if (max == null) // null is used for removing this facet
			clearFacetFlag(Facet.maxInclusiveCN);
		else
		{
			setFacetFlag(Facet.maxInclusiveCN, true);
			maxInclusive = max;
		}
	}

	/**
	 * Returns the maximal value. The returned value is only valid if the maxInclusive of maxExclusive facets are in place.
	 *
	 * @return the maximal value, exclusive.
	 */
	public BigDecimal getMaxExclusive()
	{
		return maxExclusive;
	}

	/**
	 * Sets the maximal value. This adds the maxExclusive facet to the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param max the maximal value, exclusive.
	 */
	public void setMaxExclusive(BigDecimal max)
	{
		if (max == null) // null is used for removing this facet
			clearFacetFlag(Facet.maxExclusiveCN);
		else
		{
			setFacetFlag(Facet.maxExclusiveCN, true);
			maxExclusive = max;
		}
	}

	/**
	 * Returns the maximal length of the plain string representation. The returned value is only valid of the totalDigits facet is in place.
	 *
	 * @return the maximal length.
	 */
	public int getTotalDigits()
	{
		return totalDigits;
	}

	/**
	 * Sets the maximal length of the plain string representation. This adds the totalDigits facet to the object's restriction. Setting it to zero or a negative value removes this restriction.
	 *
	 * @param len the maximal length.
	 */
	public void setTotalDigits(int len)
	{
		if (len < 1) // zero or negative values are used for removing this facet
			clearFacetFlag(Facet.totalDigitsCN);
		else
		{
			setFacetFlag(Facet.totalDigitsCN, true);
			totalDigits = len;
		}
	}

	/**
	 * Returns the maximal number of digits allowed to the right of the decimal point. The returned value is only valid of the fractionDigits facet is in place.
	 *
	 * @return the maximal number of digits.
	 */
	public int getFractionDigits()
	{
		return fractionDigits;
	}

	/**
	 * Sets the maximal number of digits allowed to the right of the decimal point. This adds the fractionalDigits facet to the object's restriction. Setting it to a negative value removes this restriction.
	 *
	 * @param len the maximal length.
	 */
	public void setFractionDigits(int len)
	{
		// Unlike totalDigits, zero is a real limit here and allows no digits after the point.
		if (len < 0) // negative values are used for removing this facet
			clearFacetFlag(Facet.fractionDigitsCN);
		else
		{
			setFacetFlag(Facet.fractionDigitsCN, true);
			fractionDigits = len;
		}
	}

	/**
	 * Returns the regular expresssion that constrains this object.
	 *
	 * @return the expression in pattern fasion.
	 */
	public String getPattern()
	{
		// Call only after a pattern has been set; before that, pattern is null.
		return pattern.getPattern();
	}

	/**
	 * Sets the pattern facet. This adds the pattern facet the the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param pat The pattern expression to set.
	 * @exception mellano.epi.xml.IllegalValueException if the string does not represent a valid pattern.
	 */
	public void setPattern(String pat) throws IllegalValueException
	{
		if (pat == null)
			clearFacetFlag(Facet.patternCN);
		else
		{
			pattern = new Regexp(pat);
			setFacetFlag(Facet.patternCN, true);
		}
	}

	/** see {@link DataType}.
	 *
	 * @param str The string representing an object.
	 * @return The object representation of the string.
	 * @exception IllegalValueException if the string does not represent an object of this type.
	 */
	public Object valueOf(String str) throws IllegalValueException
	{
		if (str == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));

		try
		{
			return new BigDecimal(str);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "Decimal"), e);
		}
	}

	/** Validates the string representation of an object and returns the object representation.
	 *
	 * @param str The string representing an object.
	 * @return The object representation of the string.
	 * @exception IllegalValueException if the string does not represent an object of this type.
	 */
	public static BigDecimal toDecimal(String str) throws IllegalValueException
	{
		if (str == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));

		if (str.equals("0E-9"))
			new Throwable().printStackTrace();

		try
		{
			// Parse failures are rewrapped as IllegalValueException, so callers of toDecimal see
			// one checked exception type.
			return new BigDecimal(str);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "Decimal"), e);
		}
	}

	/** Validates the object representation of an object and returns the object representation.
	 *
	 * @param value The object to convert to a BigDecimal.
	 * @return The object representation of the value.
	 * @exception IllegalValueException if the value does not represent an object of this type.
	 * @exception mellano.epi.error.EpiIllegalArgumentException if the passed parameter is null.
	 */
	public static BigDecimal toDecimalObject(Object value) throws IllegalValueException
	{
		if (value == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));

		if (value instanceof BigDecimal) return (BigDecimal) value;

		// Other values are parsed from their toString. A Double 0.1 becomes exactly 0.1 rather
		// than the long binary expansion that new BigDecimal(double) would give.
		return toDecimal(value.toString());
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
		return toDecimal(str);
	}

	/**
	 * Returns the object representation of a decimal.
	 *
	 * @param str A BigDecimal object.

	 * @return The object representation of the passed object.
	 */
	public static Object toObject(BigDecimal str)
	{
		return str;
	}

	/**
	 * Validates the string representation of an Decimal object and returns the object representation.
	 *
	 * @param str The string representing a Decimal object.

	 * @return The object representation of the string.
	 * @exception IllegalValueException if the string does not represent an Decimal object.
	 */
	public static Object toObject(String str) throws IllegalValueException
	{
		return toDecimal(str);
	}

	/**
	 * Indicates whether the object carries enough data to be marshaled.
	 *
	 * @param obj An Object.
	 * @return true if there is enough data in the object.
	 */
	public boolean hasData(Object obj)
	{
		// Only null counts as no data; a zero value still carries data.
		return !isNull(obj);
	}

	/**
	 * Returns all constraints that are expressable for decimal objects.
	 *
	 * @return a collection of facet types.
	 */
	public static Collection getPossibleFacets()
	{
		// These are the only facets setFacet accepts; any other facet throws there.
		ArrayList rtn = new ArrayList();
		rtn.add(Facet.minInclusiveCN);
		rtn.add(Facet.maxInclusiveCN);
		rtn.add(Facet.minExclusiveCN);
		rtn.add(Facet.maxExclusiveCN);
		rtn.add(Facet.totalDigitsCN);
		rtn.add(Facet.fractionDigitsCN);
		rtn.add(Facet.patternCN);
		return rtn;
	}

	/**
	 * Checks whether the passed object is in a Null state.
	 *
	 * @param data the object to be checked.
	 * @return true if the object is in a Null state.
	 */
	public static boolean isNull(Object data)
	{
		if (data == null)
			return true;
		else
			return false;
	}

	/**
	 * see {@link mellano.epi.xml.internal.DataType}.
	 *
	 * @return a collection of the constraints set on this object.
	 */
	public Collection getFacets()
	{
		ArrayList rtn = new ArrayList();

		// Constraints come out in this fixed order, with maxInclusive before minInclusive.
		if (getFacetFlag(Facet.maxInclusiveCN))
			rtn.add(new Constraint(Facet.maxInclusiveCN, getMaxInclusive()));
		if (getFacetFlag(Facet.minInclusiveCN))
			rtn.add(new Constraint(Facet.minInclusiveCN, getMinInclusive()));
		if (getFacetFlag(Facet.minExclusiveCN))
			rtn.add(new Constraint(Facet.minExclusiveCN, getMinExclusive()));
		if (getFacetFlag(Facet.maxExclusiveCN))
			rtn.add(new Constraint(Facet.maxExclusiveCN, getMaxExclusive()));
		if (getFacetFlag(Facet.totalDigitsCN))
			rtn.add(new Constraint(Facet.totalDigitsCN, JdkCompatibilityHelperFactory.get().makeInteger(getTotalDigits())));
		if (getFacetFlag(Facet.fractionDigitsCN))
			rtn.add(new Constraint(Facet.fractionDigitsCN, JdkCompatibilityHelperFactory.get().makeInteger(getFractionDigits())));
		if (getFacetFlag(Facet.patternCN))
			rtn.add(new Constraint(Facet.patternCN, getPattern()));

		return rtn;
	}

	/**
	 * see {@link mellano.epi.xml.internal.DataType}.
	 *
	 * @param fct The faces to set.
	 * @param value The facet's value.
	 * @exception IllegalValueException if the value is illegal for this facet.
	 */
	public void setFacet(Facet fct, Object value) throws IllegalValueException
	{
		Number tmp;

		// A null value, or one of the wrong type, fails every branch and throws. Facets can
		// therefore be removed only through the setters.
		if (fct == Facet.minInclusiveCN && value instanceof BigDecimal)
			setMinInclusive((BigDecimal)value);
		else if (fct == Facet.maxInclusiveCN && value instanceof BigDecimal)
			setMaxInclusive((BigDecimal)value);
		else if (fct == Facet.minExclusiveCN && value instanceof BigDecimal)
			setMinExclusive((BigDecimal)value);
		else if (fct == Facet.maxExclusiveCN && value instanceof BigDecimal)
			setMaxExclusive((BigDecimal)value);
		else if (fct == Facet.totalDigitsCN && value instanceof Number)
		{
			// intValue truncates a fractional Number, so 5.9 sets totalDigits 5. A result below 1
			// removes the facet instead of failing.
			tmp = (Number)value;
			setTotalDigits(tmp.intValue());
		}
		else if (fct == Facet.fractionDigitsCN && value instanceof Number)
		{
			tmp = (Number)value;
			setFractionDigits(tmp.intValue());
		}
		else if (fct == Facet.patternCN && value instanceof String)
			setPattern((String)value);
		else
			throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()));
	}

	/**
	 * See {@link DataType}.
	 *
	 * @param stream The output stream into which the string representation of the object should be written.
	 * @param obj the object to marshal.
	 * @param encoding The encoding manager to be applied.
	 */
	public void marshall(PrintStream stream, Object obj, XmlEncoding encoding) throws IllegalValueException
	{
		// A null value writes nothing.
		if (obj == null)
			return;

		String str;
		// Non-BigDecimal objects are written with String.valueOf and are not validated. The two
		// marshall overloads format the same way.
		if (obj instanceof BigDecimal)
		{
			// toString may use exponential notation (e.g. 1E+8), while toPlainString returns a full string
			str = JdkCompatibilityHelperFactory.get().toPlainString((BigDecimal)obj);
		}
		else
			str = String.valueOf(obj);

		if (encoding != null)
		{
			str = XmlLayout.filter(str); // filter before encoding
			str = encoding.encode(str);
			stream.print(str);
		}
		else
			stream.print(XmlLayout.filter(str));
	}

	/**
	 * See {@link DataType}.
	 *
	 * @param stream The output stream into which the string representation of the object should be written.
	 * @param obj the object to marshal.
	 * @param encoding The encoding manager to be applied.
	 */
	public void marshall(OutputSource stream, Object obj, XmlEncoding encoding) throws IllegalValueException
	{
		if (obj == null)
			return;

		String str;
		if (obj instanceof BigDecimal)
		{
			// toString may use exponential notation (e.g. 1E+8), while toPlainString returns a full string
			str = JdkCompatibilityHelperFactory.get().toPlainString((BigDecimal)obj);
		}
		else
			str = String.valueOf(obj);

		if (encoding != null)
		{
			str = XmlLayout.filter(str); // filter before encoding
			str = encoding.encode(str);
			stream.print(str);
		}
		else
			stream.print(XmlLayout.filter(str));
	}
}
