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

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * XmlGMonth
 * Provides XML representation of xs:gMonth.
 */
public class XmlGMonth extends DataType {
	/**
	 * The default instance for the class.
	 */
	private static final XmlGMonth singelton = new XmlGMonth();

	/**
	 * Get the default instance of the class.
	 */
	public static DataType getInstance() {
		return singelton;
	}

	/**
	 * This is the name of a system property. When it is present, with any value, toString and the
	 * pattern check append a trailing "--", so 5 is written as "--05--" instead of "--05".
	 */
	public static final String writePreJaxp14gMonthFormatKeyCN = "mellano.epi.xml.internal.datatypes.writePreJaxp14gMonthFormat";

	/**
	 * Integer.MIN_VALUE and Integer.MAX_VALUE are only initial values. Each bound applies only
	 * while its facet flag is set.
	 */
	private int minInclusive = Integer.MIN_VALUE;
	private int minExclusive = Integer.MIN_VALUE;
	private int maxInclusive = Integer.MAX_VALUE;
	private int maxExclusive = Integer.MAX_VALUE;
	private Regexp pattern = null;

	/* ------------------------------------------------------------ */
	/**
	 * Constructor. Instantiate an instance of the class with no constraings.
	 * 
	 */
	public XmlGMonth() {
	}

	/* ------------------------------------------------------------ */
	/**
	 * Constructor. Instantiate an instance of the class.
	 * 
	 * @param pat
	 *            The regular expression string.
	 * @throws IllegalValueException
	 *             Thrown if pat is not a valid pattern.
	 */
	public XmlGMonth(String pat) throws IllegalValueException {
		this.setPattern(pat);
	}

	/* ------------------------------------------------------------ */
	/**
	 * Constructor. Instantiate an instance of the class.
	 * 
	 * @param min
	 *            The minimum value.
	 * @param max
	 *            The maximum value.
	 * @param type
	 *            The type of range (i.e. inclusive, exclusive).
	 * @throws IllegalValueException
	 *             Thrown if min or max is not a valid value.
	 */
	public XmlGMonth(int min, int max, RangeType type)
			throws IllegalValueException {
		// Any RangeType other than InclusiveCN gives exclusive bounds. Each setter checks its own
		// argument, so a bad min throws before max is set.
		if (type == RangeType.InclusiveCN) {
			this.setMinInclusive(min);
			this.setMaxInclusive(max);
		} else {
			this.setMinExclusive(min);
			this.setMaxExclusive(max);
		}
	}

	/* ------------------------------------------------------------ */
	/**
	 * Represent an object as a string. Return the object in XML format.
	 * 
	 * @return string.
	 */
	public String toString(Object obj) {
		final StringBuffer buf = new StringBuffer("--");
		final DecimalFormat df = new DecimalFormat("00");

		if (obj == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"obj"}));
		buf.append(df.format(obj));
		// The property is read on every call, so changing it at run time changes later output at
		// once.
		if(System.getProperty(writePreJaxp14gMonthFormatKeyCN)!=null)
			buf.append("--");

		return buf.toString();
	}

	/* ------------------------------------------------------------ */
	/**
	 * Write string to a PrintStream. Writes an object to the output stream
	 * <code>stream</code> in XML format. The method is used to write data nodes.
	 * 
	 * @param stream
	 *            The stream to write to.
	 * @param obj
	 *            The object to write.
	 * @param enc
	 *            The encoding of the stream.
	 * @throws IllegalValueException
	 *             Thrown if the object cannot be written.
	 */
	public void marshall(PrintStream stream, Object obj, XmlEncoding enc)
			throws IllegalValueException {
		if (stream == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"stream"}));
		stream.print(this.toString(obj));
	}

	/* ------------------------------------------------------------ */
	/**
	 * Write string to an output stream. Writes an object to the output stream
	 * <code>stream</code> in XML format. The method is used to write data nodes.
	 * 
	 * @param stream
	 *            The stream to write to.
	 * @param obj
	 *            The object to write.
	 * @param enc
	 *            The encoding of the stream.
	 * @throws IllegalValueException
	 *             Thrown if the object cannot be written.
	 */
	public void marshall(OutputSource stream, Object obj, XmlEncoding enc)
			throws IllegalValueException {
		if (stream == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"stream"}));
		stream.print(this.toString(obj));
	}

	/* ------------------------------------------------------------ */
	private boolean checkFacets(int val) {
		// The fixed range check runs before the facet checks, so the pattern is never tried for
		// values outside 1..12.
		if (val < 1 || val > 12)
			return false;
		if (this.getFacetFlag(Facet.minInclusiveCN)
				&& val < this.getMinInclusive())
			return false;
		if (this.getFacetFlag(Facet.maxInclusiveCN)
				&& val > this.getMaxInclusive())
			return false;
		if (this.getFacetFlag(Facet.minExclusiveCN)
				&& val <= this.getMinExclusive())
			return false;
		if (this.getFacetFlag(Facet.maxExclusiveCN)
				&& val >= this.getMaxExclusive())
			return false;
		if (this.getFacetFlag(Facet.patternCN)) {
			final StringBuffer buf = new StringBuffer("--");
			final DecimalFormat df = new DecimalFormat("00");

			buf.append(df.format(Integer.valueOf(val)));
			// The candidate string is built exactly as toString builds it, so a pattern written
			// for the output form matches the same text here.
			if(System.getProperty(writePreJaxp14gMonthFormatKeyCN)!=null)
				buf.append("--");
			// The pattern passes if it matches either the lexical form or the bare number. With
			// val 5, "--05" (or "--05--") and "5" are both tried.
			if (!pattern.match(buf.toString())
					&& !pattern.match(String.valueOf(val)))
				return false;
		}
		return true;
	}

	/* ------------------------------------------------------------ */
	/**
	 * Validate an object.
	 * 
	 * @param obj
	 *            The object to validate.
	 * @return True if the object is valid.
	 */
	public boolean validate(Object obj) {
		// Only Integer values pass. Other numeric types or strings return false without
		// conversion.
		if (!(obj instanceof Integer))
			return false;
		Integer val = (Integer) obj;
		return this.checkFacets(val.intValue());
	}

	// Facets
	// - minInclusive
	/**
	 * @return Returns the minInclusive.
	 */
	public int getMinInclusive() {
		return minInclusive;
	}

	/**
	 * @param min
	 *            The minInclusive to set.
	 */
	public void setMinInclusive(int min) throws IllegalValueException {
		// Integer.MIN_VALUE means "remove this facet". Any other value must lie in 1..12, or the
		// call throws and leaves the flag and field unchanged. The other three bound setters
		// follow the same rule with their own sentinel.
		if (min == Integer.MIN_VALUE)
			this.clearFacetFlag(Facet.minInclusiveCN);
		else if (min <= 0 || min >= 13)
			throw new IllegalValueException(Msg.def.get(Msg.errNotMonthCN,new String [] {Integer.toString(min)}));
		else {
			this.setFacetFlag(Facet.minInclusiveCN, true);
			minInclusive = min;
		}
	}

	// - minExclusive
	/**
	 * @return Returns the minExclusive.
	 */
	public int getMinExclusive() {
		return minExclusive;
	}

	/**
	 * @param min
	 *            The minExclusive to set.
	 */
	public void setMinExclusive(int min) throws IllegalValueException {
		if (min == Integer.MIN_VALUE)
			this.clearFacetFlag(Facet.minExclusiveCN);
		else if (min <= 0 || min >= 13)
			throw new IllegalValueException(Msg.def.get(Msg.errNotMonthCN,new String [] {Integer.toString(min)}));
		else {
			this.setFacetFlag(Facet.minExclusiveCN, true);
			minExclusive = min;
		}
	}

	// - maxInclusive
	/**
	 * @return Returns the maxInclusive.
	 */
	public int getMaxInclusive() {
		return maxInclusive;
	}

	/**
	 * @param max
	 *            The maxInclusive to set.
	 */
	public void setMaxInclusive(int max) throws IllegalValueException {
		if (max == Integer.MAX_VALUE)
			this.clearFacetFlag(Facet.maxInclusiveCN);
		else if (max <= 0 || max >= 13)
			throw new IllegalValueException(Msg.def.get(Msg.errNotMonthCN,new String [] {Integer.toString(max)}));
		else {
			this.setFacetFlag(Facet.maxInclusiveCN, true);
			maxInclusive = max;
		}
	}

	// - maxExclusive
	/**
	 * @return Returns the maxExclusive.
	 */
	public int getMaxExclusive() {
		return maxExclusive;
	}

	/**
	 * @param max
	 *            The maxExclusive to set.
	 */
	public void setMaxExclusive(int max) throws IllegalValueException {
		if (max == Integer.MAX_VALUE)
			this.clearFacetFlag(Facet.maxExclusiveCN);
		else if (max <= 0 || max >= 13)
			throw new IllegalValueException(Msg.def.get(Msg.errNotMonthCN,new String [] {Integer.toString(max)}));
		else {
			this.setFacetFlag(Facet.maxExclusiveCN, true);
			maxExclusive = max;
		}
	}

	// - length
	// Does not make sense in this context.

	// - maxLength
	// Does not make sense in this context.

	// - minLength
	// Does not make sense in this context.

	// - patern
	/**
	 * @return Returns the patern.
	 */
	public String getPattern() {
		return pattern.getPattern();
	}

	/**
	 * @param pat
	 *            The patern to set.
	 */
	public void setPattern(String pat) throws IllegalValueException {
		// A null pattern only clears the flag. Otherwise Regexp compiles the string before the
		// flag is set.
		if (pat == null)
			this.clearFacetFlag(Facet.patternCN);
		else {
			pattern = new Regexp(pat);
			this.setFacetFlag(Facet.patternCN, true);
		}
	}

	// - totalDigits
	// Does not make sense in this context.

	// - fractionDigits
	// Does not make sense in this context.

	// - whitespace
	// Does not make sense in this context.

	/* ------------------------------------------------------------ */
	/**
	 * Convert a string to a month object Parse the string <code>str</code> and
	 * create an object
	 * 
	 * @param str
	 *            The string to parse.
	 * @throws IllegalValueException
	 *             on error.
	 * @return The object value.
	 */
	public Object valueOf(String str) throws IllegalValueException {
		if (str == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"str"}));
		return this.convert(str);
	}

	/* ------------------------------------------------------------ */
	/**
	 * Convert string of gMonth to int.
	 * <p/>
	 * The month is the first run of characters other than '-'.
	 * 
	 * @param str
	 *            The gMonth string.
	 * @throws IllegalValueException
	 *             on error.
	 */
	public static int toGMonth(String str) throws IllegalValueException {
		if (str == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"str"}));

		try {
			// Leading dashes are skipped and the first '-' after a digit ends the scan. So "--05",
			// "--05--" and "05" all give 5, and anything after that run is ignored.
			int len = str.length();
			StringBuilder buf = new StringBuilder();
			char c;
			for (int i = 0; i <= len - 1; i++) {
				c = str.charAt(i);
				if (c != '-')
					buf.append(c);
				else if (buf.length() > 0)
					break;
			}
			// An empty run, as in "" or "--", makes parseInt throw. That becomes an
			// IllegalValueException.
			return Integer.parseInt(buf.toString());
		} catch (NumberFormatException e) {
			throw new IllegalValueException(Msg.def.get(Msg.errConvertCN,new String[] {str, "GMonth"}), e);
		} catch( Throwable t ) {
			throw new IllegalValueException(Msg.def.get(Msg.errConvertCN,new String[] {str, "GMonth"}), t);
		}
	}

	/* ------------------------------------------------------------ */
	/**
	 * Convert an object to a month object. Return the value if it is an
	 * Integer, otherwise parse its string form.
	 * 
	 * @param value
	 *            The value to convert.
	 * @throws IllegalValueException
	 *             on error.
	 * @return The object value.
	 */
	public static Integer toGMonthObject(Object value)
			throws IllegalValueException {
		if (value == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"value"}));
		// An Integer is returned as it is, with no 1..12 check. Other values are parsed from their
		// toString.
		if (value instanceof Integer)
			return (Integer) value;
		return JdkCompatibilityHelperFactory.get().makeInteger(toGMonth(value.toString()));
	}

	public Object convert(String str) throws IllegalValueException {
		return JdkCompatibilityHelperFactory.get().makeInteger(toGMonth(str));
	}

	public static Object toObject(int val) {
		return JdkCompatibilityHelperFactory.get().makeInteger(val);
	}

	public static Object toObject(long val) {
		// intValue keeps only the low 32 bits, so long values outside the int range wrap.
		Long b = JdkCompatibilityHelperFactory.get().makeLong(val);
		return toObject(b.intValue());
	}

	public static Object toObject(short val) {
		Short b = JdkCompatibilityHelperFactory.get().makeShort(val);
		return toObject(b.intValue());
	}

	public static Object toObject(byte val) {
		// The byte is widened through a Short. The resulting int has the same value as the byte.
		Short b = JdkCompatibilityHelperFactory.get().makeShort((short)val);
		return toObject(b.intValue());
	}

	public static Object toObject(float val) {
		Float b = JdkCompatibilityHelperFactory.get().makeFloat(val);
		return toObject(b.intValue());
	}

	public static Object toObject(double val) {
		// intValue truncates toward zero, so 12.9 gives 12.
		Double b = JdkCompatibilityHelperFactory.get().makeDouble(val);
		return toObject(b.intValue());
	}

	public static Object toObject(Date date) throws IllegalValueException {
		// Calendar.getInstance uses the default time zone, so the month taken from a Date depends
		// on that zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar months are zero-based, gMonth is 1..12
		return toObject(cal.get(Calendar.MONTH) + 1);
	}

	public static Object toObject(Calendar calendar)
			throws IllegalValueException {
		// Calendar months are zero-based, gMonth is 1..12
		return toObject(calendar.get(Calendar.MONTH) + 1);
	}

	public static boolean isNull(int data) {
		if (Integer.MAX_VALUE >= data && data >= Integer.MIN_VALUE) {
			return false;
		} else {
			return true;
		}
	}

	public Collection getFacets() {
		// Constraints are listed as maxInclusive, minInclusive, minExclusive, maxExclusive, then
		// pattern. This order differs from the order in getPossibleFacets.
		ArrayList rtn = new ArrayList();
		if (this.getFacetFlag(Facet.maxInclusiveCN)) {
			Integer intObj=JdkCompatibilityHelperFactory.get().makeInteger(this.getMaxInclusive());
			Constraint con = new Constraint(Facet.maxInclusiveCN, intObj);
			rtn.add(con);
		}
		if (this.getFacetFlag(Facet.minInclusiveCN)) {
			Integer intObj=JdkCompatibilityHelperFactory.get().makeInteger(this.getMinInclusive());
			Constraint con = new Constraint(Facet.minInclusiveCN, intObj);
			rtn.add(con);
		}
		if (this.getFacetFlag(Facet.minExclusiveCN)) {
			Integer intObj=JdkCompatibilityHelperFactory.get().makeInteger(this.getMinExclusive());
			Constraint con = new Constraint(Facet.minExclusiveCN,intObj);
			rtn.add(con);
		}
		if (this.getFacetFlag(Facet.maxExclusiveCN)) {
			Integer intObj=JdkCompatibilityHelperFactory.get().makeInteger(this.getMaxExclusive());
			Constraint con = new Constraint(Facet.maxExclusiveCN, intObj);
			rtn.add(con);
		}
		if (this.getFacetFlag(Facet.patternCN)) {
			Constraint con = new Constraint(Facet.patternCN, getPattern());
			rtn.add(con);
		}
		return rtn;
	}

	public void setFacet(Facet fct, Object value) throws IllegalValueException {
		// Any Number is narrowed with intValue before the setter checks it. So 5.9 sets 5, and a
		// Long beyond the int range wraps first.
		if (fct == Facet.minInclusiveCN && value instanceof Number) {
			Number tmp = (Number) value;
			this.setMinInclusive(tmp.intValue());
		} else if (fct == Facet.maxInclusiveCN && value instanceof Number) {
			Number tmp = (Number) value;
			this.setMaxInclusive(tmp.intValue());
		} else if (fct == Facet.minExclusiveCN && value instanceof Number) {
			Number tmp = (Number) value;
			this.setMinExclusive(tmp.intValue());
		} else if (fct == Facet.maxExclusiveCN && value instanceof Number) {
			Number tmp = (Number) value;
			this.setMaxExclusive(tmp.intValue());
		} else if (fct == Facet.patternCN && value instanceof String) {
			this.setPattern((String) value);
		} else {
			// This is reached both for facets this type does not support and for a supported facet
			// given the wrong value type.
			throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, new String[] {
					fct.toString(), this.getClass().getName() }));
		}
	}

	public static Collection getPossibleFacets() {
		ArrayList rtn = new ArrayList();
		rtn.add(Facet.minInclusiveCN);
		rtn.add(Facet.maxInclusiveCN);
		rtn.add(Facet.minExclusiveCN);
		rtn.add(Facet.maxExclusiveCN);
		rtn.add(Facet.patternCN);
		return rtn;
	}
}
