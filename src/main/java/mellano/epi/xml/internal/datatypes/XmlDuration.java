package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.datatypes.Duration;
import mellano.epi.xml.datatypes.ZeroDurationPolicy;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.Regexp;

import java.util.ArrayList;
import java.util.Collection;

/**
 *
 * <p/>The duration class.
 * <P>
 * Represents a duration and defines a validation constraint. Also allows converting between string and value representation.
 * <P>
 * Duration supports the following facets: <UL>
 * <LI>minInclusive
 * <LI>maxInclusive
 * <LI>minExcluisve
 * <LI>maxExcluive
 * <LI>pattern
 * </UL>
 *
 */
public class XmlDuration extends DataType
{

	private Duration minInclusive = null;
	private Duration minExclusive = null;
	private Duration maxInclusive = null;
	private Duration maxExclusive = null;
	private Regexp pattern = null;

	/**
	 * Shared instance. Facets set on it apply to every caller of getInstance.
	 */
	private static final XmlDuration singelton = new XmlDuration();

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
	public XmlDuration()
	{
	}

	/**
	 * Creates an object constrained by a pattern.
	 *
	 * @param pat the regular expression to constrain by.
	 * @exception mellano.epi.xml.IllegalValueException if the string does not represent a value of the underlying type.
	 */
	public XmlDuration(String pat) throws IllegalValueException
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
	public XmlDuration(Duration min, Duration max, RangeType type)
	{
		// Any type other than InclusiveCN makes both ends exclusive. A null end is left open.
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
	 * Validates that an object is an instance of duration and satisfies all the constraints.
	 *
	 * @param obj the object to validate.
	 * @return true if the object satisfies the constraints, otherwise false.
	 */
	public boolean validate(Object obj)
	{
		// An absent value passes every facet; any object that is not a Duration fails.
		if (obj == null)
			return true;

		if (!(obj instanceof Duration))
			return false;

		Duration val = (Duration)obj;

		// Inclusive bounds rely on compareTo alone, so a value it ranks as 0 passes whatever
		// equals says.
		if (getFacetFlag(Facet.minInclusiveCN) && val.compareTo(getMinInclusive()) < 0)
			return false;
		if (getFacetFlag(Facet.maxInclusiveCN) && val.compareTo(getMaxInclusive()) > 0)
			return false;
		// A value is rejected when compareTo ranks it below the bound or when equals matches it. A
		// compareTo result of 0 alone does not reject it.
		if (getFacetFlag(Facet.minExclusiveCN) && (val.compareTo(getMinExclusive()) < 0 || val.equals(getMinExclusive())))
			return false;
		if (getFacetFlag(Facet.maxExclusiveCN) && (val.compareTo(getMaxExclusive()) > 0 || val.equals(getMaxExclusive())))
			return false;
		// The pattern is matched against Duration.toString, not the input text, so it has to fit
		// that rendering.
		if (getFacetFlag(Facet.patternCN) && !pattern.match(val.toString()))
			return false;

		return true;
	}

	/**
	 * Returns the minimal value. The returned value is only valid if the minInclusive of minExclusive facets are in place (see {@link #getFacetFlag(Facet)}).
	 *
	 * @return the minimal value, inclusive.
	 */
	public Duration getMinInclusive()
	{
		return minInclusive;
	}

	/**
	 * Sets the minimal value. This adds the minInclusive facet to the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param min the minimal value, inclusive.
	 */
	public void setMinInclusive(Duration min)
	{
		// Clearing the flag leaves the old bound in the field. Only the flag decides whether
		// validate uses it.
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
	public Duration getMinExclusive()
	{
		return minExclusive;
	}

	/**
	 * Sets the minimal value. This adds the minExclusive facet to the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param min the minimal value, exclusive.
	 */
	public void setMinExclusive(Duration min)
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
	public Duration getMaxInclusive()
	{
		return maxInclusive;
	}

	/**
	 * Sets the maximal value. This adds the maxInclusive facet to the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param max the maximal value, inclusive.
	 */
	public void setMaxInclusive(Duration max)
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
	public Duration getMaxExclusive()
	{
		return maxExclusive;
	}

	/**
	 * Sets the maximal value. This adds the maxExclusive facet to the object's restriction. Setting it to null removes this restriction.
	 *
	 * @param max the maximal value, exclusive.
	 */
	public void setMaxExclusive(Duration max)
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

		// valueOf and toDuration parse with the same keepZerosCN policy, so one string yields the
		// same Duration from both. Changing one alone would make them disagree.
		return new Duration(str, ZeroDurationPolicy.keepZerosCN);
	}

	/** Validates the string representation of an object and returns the object representation.
	 *
	 * @param str The string representing an object.
	 * @return The object representation of the string.
	 * @exception IllegalValueException if the string does not represent an object of this type.
	 */
	public static Duration toDuration(String str) throws IllegalValueException
	{
		if (str == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));

		return new Duration(str, ZeroDurationPolicy.keepZerosCN);
	}

	/** Validates the object representation of an object and returns the object representation.
	 *
	 * @param value The object to convert to a Duration.
	 * @return The object representation of the value.
	 * @exception IllegalValueException if the value does not represent an object of this type.
	 * @exception mellano.epi.error.EpiIllegalArgumentException if the passed parameter is null.
	 */
	public static Duration toDurationObject(Object value) throws IllegalValueException
	{
		if (value == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));

		if (value instanceof Duration) return (Duration) value;

		// Values that are not a Duration are parsed from their toString, so a String in duration
		// syntax is accepted.
		return toDuration(value.toString());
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
		return toDuration(str);
	}

	/**
	 * Returns the object representation of a Duration.
	 *
	 * @param str A Duration object.

	 * @return The object representation of the passed object.
	 */
	public static Object toObject(Duration str)
	{
		return str;
	}

	/**
	 * Indicates whether the object carries enough data to be marshaled.
	 *
	 * @param obj An Object.
	 * @return true if there is enough data in the object.
	 */
	public boolean hasData(Object obj)
	{
		// Null carries no data. Any other object does, even one that is not a Duration.
		if (obj == null)
			return false;

		return true;
	}

	/**
	 * Returns all constraints that are expressable for duration objects.
	 *
	 * @return a collection of facet types.
	 */
	public static Collection getPossibleFacets()
	{
		// There are no totalDigits or fractionDigits facets for durations.
		ArrayList rtn = new ArrayList();
		rtn.add(Facet.minInclusiveCN);
		rtn.add(Facet.maxInclusiveCN);
		rtn.add(Facet.minExclusiveCN);
		rtn.add(Facet.maxExclusiveCN);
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

		if (getFacetFlag(Facet.maxInclusiveCN))
			rtn.add(new Constraint(Facet.maxInclusiveCN, getMaxInclusive()));
		if (getFacetFlag(Facet.minInclusiveCN))
			rtn.add(new Constraint(Facet.minInclusiveCN, getMinInclusive()));
		if (getFacetFlag(Facet.minExclusiveCN))
			rtn.add(new Constraint(Facet.minExclusiveCN, getMinExclusive()));
		if (getFacetFlag(Facet.maxExclusiveCN))
			rtn.add(new Constraint(Facet.maxExclusiveCN, getMaxExclusive()));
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
		// A null or wrongly typed value throws, so facets can be removed only through the setters.
		// Digit facets are rejected here too.
		if (fct == Facet.minInclusiveCN && value instanceof Duration)
			setMinInclusive((Duration)value);
		else if (fct == Facet.maxInclusiveCN && value instanceof Duration)
			setMaxInclusive((Duration)value);
		else if (fct == Facet.minExclusiveCN && value instanceof Duration)
			setMinExclusive((Duration)value);
		else if (fct == Facet.maxExclusiveCN && value instanceof Duration)
			setMaxExclusive((Duration)value);
		else if (fct == Facet.patternCN && value instanceof String)
			setPattern((String)value);
		else
			throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()));
	}
}
