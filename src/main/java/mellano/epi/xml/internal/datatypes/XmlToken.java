/*
 * Token type built on XmlNormalizedString. validate rejects any string with two adjacent
 * whitespace characters at or after its first space, and only then applies the parent's checks.
 * toString trims the text and passes it through XmlLayout.filter. Both marshall methods print
 * String.valueOf(obj), encoded when an XmlEncoding is given, to either a PrintStream or an
 * OutputSource.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.XmlLayout;

import java.io.PrintStream;

/**
 * XML Token Data Type
 */
public class XmlToken extends XmlNormalizedString {

    private static final XmlToken singelton = new XmlToken();

    public static DataType getInstance() { return singelton; }

    public XmlToken() {}
    
    public XmlToken(int len) {
        setLength(len);
    }

    public XmlToken(int min, int max) {
        setMinLength(min);
        setMaxLength(max);
    }

    public XmlToken(String pat) throws IllegalValueException {
        setPattern(pat);
    }

    //
    //  Overridded super methods
    //
    public String toString(Object obj) {
        if (obj == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
        }
        // trim removes leading and trailing characters up to ' ', and XmlLayout.filter is applied
        // to the trimmed text.
        return XmlLayout.filter(String.valueOf(obj).trim());
    }

    public void marshall( PrintStream stream, Object obj, XmlEncoding encoding ) throws IllegalValueException {
          // A null stream throws EpiIllegalArgumentException. A null obj is not rejected and
          // prints as "null" through String.valueOf.
          if (stream == null)
              throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "atr"));
          if (encoding != null)
            stream.print( encoding.encode( String.valueOf(obj) ) );
        else
          stream.print( String.valueOf(obj) );
      }

    public void marshall( OutputSource stream, Object obj, XmlEncoding encoding ) throws IllegalValueException {
          // This follows the same rules as the PrintStream overload, written to an OutputSource.
          if (stream == null)
              throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "atr"));
          if (encoding != null)
            stream.print( encoding.encode( String.valueOf(obj) ) );
        else
          stream.print( String.valueOf(obj) );
      }


    //
    // DataType abstract methods implementation
    //
    protected boolean checkToken(String str) {
        // The scan starts at the first space. "a  b" fails on indexes 1 and 2, while "a\t\tb"
        // contains no space and passes this check.
        int loc = str.indexOf(' ');
        if (loc != -1) {
            char[] value = str.toCharArray();
            for (int ndx = loc; ndx < value.length-1; ndx++) {
                if (Character.isWhitespace(value[ndx]) && Character.isWhitespace(value[ndx+1])) {
                   return false;
                }
            }
        }
        return true;
    }

    public boolean validate(Object obj) {
        if (obj == null)
            return true;
        // Null is valid and a non-String is invalid; a String that passes the token check goes on
        // to the parent's checks.
        if (!(obj instanceof String))
            return false;
        else {
            String str = (String) obj;
            if (checkToken(str)) {
                return super.validate(obj);
            } else {
                return false;
            }
        }
    }

    public static String toToken(String str) throws IllegalValueException {
        return str;
    }

    public static String toTokenObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        else
            return value.toString();
    }

    public static Object toObject(String str) {
        // Returns str unchanged, through XmlString.toString.
        return XmlString.toString(str);
    }

    public static boolean isNull(Object data) {
        // Only null counts as a null token.
        if (data == null)
            return true;
        else
            return false;
    }
}
