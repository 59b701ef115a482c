package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.datatypes.GYearMonth;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.Regexp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Data type wrapper for year-month values. A bound or pattern takes part in validate only while
 * its facet flag is set; the stored field alone is never consulted.
 */
public class XmlGYearMonth extends DataType
{
        /**
         * Shared instance returned by getInstance and used by the static conversion helpers.
         */
        private static final XmlGYearMonth singelton = new XmlGYearMonth();

        /**
         * This method is used by the data adapter to get an instance of the
         * XmlGYearMonth data type wrapper class.
         */
        public static DataType getInstance() { return singelton; }

        private GYearMonth minInclusive = null;
        private GYearMonth minExclusive = null;
        private GYearMonth maxInclusive = null;
        private GYearMonth maxExclusive = null;
        private Regexp pattern = null;

        /**
         * The constructor, normally used internally.
         */
        public XmlGYearMonth() {}

        /**
         * If this is used the value is the pattern to be used.
         */
        public XmlGYearMonth(String pat) throws IllegalValueException {
                setPattern(pat);
        }

        /** Range constraint */
        public XmlGYearMonth(GYearMonth min, GYearMonth max, RangeType type) {
                // Any range type other than InclusiveCN builds an exclusive range. A null min or
                // max clears that side and leaves it open.
                if(type == RangeType.InclusiveCN) {
                        /* Incusive range */
                        setMinInclusive(min);
                        setMaxInclusive(max);
                } else {
                        /* Exclusive range */
                        setMinExclusive(min);
                        setMaxExclusive(max);
                }
        }

        /**
         * Validate a value against all of the constraints of the data type.
         * @param obj The value to be validated.
         * @return true if the value is valid
         */
        public boolean validate(Object obj) {
                // A null value counts as valid. Any object that is not a GYearMonth is rejected.
                if(obj == null) return true;
                Object tmp;
                if(obj instanceof GYearMonth)
                        tmp = (GYearMonth) obj;
                else
                        return false;
                GYearMonth val = (GYearMonth) tmp;
                if(getFacetFlag(Facet.minInclusiveCN)) {
                        if(val.compareTo(getMinInclusive()) < 0) return false;
                }
                if(getFacetFlag(Facet.maxInclusiveCN)) {
                        if(val.compareTo(getMaxInclusive()) > 0) return false;
                }
                // Exclusive bounds reject values beyond the bound and also a value equal to it.
                if(getFacetFlag(Facet.minExclusiveCN)) {
                        if(val.compareTo(getMinExclusive()) < 0) return false;
                        if(val.equals(getMinExclusive())) return false;
                }
                if(getFacetFlag(Facet.maxExclusiveCN)) {
                        if(val.compareTo(getMaxExclusive()) > 0) return false;
                        if(val.equals(getMaxExclusive())) return false;
                }
                if(getFacetFlag(Facet.patternCN)) {
                        // The pattern is matched against the value's string form, not against the
                        // text it was parsed from.
                        if (!pattern.match(val.toString())) return false;
                }
                return true;
        }

        /**
         * Get the minInclusive facet
         * @return min the minInclisive facet's value, or null if it has not been set.
         */
        public GYearMonth getMinInclusive() { return minInclusive; }

        /**
         * Set the minimum inclusive facet.
         */
        public void setMinInclusive(GYearMonth min) {
                // Passing null only clears the flag. The previous value stays in the field and the
                // getter still returns it. The other three setters behave the same way.
                if(min == null)
                        clearFacetFlag(Facet.minInclusiveCN);
                else {
                        setFacetFlag(Facet.minInclusiveCN, true);
                        minInclusive =  min;
                }
        }

        /**
         * Get the minExclusive facet
         * @return min the minExclisive facet's value, or null if it has not been set.
         */
        public GYearMonth getMinExclusive() { return minExclusive; }

        /**
         * Set the minimum exclusive facet.
         */
        public void setMinExclusive(GYearMonth min) {
                if(min == null)
                        clearFacetFlag(Facet.minExclusiveCN);
                else {
                        setFacetFlag(Facet.minExclusiveCN, true);
                        minExclusive =  min;
                }
        }

        /**
         * Get the maxInclusive facet
         * @return min the maxInclisive facet's value, or null if it has not been set.
         */
        public GYearMonth getMaxInclusive() { return maxInclusive; }

        /**
         * Set the maximum inclusive facet.
         */
        public void setMaxInclusive(GYearMonth max) {
                if(max == null)
                        clearFacetFlag(Facet.maxInclusiveCN);
                else {
                        setFacetFlag(Facet.maxInclusiveCN, true);
                        maxInclusive = max;
                }
        }

        /**
         * Get the maxExclusive facet
         * @return min the maxExclisive facet's value, or null if it has not been set.
         */
        public GYearMonth getMaxExclusive() { return maxExclusive; }

        /**
         * Set the maximum exclusive facet.
         */
        public void setMaxExclusive(GYearMonth max) {
                if(max == null)
                        clearFacetFlag(Facet.maxExclusiveCN);
                else {
                        setFacetFlag(Facet.maxExclusiveCN, true);
                        maxExclusive = max;
                }
        }

        /**
         * Get the regular expression pattern facet.
         * @return String the regular expression pattern.
         */
        public String getPattern() {
                // getFacets calls this only while the pattern flag is set. The pattern stays null
                // until setPattern gets a non-null string.
                return pattern.getPattern();
        }

        /**
         * Set the regular expression pattern constraint.
         */
        public void setPattern( String pat) throws IllegalValueException {
                if(pat == null)
                        clearFacetFlag(Facet.patternCN);
                else {
                        this.pattern = new Regexp(pat);
                        setFacetFlag(Facet.patternCN, true);
                }
        }

        /**
         * Translate a string into a data type object.
         * @param str the string that holds the data for the value.
         * @return A bject that represents the string value.
         */
        public Object valueOf(String str) throws IllegalValueException {
                // A null string is an argument error, not an empty value.
                if(str == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
                return new GYearMonth(str);
        }

        /** Convert to an GYearMonth object from a string */
        public static GYearMonth toGYearMonth(String str) throws IllegalValueException {
                return (GYearMonth)singelton.valueOf(str);
        }

        /** Convert to an GYearMonth object from an object / null */
        public static GYearMonth toGYearMonthObject(Object value) throws IllegalValueException {
                GYearMonth u;
                // Any non-null object is parsed from its toString form, so a GYearMonth argument
                // is re-parsed rather than returned as is.
                if (value == null) { throw(new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"))); }
                // GYearMonth is represented as String...
                u = toGYearMonth(value.toString());
                return u;
        }

        /** Convert from a string to an object */
        public Object convert(String str) throws IllegalValueException {
                return toGYearMonth(str);
        }

        /** Convert from a GYearMonth to an object */
        public static Object toObject(GYearMonth val) {
                return val;
        }

        public static Object toObject(long str) throws IllegalValueException {
                // The millisecond value is read as time since the epoch in the default time zone.
                // Near a month boundary, the year and month can therefore differ between hosts.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(str));
                // Calendar.MONTH counts from 0 (January is 0), so one is added before it is handed
                // to GYearMonth. The Date and Calendar overloads do the same.
                return new GYearMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        }

        public static Object toObject(Date str) throws IllegalValueException {
                Calendar cal = Calendar.getInstance();
                cal.setTime(str);
                return new GYearMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        }

        public static Object toObject(Calendar str) throws IllegalValueException {
                return new GYearMonth(str.get(Calendar.YEAR), str.get(Calendar.MONTH) + 1);
        }

        /**
         * Do we have data?  If this is false then we can receive null!
         * @param obj the object to be checked.
         * @return true if the object has data other than null.
         */
        public boolean hasData(Object obj) { return !isNull(obj); }

        /**
         * A new list is built on each call, so callers may change it.
         */
        public static Collection getPossibleFacets() {
                ArrayList rtn = new ArrayList();
                rtn.add(Facet.minInclusiveCN);
                rtn.add(Facet.maxInclusiveCN);
                rtn.add(Facet.minExclusiveCN);
                rtn.add(Facet.maxExclusiveCN);
                rtn.add(Facet.patternCN);
                return rtn;
        }

        /** Check to see if the object contains any data other than null.
         */
        public static boolean isNull(Object data) {
                if(data == null) return true;
                return false;
        }
        /* Access facets through collections, lists and tree maps.  Not very efficient, but they are used infrequently */
        public Collection getFacets() {
                ArrayList rtn = new ArrayList();
                // Facets are listed as max-inclusive, min-inclusive, min-exclusive, max-exclusive,
                // then pattern, whatever order they were set in.
                if(getFacetFlag(Facet.maxInclusiveCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.maxInclusiveCN, getMaxInclusive()));
                if(getFacetFlag(Facet.minInclusiveCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.minInclusiveCN, getMinInclusive()));
                if(getFacetFlag(Facet.minExclusiveCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.minExclusiveCN, getMinExclusive()));
                if(getFacetFlag(Facet.maxExclusiveCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.maxExclusiveCN, getMaxExclusive()));
                if(getFacetFlag(Facet.patternCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.patternCN, getPattern()));
                return rtn;
        }

        public void setFacet(Facet fct, Object value) throws IllegalValueException {
                // Only the four bound facets are accepted. A pattern, a null value or a value that
                // is not a GYearMonth ends in IllegalValueException, so setFacet cannot clear a
                // bound.
                if(fct == Facet.minInclusiveCN && value instanceof GYearMonth) {
                        setMinInclusive((GYearMonth) value);
                } else if( fct == Facet.maxInclusiveCN && value instanceof GYearMonth) {
                        setMaxInclusive((GYearMonth) value);
                } else if( fct == Facet.minExclusiveCN && value instanceof GYearMonth) {
                        setMinExclusive((GYearMonth) value);
                } else if( fct == Facet.maxExclusiveCN && value instanceof GYearMonth) {
                        setMaxExclusive((GYearMonth) value);
                } else
                        throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()));
        }

}
