package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlId;
import mellano.epi.xml.internal.DataType;

/**
 * This data type extends string.
 */
public class XmlID extends XmlNCName
{
        private static final XmlID singelton;
        static
        {
                singelton = new XmlID();
        }

        /**
         * This method is used by the data adapter to get an instance of the
         * XmlID data type wrapper class.
         */
        public static DataType getInstance() { return singelton; }

        /**
         * The constructor, normally used internally.
         */
        public XmlID() {}

        /**
         * If this is used the value is the length to be used.
         */
        public XmlID(int len) {
                setLength(len);
        }

        /** Range constraint */
        public XmlID(int min, int max) {
                setMinLength(min);
                setMaxLength(max);
        }

        /**
         * If this is used the value is the pattern to be used.
         */
        public XmlID(String pat) throws IllegalValueException {
                setPattern(pat);
        }

        /* from String to XmlID.
         * @param str - the string containing the value.
         * @return the ID.
         *
         * For normal strings to XmlID object use the valueOf() method.
         *
         */
        public static String toID(String str) { return str; }

        /** Convert to an ID string from an object / null */
        public static String toIDObject(Object value) throws IllegalValueException {
                // Any non-null object is accepted and turned into text with toString. No name
                // check is made here.
                if (value == null) { throw(new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"))); }
                // XmlID is represented as string
                return value.toString();
        }

        public static Object toObject(String str) {
                return XmlNormalizedString.toObject(str);
        }

        /**
         * An XmlId is reduced to its id string. Every other object, null included, is returned
         * unchanged.
         */
        public static Object toObject(Object str) {
                if(str instanceof XmlId) {
                        XmlId id = (XmlId) str;
                        return(id.getXmlId());
                }
                return str;
        }

        /** Check to see if the object contains any data other than null.
         */
        public static boolean isNull(Object data) {
                if(data == null) return true;
                return false;
        }

        /**
         * A null value is valid. An XmlId is checked by its id string against the inherited name
         * constraints.
         */
        public boolean validate(Object obj) {
                if(obj == null) return true;
                if(obj instanceof XmlId)
                        return super.validate(((XmlId)obj).getXmlId());
                else
                        return super.validate(obj);

        }
}
