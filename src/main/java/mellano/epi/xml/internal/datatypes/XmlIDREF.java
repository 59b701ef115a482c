package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlId;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.XmlLayout;

/**
 * This data type extends string.
 */
public class XmlIDREF extends XmlNCName
{
        private static final XmlIDREF singelton;
        static
        {
                singelton = new XmlIDREF();
        }

        /**
         * This method is used by the data adapter to get an instance of the
         * XmlIDREF data type wrapper class.
         */
        public static DataType getInstance() { return singelton; }

        /**
         * The constructor, normally used internally.
         */
        public XmlIDREF() {}

        /**
         * If this is used the value is the length to be used.
         */
        public XmlIDREF(int len) {
                setLength(len);
        }

        /** Range constraint */
        public XmlIDREF(int min, int max) {
                setMinLength(min);
                setMaxLength(max);
        }

        /**
         * If this is used the value is the pattern to be used.
         */
        public XmlIDREF(String pat) throws IllegalValueException {
                setPattern(pat);
        }

        /* Validate the value, using the id string of an XmlId */
        public boolean validate(Object obj) {
                // Null counts as valid. An XmlId is replaced by its id string before the inherited
                // checks run.
                if(obj == null) return true;
                if(obj instanceof XmlId)
                        obj = ((XmlId)obj).getXmlId();

                return super.validate(obj);
        }

        /* Convert to a format understandable by Xml */
        public String toString(Object obj) {
                if( obj == null ) { throw(new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"))); }
                String str;

                // The id of an XmlId is used as is, while any other object is trimmed of
                // surrounding whitespace first. Both then go through XmlLayout.filter.
                if(obj instanceof XmlId)
                {
                        XmlId id = (XmlId) obj;
                        str = id.getXmlId();
                }
                else
                {
                        str = String.valueOf(obj).trim();
                }
                return XmlLayout.filter(str);
        }

        /* from String to XmlIDREF.
         * @param str - the string containing the value.
         * @return the IDREF.
         *
         * For normal strings to XmlIDREF object use the valueOf() method.
         *
         */
        public static String toIDREF(String str) throws IllegalValueException {
                // The string is returned unchanged; no exception is raised despite the
                // declaration.
                return str;
        }

        /** Convert to an IDREF string from an object / null */
        public static String toIDREFObject(Object value) throws IllegalValueException {
                // Any non-null object is accepted and converted with toString. The result is not
                // checked as a name.
                if (value == null) { throw(new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"))); }
                // XmlIDREF is represented as string
                return value.toString();
        }

        public static Object toObject(String str) {
                return XmlNormalizedString.toObject(str);
        }

        /**
         * An XmlId becomes its id string; everything else, null included, is returned as given.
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
}
