package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

public class XmlAnyType extends DataType
{
  private static final XmlAnyType singelton = new XmlAnyType();

  /**
   * This method returns the singelton instance of a XmlAnyType.
   * @return The singelton instance.
   */
  public static DataType getInstance()
  {
    return singelton;
  } // end getInstance

  /**
   * Every value is accepted, including null.
   */
  public boolean validate(Object obj)
  {
    return true;
  } // end validate

  // This just returns the string unchanged
  public Object valueOf(String str)throws IllegalValueException
  {
    return str;
  } // valueOf

  public boolean hasData(Object obj)
  {
    // Unlike most types here, null is answered with false rather than rejected.
    if (obj == null)
      return(false);
    return (true);
  } // end HasData

  public static Object toAnyType(String str)
  {
    // Null is rejected with an unchecked exception, and convert passes that on.
    if (str == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));

    return str;
  } // end toAnyType

  public static Object toAnyTypeObject(Object value)
  {
    if (value == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));

    return value;
  } // end toAnyTypeObject

  public Object convert(String str) throws IllegalValueException
  {
    return toAnyType(str);
  } // convert

  public static Object toObject(Object obj)
  {
    return obj;
  } // end toObject

  public static boolean isNull(Object data)
  {
    if (data == null)
    {
      return true;
    } // end if
    return false;
  } // end isNull

} // end class XmlAnyType
