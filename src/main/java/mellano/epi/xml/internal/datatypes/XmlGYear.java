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
   This is the implementation of the XML datatype GYear.
*/

public class XmlGYear extends DataType {

	/**
	   Returns the singleton instance of the XML GYear data type.
	*/

	public static DataType getInstance() {
		return singelton;
	}

	private static final XmlGYear singelton = new XmlGYear();

	/**
	 * MIN_VALUE and MAX_VALUE serve as "no bound" sentinels. The setters clear the facet when
	 * given them, so a bound of exactly those values cannot be set.
	 */
	private int minInclusive = Integer.MIN_VALUE,
                              minExclusive = Integer.MIN_VALUE, 
                              maxInclusive = Integer.MAX_VALUE, 
                              maxExclusive = Integer.MAX_VALUE;

	private Regexp pattern = null;


	public XmlGYear() {
		// nothing
	}

	public XmlGYear( String pat ) throws IllegalValueException {
		setPattern( pat );
	}

	/**
	 * Passing Integer.MIN_VALUE as min or Integer.MAX_VALUE as max leaves that side unbounded.
	 */
	public XmlGYear( int min, int max, RangeType type ) {

		if( type == RangeType.InclusiveCN ) {
			setMinInclusive(min);
			setMaxInclusive(max);
		}
		else {
			setMinExclusive(min);
			setMaxExclusive(max);
		}

	}


	public  String toString(Object obj) {
		// Pads to at least four digits: 7 gives "0007", 2024 gives "2024", 12345 gives "12345",
		// and -5 gives "-0005".
		DecimalFormat df = new DecimalFormat("0000");
		if (obj == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
		}
		return df.format(obj);
	}

	/**
	 * The encoding argument is not used. A null obj raises through toString.
	 */
	public  void marshall(PrintStream stream, Object obj, 
                              XmlEncoding encoding) throws IllegalValueException {
		if (stream == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,
										   "stream"));
	
		stream.print(toString(obj));
	}	

	public void marshall(OutputSource stream, Object obj, XmlEncoding encoding) throws IllegalValueException {
		if (stream == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,
										   "stream"));
	
		stream.print(toString(obj));
	}
   

	private boolean checkFacets(int val) {
		
		
		if( getFacetFlag(Facet.minInclusiveCN) && val < getMinInclusive() ) {
			return false;
		}

		if( getFacetFlag(Facet.maxInclusiveCN) && val > getMaxInclusive() ) {
			return false;
		}

		// Exclusive bounds are strict. With minExclusive 2000, the year 2000 fails and 2001
		// passes.
		if( getFacetFlag(Facet.minExclusiveCN) && val <= getMinExclusive() ) {
			return false;
		}

		if( getFacetFlag(Facet.maxExclusiveCN) && val >= getMaxExclusive() ) {
			return false;
		}

		if( getFacetFlag(Facet.patternCN) ) {
		    // the pattern may match either the zero-padded or the plain form
		    DecimalFormat df = new DecimalFormat("0000");
		    // For 7 the pattern is tried on "0007" first, then on "7".
		    if ( ( ! pattern.match(df.format(val)) ) &&
			 ( ! pattern.match(String.valueOf(val)) ) )
			 return false;
		}

		return true;
	}

	/**
	   Validates an instance of a XML GYear against the facets of this data type

	   @param obj instance of the XML GYear type
	*/

	public boolean validate(Object obj) {

		// Null, and any non-Integer Number such as Long or Short, fails here, unlike XmlGMonthDay,
		// where null passes.
		if (!(obj instanceof Integer) ) { return false; }
		Integer val = (Integer) obj;

		return checkFacets(val.intValue());

	}

	public int getMinInclusive() {
		return minInclusive;
	}

	/**
	   Sets the minInclusive facet of this data type instance
	   @param min The minimum value to check an instance against
	*/

	public void setMinInclusive(int min) {
		// Only the sentinel value clears the facet. Any other int sets it and replaces the stored
		// bound.
		if( min == Integer.MIN_VALUE ) {
			clearFacetFlag(Facet.minInclusiveCN);
		}
		else {
			setFacetFlag(Facet.minInclusiveCN,true);
			minInclusive = min;
		}
	}


	public int getMinExclusive() {
		return minExclusive;
	}

	public void setMinExclusive(int min) {
		if( min == Integer.MIN_VALUE ) {
			clearFacetFlag(Facet.minExclusiveCN);
		}
		else {
			setFacetFlag(Facet.minExclusiveCN,true);
			minExclusive = min;
		}
	}

	public int getMaxInclusive() {
		return maxInclusive;
	}

	/**
	   Sets the maxInclusive facet of this data type instance
	   @param max The maximum value to check an instance against
	*/

	public void setMaxInclusive(int max) {
		if( max == Integer.MAX_VALUE ) {
			clearFacetFlag(Facet.maxInclusiveCN);
		}
		else {
			setFacetFlag(Facet.maxInclusiveCN,true);
			maxInclusive = max;
		}
	}

	public int getMaxExclusive() {
		return maxExclusive;
	}

	/**
	   Sets the maxExclusive facet of this data type instance
	   @param max The maximum value to check an instance against
	*/

	public void setMaxExclusive(int max) {
		if( max == Integer.MAX_VALUE ) {
			clearFacetFlag(Facet.maxExclusiveCN);
		}
		else {
			setFacetFlag(Facet.maxExclusiveCN,true);
			maxExclusive = max;
		}
	}

	
	/**
	 * Call only while the pattern facet is set. The field stays null until a non-null pattern has
	 * been given.
	 */
	public String getPattern() {
		return pattern.getPattern();
	}

	/**
	   Sets the pattern facet of this data type instance
	   @param pat The pattern to check an instance against
	*/

	public void setPattern(String pat) throws IllegalValueException {

		if( pat == null ) {
			clearFacetFlag(Facet.patternCN);
		}
		else {
			pattern = new Regexp(pat);
			setFacetFlag(Facet.patternCN,true);
		}
	}


	/**
	   Generates a XML GYear representation of the argument .

	   @param str The value which is to be generated
	*/

	public  Object valueOf(String str) throws IllegalValueException {
		if (str == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,
						   "str"));
	
		// Unparsable text is reported by toGYear as IllegalValueException.
		return (Integer.valueOf(toGYear(str)));
	}


	/**
	   Generates a XML GYear object from a printable representation of this data type.
	   @param str The printable XML GYear representation
	*/

	static public int toGYear(String str) throws IllegalValueException {
		if (str == null)throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,
										  "str"));
	
		try {
			return Integer.parseInt(str);
		}
		catch(NumberFormatException e) {
			throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "GYear"), e);
		}
	}




	/**
	   Generates a XML GYear object from any Object argument.
	   @param value The Object which is to be converted to a XML GYear value
	*/

	static public Integer toGYearObject(Object value) throws IllegalValueException {
		if (value == null) {
			throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, 
									   "value" ));
		}
		if (value instanceof Integer) {
			return (Integer)value;
		}
		// Other Numbers go through their text. Long 2024 parses as "2024", but Double 2024.0
		// becomes "2024.0", which fails parseInt and raises IllegalValueException.
		return JdkCompatibilityHelperFactory.get().makeInteger(toGYear(value.toString()));
	}


	/**
	   Converts a printable representation of this data type to an instance of this
	   data type.

	   @param str The printable representation which is to be converted
	*/

	public  Object convert(String str) throws IllegalValueException {
		return JdkCompatibilityHelperFactory.get().makeInteger(toGYear(str));
	}



	/**
	   Converts an instance of this data type into a Java Object instance.
	   @param val the instance of this data type, which is to be converted
	*/

	public static Object toObject(int val) {
		return JdkCompatibilityHelperFactory.get().makeInteger(val);
	}


	/**
	   Converts an instance of this data type into a Java Object instance.
	   @param val An instance of this data type, which is to be converted
	*/

	public static Object toObject(long val) {
		// intValue keeps only the low 32 bits of a long, so years beyond the int range wrap
		// around.
		Long b = JdkCompatibilityHelperFactory.get().makeLong(val);
		return toObject(b.intValue());
	}

	/**
	   Converts an instance of this data type into a Java Object instance.
	   @param val An instance of this data type, which is to be converted
	*/

	public static Object toObject(short val) {
		Short b = JdkCompatibilityHelperFactory.get().makeShort(val);
		return toObject(b.intValue());
	}

	/**
	   Converts an instance of this data type into a Java Object instance.
	   @param val An instance of this data type, which is to be converted
	*/

	public static Object toObject(float val) {
		// Fractions are truncated toward zero, so 2024.9 gives 2024. NaN gives 0, and values
		// beyond the int range clamp to MIN_VALUE or MAX_VALUE.
		Float b = JdkCompatibilityHelperFactory.get().makeFloat(val);
		return toObject(b.intValue());
	}

	/**
	   Converts an instance of this data type into a Java Object instance.
	   @param val An instance of this data type, which is to be converted
	*/

	public static Object toObject(double val) {
		Double b = JdkCompatibilityHelperFactory.get().makeDouble(val);
		return toObject(b.intValue());
	}

	/**
	   Converts the year of a date into an instance of this data type.
	   @param date the date, whose year is to be converted
	*/

	public static Object toObject(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// YEAR is read in the default time zone, so the result can differ near a year boundary
		// depending on that zone.
		return toObject(cal.get(Calendar.YEAR));
	}


	/**
	   Converts the year of a calendar into an instance of this data type.

	   @param calendar the calendar, whose year is to be converted
	*/

	public static Object toObject(Calendar calendar) {
		return toObject(calendar.get(Calendar.YEAR));
	}


	// -- Propretary --

	public static Collection getPossibleFacets() {
		ArrayList rtn = new ArrayList();
		rtn.add(Facet.minInclusiveCN);
		rtn.add(Facet.maxInclusiveCN);
		rtn.add(Facet.minExclusiveCN);
		rtn.add(Facet.maxExclusiveCN);
		rtn.add(Facet.patternCN);
		return rtn;
	}


	/**
	   Checks whether a XML GYear is uninitialized
	   @param data - year number
	*/

	public static boolean isNull(int data) {
		// Every int lies within this range, so this always returns false.
		if (Integer.MAX_VALUE >= data && data >= Integer.MIN_VALUE) 
			return false;
		return true;
	}



	public Collection getFacets() {

		ArrayList rtn = new ArrayList();

		if( getFacetFlag(Facet.maxInclusiveCN) ) {
			rtn.add(new Constraint(Facet.maxInclusiveCN,JdkCompatibilityHelperFactory.get().makeInteger(getMaxInclusive())));
		}
		if( getFacetFlag(Facet.minInclusiveCN) ) {
			rtn.add(new Constraint(Facet.minInclusiveCN,JdkCompatibilityHelperFactory.get().makeInteger(getMinInclusive())));
		}
		if( getFacetFlag(Facet.minExclusiveCN) ) {
			rtn.add(new Constraint(Facet.minExclusiveCN,JdkCompatibilityHelperFactory.get().makeInteger(getMinExclusive())));
		}
		if( getFacetFlag(Facet.maxExclusiveCN) ) {
			rtn.add(new Constraint(Facet.maxExclusiveCN,JdkCompatibilityHelperFactory.get().makeInteger(getMaxExclusive())));
		}
		if( getFacetFlag(Facet.patternCN) ) {
			rtn.add(new Constraint(Facet.patternCN,getPattern()));
		}

		return rtn;
	}



	public void setFacet(Facet fct, Object value) throws IllegalValueException {

		// Any Number is narrowed with intValue, so 2024.7 sets 2024. A value that narrows to a
		// sentinel clears the facet instead of setting it.
		if( fct == Facet.minInclusiveCN && value instanceof Number ) {
			Number tmp = (Number)value;
			setMinInclusive(tmp.intValue());
		}
		else if( fct == Facet.maxInclusiveCN  && value instanceof Number ) {
			Number tmp = (Number)value;
			setMaxInclusive(tmp.intValue());
		} 
		else if( fct == Facet.minExclusiveCN  && value instanceof Number) {
			Number tmp = (Number)value;
			setMinExclusive(tmp.intValue());
		} 
		else if( fct == Facet.maxExclusiveCN  && value instanceof Number ) {
			Number tmp = (Number)value;
			setMaxExclusive(tmp.intValue());
		} 
		else if( fct == Facet.patternCN  && value instanceof String ) {
			setPattern((String)value);
		} 


		else throw new IllegalValueException( Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()) );

	}

   
}
