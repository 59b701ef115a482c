package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

/**
 * Entity name datatype. It adds no checks of its own beyond XmlNCName.
 */
public class XmlENTITY extends XmlNCName
  {
  /**
   * Shared instance. Facets set on it affect every caller of getInstance.
   */
  private final static XmlENTITY singelton = new XmlENTITY();

  public static DataType getInstance()
    {
    return singelton;
    }

  public XmlENTITY()
    {
    }

  public XmlENTITY(int len)
    {
    setLength(len);
    }

  public XmlENTITY(int min, int max)
    {
    setMinLength(min);
    setMaxLength(max);
    }

  /**
   *  Construct an {@link XmlENTITY XmlENTITY} with a given pattern.
   *
   *@param  pat  regular expression to parse to build the pattern for this
   *      object.
   */
  public XmlENTITY(String pat)
      throws IllegalValueException
    {
    setPattern(pat);
    }

  /**
   * Build an <code>String</code> instance from its String representation.
   *
   * @param str a String representation of a String value.
   * @return the instance represented by <code>str</code>.
   */
  static public String toENTITY(String str)
      throws IllegalValueException
    {
    // The string is returned unchanged with no name check, and null passes through as null.
    return str;
    }

  /**
     * Convert a data holder to its String representation.
     * @param value object that holds data
     * @return the String representation of <code>value</code>.
     */
    static public String toENTITYObject(Object value)
        throws IllegalValueException
      {
      if (value == null)
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
      // Non-null values become their toString form with no further check.
      return value.toString();
      }

  static public Object toObject(String number)
    {
    return XmlNormalizedString.toObject(number);
    }

  static public boolean isNull(Object data)
    {
    if (data == null)
      return true;
    else
      return false;
    }
  }
