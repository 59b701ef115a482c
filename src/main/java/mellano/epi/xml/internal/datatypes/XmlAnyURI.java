package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

// This is a specialization of a XmlString
// for strings that look like a URI
public class XmlAnyURI extends XmlString
{
  private static final XmlAnyURI singelton = new XmlAnyURI();

  /**
   * This method returns the Singelton instance of a XmlAnyURI.
   * @return The Singelton instance.
   */
  public static DataType getInstance()
  {
    return singelton;
  } // end getInstance

  // A default constructor
  public XmlAnyURI()
  {
    super();
  } // end constructor

  // Create a XmlAnyURI with a specific length
  public XmlAnyURI(int len)
  {
    super();
    setLength(len);
  } // end constructor

  // Create a XmlAnyURI with a specific min and max length
  public XmlAnyURI(int min, int max)
  {
    super();
    setMinLength(min);
    setMaxLength(max);
  } // end constructor

  public XmlAnyURI(String pat) throws IllegalValueException
  {
    super();
    setPattern(pat);
  } // end constructor

  public boolean validate(Object obj)
  {
    String str;
    // The string facets from XmlString are checked first. The URI parse below runs only if they
    // pass.
    boolean rtn = super.validate(obj);
    // A null value skips the URI parse, so its result is whatever the superclass returned.
    if (rtn && (obj != null))
    {
      str = (String)obj;
      try
      {
        // Spaces, non-ASCII and the other characters that XLink escapes before the value is
        // read as a URI are allowed; each is replaced by an escape for the parse.
        new URI (str.replaceAll("[^\\x21-\\x7e]|[<>\"{}|\\\\^`]", "%20"));
        rtn = true;
      } // end try
      catch (URISyntaxException err)
      {
        rtn = false;
      } // end catch
    } // end if
    return rtn;
  } // end validate

  public static String toAnyURI (String str)
  {
    return str;
  } // end toAnyURI

  public static String toAnyURIObject (Object value) throws IllegalValueException
  {
    if (value == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));

    return value.toString();
  } // end toAnyURIObject

  public static Object toObject(String str)
  {
    return XmlString.toObject(str);
  } // end toObject

  public static Object toObject(URL str)
  {
    // A URL is stored as its string form.
    return XmlString.toObject (str.toString());
  } // end toObject

  public static boolean isNull(Object data)
  {
    if (data == null)
    {
      return true;
    } // end if
    return false;
  } // end isNull
} // end class XmlAnyURI
