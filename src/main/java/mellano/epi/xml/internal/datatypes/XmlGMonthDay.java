package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.datatypes.GMonthDay;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.Regexp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
   This is the implementation of the XML datatype GMonthDay.

   @see mellano.epi.xml.datatypes.GMonthDay

   @hidden
 */

public class XmlGMonthDay extends DataType {

	/**
	   Returns the singleton instance of the XML GMonthDay data type.
	*/

	public static DataType getInstance() {
		// Every caller shares this one instance, so facet setters called on it change validation
		// for all of them.
		return singelton;
	}

	private static final XmlGMonthDay singelton = new XmlGMonthDay();

	private GMonthDay minInclusive = null,
                          minExclusive = null, 
                          maxInclusive = null, 
                          maxExclusive = null;

	private Regexp pattern = null;


	public XmlGMonthDay() {
		// nothing
	}

	public XmlGMonthDay( String pat ) throws IllegalValueException {
		setPattern( pat );
	}

	/**
	 * Any type other than InclusiveCN sets exclusive bounds. A null min or max leaves that side
	 * unbounded.
	 */
	public XmlGMonthDay( GMonthDay min, GMonthDay max, RangeType type ) {

		if( type == RangeType.InclusiveCN ) {
			setMinInclusive(min);
			setMaxInclusive(max);
		}
		else {
			setMinExclusive(min);
			setMaxExclusive(max);
		}

	}



	/**
	   Validates an instance of a XML GMonthDay against the facets of this data type

	   @param obj instance of the XML GMonthDay type
	*/

	public boolean validate(Object obj) {

		// An absent value passes, whatever facets are set.
		if (obj == null) {
			return true;
		}

		if( ! (obj instanceof GMonthDay) ) { return false; }
		GMonthDay val = (GMonthDay) obj;

		if( getFacetFlag(Facet.minInclusiveCN) && val.compareTo(getMinInclusive()) < 0 ) {
			return false;
		}

		if( getFacetFlag(Facet.maxInclusiveCN) && val.compareTo(getMaxInclusive()) > 0 ) {
			return false;
		}

		// Exclusive bounds reject equality through equals rather than compareTo, so a value must
		// sort strictly after the bound.
		if( getFacetFlag(Facet.minExclusiveCN) && ( val.compareTo(getMinExclusive()) < 0 ||
							    val.equals(getMinExclusive()) ) ) {
			return false;
		}

		if( getFacetFlag(Facet.maxExclusiveCN) && ( val.compareTo(getMaxExclusive()) > 0 ||
							    val.equals(getMaxExclusive()) ) ) {
			return false;
		}

		// The pattern is matched against the lexical form returned by toString, not against the
		// parsed parts.
		if( getFacetFlag(Facet.patternCN) && ! pattern.match(val.toString()) ) {
			return false;
		}

		return true;
	}



	/**
	   Returns the minInclusive facet of this data type instance
	*/

	public GMonthDay getMinInclusive() {
		return minInclusive;
	}

	/**
	   Sets the minInclusive facet of this data type instance
	   @param min The minimum value to check an instance against
	*/

	public void setMinInclusive(GMonthDay min) {
		// Null only clears the flag. The field keeps its earlier value, so the getter may still
		// return a bound that validate and getFacets now ignore.
		if( min == null ) {
			clearFacetFlag(Facet.minInclusiveCN);
		}
		else {
			setFacetFlag(Facet.minInclusiveCN,true);
			minInclusive = min;
		}
	}



	/**
	   Returns the minExclusive facet of this data type instance
	*/

	public GMonthDay getMinExclusive() {
		return minExclusive;
	}

	/**
	   Sets the minExclusive facet of this data type instance
	   @param min The minimum value to check an instance against
	*/

	public void setMinExclusive(GMonthDay min) {
		if( min == null ) {
			clearFacetFlag(Facet.minExclusiveCN);
		}
		else {
			setFacetFlag(Facet.minExclusiveCN,true);
			minExclusive = min;
		}
	}


	/**
	   Returns the maxInclusive facet of this data type instance
	*/

	public GMonthDay getMaxInclusive() {
		return maxInclusive;
	}

	/**
	   Sets the maxInclusive facet of this data type instance
	   @param max The maximum value to check an instance against
	*/

	public void setMaxInclusive(GMonthDay max) {
		if( max == null ) {
			clearFacetFlag(Facet.maxInclusiveCN);
		}
		else {
			setFacetFlag(Facet.maxInclusiveCN,true);
			maxInclusive = max;
		}
	}


	/**
	   Returns the maxExclusive facet of this data type instance
	*/

	public GMonthDay getMaxExclusive() {
		return maxExclusive;
	}

	/**
	   Sets the maxExclusive facet of this data type instance
	   @param max The maximum value to check an instance against
	*/

	public void setMaxExclusive(GMonthDay max) {
		if( max == null ) {
			clearFacetFlag(Facet.maxExclusiveCN);
		}
		else {
			setFacetFlag(Facet.maxExclusiveCN,true);
			maxExclusive = max;
		}
	}


	/**
	   Returns the pattern facet of this data type instance
	*/

	public String getPattern() {
		// Call only while the pattern facet is set. The field stays null until a non-null pattern
		// has been given.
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
	   Generates a XML GMonthDay representation of the argument .

	   @param str The value which is to be generated
	*/

	public Object valueOf(String str) throws IllegalValueException {
		return new GMonthDay(str);
	}

	/**
	   Generates a XML GMonthDay object from a printable representation of this data type.
	   @param str The printable XML GMonthDay representation
	*/

	static public GMonthDay toGMonthDay(String str) throws IllegalValueException {
		return new GMonthDay(str);
	}


	/**
	   Generates a XML GMonthDay object from any Object argument.
	   @param value The Object which is to be converted to a XML GMonthDay value
	*/

	static public GMonthDay toGMonthDayObject(Object value) throws IllegalValueException {
		// A GMonthDay is returned as is. Any other object is parsed from its toString text.
		if (value == null) {
			throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, 
									   "value" ));
		}
		if (value instanceof GMonthDay) {
			return (GMonthDay)value;
		}
		return new GMonthDay(value.toString());
	}


	/**
	   Converts a printable representation of this data type to an instance of this
	   data type.

	   @param str The printable representation which is to be converted
	   @see #toObject(mellano.epi.xml.datatypes.GMonthDay)
	*/

	public Object convert(String str) throws IllegalValueException {
		return toGMonthDay(str);
	}


	/**
	   Converts an instance of this data type into a Java Object instance.

	   @param monthDay the instance of this data type, which is to be converted
	*/

	public static Object toObject(GMonthDay monthDay) {
		return monthDay;
	}


	/**
	   Converts a time in milliseconds into an instance of this data type.

	   @param time the time in milliseconds, which is to be converted
	*/

	public static Object toObject(long time) throws IllegalValueException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(time));
		// Calendar.MONTH counts from 0 (January is 0), so one is added; DAY_OF_MONTH counts from 1.
		// Both are read in the default time zone.
		return new GMonthDay(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}


	/**
	   Converts a date into an instance of this data type.
	   @param date the date, which is to be converted
	*/

	public static Object toObject(Date date) throws IllegalValueException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return new GMonthDay(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}


	/**
	   Converts a calendar into an instance of this data type.
	   @param calendar the calendar, which is to be converted
	*/

	public static Object toObject(Calendar calendar) throws IllegalValueException {
		return new GMonthDay(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}

	public boolean hasData(Object obj) {

		if( obj != null ) {
			return true;
		}

		return false;
	}




	// -- Proprietary --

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
	   Checks whether a XML GMonthDay is uninitialized
	   @param data - the XML GMonthDay value
	*/

	public static boolean isNull(Object data){
	
		if (data == null)return true;
	
		return false;
	}



	/**
	 * Constraints come out in this fixed order: maxInclusive, minInclusive, minExclusive,
	 * maxExclusive, pattern.
	 */
	public Collection getFacets() {

		ArrayList rtn = new ArrayList();

		if( getFacetFlag(Facet.maxInclusiveCN) ) {
			rtn.add(new Constraint(Facet.maxInclusiveCN,getMaxInclusive()));
		}
		if( getFacetFlag(Facet.minInclusiveCN) ) {
			rtn.add(new Constraint(Facet.minInclusiveCN,getMinInclusive()));
		}
		if( getFacetFlag(Facet.minExclusiveCN) ) {
			rtn.add(new Constraint(Facet.minExclusiveCN,getMinExclusive()));
		}
		if( getFacetFlag(Facet.maxExclusiveCN) ) {
			rtn.add(new Constraint(Facet.maxExclusiveCN,getMaxExclusive()));
		}
		if( getFacetFlag(Facet.patternCN) ) {
			rtn.add(new Constraint(Facet.patternCN,getPattern()));
		}

		return rtn;
	}



	/**
	 * A null or wrongly typed value fails instanceof and throws here instead of clearing the
	 * facet. Use the typed setters with null to clear.
	 */
	public void setFacet(Facet fct, Object value) throws IllegalValueException {

		if( fct == Facet.minInclusiveCN && value instanceof GMonthDay ) {
			setMinInclusive((GMonthDay)value);
		}

		else if( fct == Facet.maxInclusiveCN && value instanceof GMonthDay ) {
			setMaxInclusive((GMonthDay)value);
		}

		else if( fct == Facet.minExclusiveCN && value instanceof GMonthDay) {
			setMinExclusive((GMonthDay)value);
		}

		else if( fct == Facet.maxExclusiveCN && value instanceof GMonthDay ) {
			setMaxExclusive((GMonthDay)value);
		}

		else if( fct == Facet.patternCN && value instanceof String ) {
			setPattern((String)value);
		}


		else throw new IllegalValueException( Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()) );

	}
}
