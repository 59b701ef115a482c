package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.Regexp;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Data type wrapper for binary data held as an array of integral values. Each array element holds
 * one byte and is written as two hex characters.
 */
public class XmlHexBinary extends DataType
{
        private static final XmlHexBinary singelton = new XmlHexBinary();

        /**
         * This method is used by the data adapter to get an instance of the
         * XmlHexBinary data type wrapper class.
         */
        public static DataType getInstance() { return singelton; }

        /**
         * Sentinels mark an unset facet: MAX_VALUE for length and maxLength, MIN_VALUE for
         * minLength. Passing the sentinel to a setter clears the facet instead of storing it.
         */
        private int length = Integer.MAX_VALUE;
        private int minLength = Integer.MIN_VALUE;
        private int maxLength = Integer.MAX_VALUE;
        private Regexp pattern = null;

        /**
         * The constructor, normally used internally.
         */
        public XmlHexBinary() {}

        /**
         * If this is used the value is the length to be used.
         */
        public XmlHexBinary(int len) {
                setLength(len);
        }

        /** Range constraint */
        public XmlHexBinary(int min, int max) {
                setMinLength(min);
                setMaxLength(max);
        }

        /**
         * If this is used the value is the pattern to be used.
         */
        public XmlHexBinary(String pat) throws IllegalValueException {
                setPattern(pat);
        }

        public int getLength() { return this.length; }

        public void setLength(int len) {
                if(len == Integer.MAX_VALUE)
                        clearFacetFlag(Facet.lengthCN);
                else {
                        setFacetFlag(Facet.lengthCN, true);
                        this.length = len;
                }
        }

        public int getMinLength() { return this.minLength; }

        public void setMinLength(int len) {
                if(len == Integer.MIN_VALUE)
                        clearFacetFlag(Facet.minLengthCN);
                else {
                        setFacetFlag(Facet.minLengthCN, true);
                        minLength = len;
                }
        }

        public int getMaxLength() { return this.maxLength; }

        public void setMaxLength(int len) {
                if(len == Integer.MAX_VALUE)
                        clearFacetFlag(Facet.maxLengthCN);
                else {
                        setFacetFlag(Facet.maxLengthCN, true);
                        maxLength = len;
                }
        }

        /**
         * Get the regular expression pattern facet.
         * @return String the regular expression pattern.
         */
        public String getPattern() {
                return pattern.getPattern();
        }

        /**
         * Set the regular expression pattern constraint.
         */
        public void setPattern( String pat) throws IllegalValueException{
                if(pat == null)
                        clearFacetFlag(Facet.patternCN);
                else {
                        this.pattern = new Regexp(pat);
                        setFacetFlag(Facet.patternCN, true);
                }
        }

        /**
         * Validate a value against all of the constraints of the data type.
         * @param obj The value to be validated.
         * @return true if the value is valid
         */
        public boolean validate(Object obj) {
                // Null is invalid here. A non-array object is accepted without any check (see the
                // else branch).
                if(obj == null) return false;
                boolean rtn = true;
                Class cls = obj.getClass();
                /* Make sure we have an array, they must be stored as an array */
                if(cls.isArray()) {
                        int size, val, ndx;
                        byte bval;
                        long lval;
                        short sval;
                        size = Array.getLength(obj);
                        /* It's stored in binary, but in ASCII one value is two bytes */
                        int len = (size * 2);
                        // A failed length check only sets rtn. The element loop still runs and can
                        // return false on its own.
                        if(getFacetFlag(Facet.lengthCN)) {
                                if(len != getLength()) rtn = false;
                        }
                        if(getFacetFlag(Facet.minLengthCN)) {
                                if(len < getMinLength()) rtn = false;
                        }
                        if(getFacetFlag(Facet.maxLengthCN)) {
                                if(len > getMaxLength()) rtn = false;
                        }

                        // Every element must lie in 0..255. Only int, long, byte and short arrays
                        // are accepted; any other component type, such as char[], fails on its
                        // first element. An empty array skips the loop and is judged by the length
                        // and pattern facets alone.
                        for( ndx = 0; ndx < size; ndx ++) {
                                if(cls.getComponentType() == Integer.TYPE)
                                {
                                        val = Array.getInt(obj, ndx);
                                        if(val > 255 || val < 0) return false;
                                }
                                else if(cls.getComponentType() == Long.TYPE)
                                {
                                        lval = Array.getLong(obj, ndx);
                                        if(lval > 255 || lval < 0) return false;
                                }
                                else if(cls.getComponentType() == Byte.TYPE)
                                {
                                        bval = Array.getByte(obj, ndx);
                                        /* Bytes can only go to 127, so just account for the neg */
                                        if(bval < 0) return false;
                                }
                                else if(cls.getComponentType() == Short.TYPE)
                                {
                                        sval = Array.getShort(obj, ndx);
                                        if(sval > 255 || sval < 0) return false;
                                }
                                else return false;
                        }
                        // The pattern is matched against the value's hex text, as written by toString.
                        if(getFacetFlag(Facet.patternCN)) {
                                if(!pattern.match(toString(obj))) rtn = false;
                        }
                } else {
                        rtn = true;
                }
                return rtn;
        }

        /**
         * Helper routine to write hex byte to buffer.  Correctly pads to 2 places
         */
        private void writeVal( StringBuffer buf, String val) {
                // Only single-digit strings are padded, so 10 becomes "0a". Longer strings are
                // appended whole; Integer.toHexString(-1) gives "ffffffff".
                if(val.length() < 2) buf.append("0");
                buf.append(val);
        }

        /** Convert to a format understandable by Xml */
        public String toString(Object obj) {
                StringBuffer buf = new StringBuffer();
                // A null object throws before anything is written.
                if( obj == null ) { throw(new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"))); }
                short sval;
                long lval;
                int ival;
                byte bval;
                Class ctype, type;
                type = obj.getClass();
                /* First, see if we have a collection */
                if(obj instanceof Collection) {
                        Iterator it;
                        /* Loop through the values in the collection */
                        Collection col = (Collection) obj;

                        for(it = col.iterator(); it.hasNext();) {
                                Object nxt = it.next();
                                type = nxt.getClass();
                                /* Depending on the value type put it in */
                                if( type == Short.class) {
                                        Short s = (Short) nxt;
                                        sval = s.shortValue();
                                        writeVal(buf, Integer.toHexString(sval));
                                } else if ( type == Long.class) {
                                        Long l = (Long) nxt;
                                        lval = l.longValue();
                                        writeVal(buf, Long.toHexString(lval));
                                } else if (type == Byte.class) {
                                        Byte b = (Byte) nxt;
                                        bval = b.byteValue();
                                        writeVal(buf, Integer.toHexString(bval));
                                } else if (type == Integer.class) {
                                        Integer i = (Integer) nxt;
                                        ival = i.intValue();
                                        writeVal(buf, Integer.toHexString(ival));
                                }
                        }
                }
                /* Should be some sort of object then */
                else {
                        /* Depending on the value type put it in */
                        type = obj.getClass();
                        if( type == Short.class) {
                                Short s = (Short) obj;
                                sval = s.shortValue();
                                writeVal(buf, Integer.toHexString(sval));
                        } else if ( type == Long.class) {
                                Long l = (Long) obj;
                                lval = l.longValue();
                                writeVal(buf, Long.toHexString(lval));
                        } else if (type == Byte.class) {
                                Byte b = (Byte) obj;
                                bval = b.byteValue();
                                writeVal(buf, Integer.toHexString(bval));
                        } else if (type == Integer.class) {
                                Integer i = (Integer) obj;
                                ival = i.intValue();
                                writeVal(buf, Integer.toHexString(ival));
                        } else if (type.isArray()) {
                                // Each array element becomes two hex characters: short[]{10, 255}
                                // gives "0aff". Arrays of any other component type produce an
                                // empty string.
                                ctype = type.getComponentType();
                                int len = Array.getLength(obj);
                                int ndx;
                                /* Depending on the type, stick it on the buffer */
                                for( ndx = 0; ndx < len; ndx ++) {
                                        if(ctype == Short.TYPE)
                                        {
                                                sval = Array.getShort(obj,ndx);
                                                writeVal(buf, Integer.toHexString(sval));
                                        }
                                        else if(ctype == Long.TYPE)
                                        {
                                                lval = Array.getLong(obj,ndx);
                                                writeVal(buf, Long.toHexString(lval));
                                        }
                                        else if(ctype == Byte.TYPE)
                                        {
                                                bval = Array.getByte(obj,ndx);
                                                writeVal(buf, Integer.toHexString(bval));
                                        }
                                        else if(ctype == Integer.TYPE)
                                        {
                                                ival = Array.getInt(obj,ndx);
                                                writeVal(buf, Integer.toHexString(ival));
                                        }
                                }
                        }
                }
                return buf.toString();
        }

        public void marshall(PrintStream stream, Object obj, XmlEncoding encoding) throws IllegalValueException {
                if(stream == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "stream"));
                // The encoding is optional; without it the hex text is printed as is. Both
                // overloads behave the same.
                if(encoding != null)
                        stream.print(encoding.encode(toString(obj)));
                else
                        stream.print(toString(obj));
        }

        public void marshall(OutputSource stream, Object obj, XmlEncoding encoding) throws IllegalValueException {
                if(stream == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "stream"));
                if(encoding != null)
                        stream.print(encoding.encode(toString(obj)));
                else
                        stream.print(toString(obj));
        }

        public Object valueOf(String str) throws IllegalValueException {
                int ndx, loc, val;
                short[] cvt = new short[0];

                /* Yuck, I hate using a buffer to do this,but it's the neatest way */
                StringBuffer buf = new StringBuffer();
                // A null string yields null rather than an error.
                if(str == null) return null;
                ndx = 0;
                // Two characters make one element, so "0aFF" gives short[]{10, 255}. The result is
                // a short[], which both validate and toString accept.
                cvt = new short[str.length()/2];

                try {
                        for(loc = 0, ndx = 0; ndx < str.length(); ndx += 2)
                        {
                                // The previous pair is cleared so the buffer holds exactly the
                                // current two characters. On the first pass the buffer is already
                                // empty.
                                buf.delete(0,2);
                                buf.append(str.charAt(ndx));
                                buf.append(str.charAt(ndx + 1));
                                val = Integer.parseInt(buf.toString(),16);
                                cvt[loc++] = (short) val;
                        }
                        return cvt;
                }
                catch(NumberFormatException e) {
                        // The message carries the two characters that failed to parse.
                        throw(new IllegalValueException(Msg.def.get(Msg.errHexBinaryCN, buf.toString()), e));
                }
                catch(StringIndexOutOfBoundsException e) {
                        throw(new IllegalValueException(Msg.def.get(Msg.errHexBinaryCN, buf.toString()), e));
                }
        }

        /**
         * Do we have data?  If this is false then we can receive null!
         * @param obj the object to be checked.
         * @return true if the object has data other than null.
         */
        public boolean hasData(Object obj) { return !isNull(obj); }

        /** Check to see if the object contains any data other than null.
         */
        public static boolean isNull(Object obj) {
                if(obj == null) return true;
                return false;
        }

        public static Collection getPossibleFacets() {
                ArrayList rtn = new ArrayList();
                rtn.add(Facet.minLengthCN);
                rtn.add(Facet.maxLengthCN);
                rtn.add(Facet.lengthCN);
                rtn.add(Facet.patternCN);
                return rtn;
        }

        /** Convert to a short[] object from an object */
        public static short[] toHexBinaryObject(Object value) throws IllegalValueException {
                short[] u;
                if (value == null) { throw(new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"))); }
                // A short[] is returned as given; anything else is parsed from its toString form.
                if (value instanceof short[]) { u = (short[])value; }
                else { u = (short[])singelton.valueOf(value.toString()); }
                return u;
        }

        /** Return the object unchanged */
        public static Object toObject(Object obj) { return obj; }

        public static Object toObject(int obj) {
                return JdkCompatibilityHelperFactory.get().makeInteger(obj);
        }

        public static Object toObject(short obj) {
                return JdkCompatibilityHelperFactory.get().makeShort(obj);
        }

        public static Object toObject(long obj) {
                return JdkCompatibilityHelperFactory.get().makeLong(obj);
        }

        public static Object toObject(byte obj) {
                return JdkCompatibilityHelperFactory.get().makeByte(obj);
        }

        /* Access facets through collections, lists and tree maps.  Not very efficient, but they are used infrequently */
        public Collection getFacets() {
                ArrayList rtn = new ArrayList();
                // Lengths are boxed as Integer. Facets are listed as maxLength, minLength, length,
                // then pattern.
                if(getFacetFlag(Facet.maxLengthCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.maxLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMaxLength())));
                if(getFacetFlag(Facet.minLengthCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.minLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMinLength())));
                if(getFacetFlag(Facet.lengthCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.lengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getLength())));
                if(getFacetFlag(Facet.patternCN))
                        rtn.add(new mellano.epi.xml.internal.Constraint(Facet.patternCN, getPattern()));
                return rtn;
        }

        public void setFacet(Facet fct, Object value) throws IllegalValueException {
                int val;
                // Any Number is truncated by intValue, so 4.9 sets 4. Passing Integer.MAX_VALUE
                // for length or maxLength, or Integer.MIN_VALUE for minLength, clears that facet.
                // A null value fails every instanceof test and throws.
                if(fct == Facet.minLengthCN && value instanceof Number) {
                        Number tmp = (Number)value;
                        val = tmp.intValue();
                        setMinLength(val);
                } else if( fct == Facet.maxLengthCN && value instanceof Number) {
                        Number tmp = (Number)value;
                        val = tmp.intValue();
                        setMaxLength(val);
                } else if( fct == Facet.lengthCN && value instanceof Number) {
                        Number tmp = (Number)value;
                        val = tmp.intValue();
                        setLength(val);
                } else
                        if( fct == Facet.patternCN && value instanceof String)
                                setPattern((String) value);
                        else
                                throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()));
        }

}
