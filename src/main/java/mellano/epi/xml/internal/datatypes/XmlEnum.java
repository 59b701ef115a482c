package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

/**
 * Datatype for a given subclass of mellano.epi.reflect.Enum. Conversion calls that class's static
 * valueOf(String) by reflection.
 */
public class XmlEnum extends DataType
  {
  Class epienum = null;

  public XmlEnum(Class aEnum)
    {
    // Only subclasses of mellano.epi.reflect.Enum are accepted. A null aEnum makes isAssignableFrom
    // throw NullPointerException.
    if (!mellano.epi.reflect.Enum.class.isAssignableFrom(aEnum))
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "aEnum"));
    epienum = aEnum;
    }

  /**
   *  Check if the object is Valid for this type.
   *
   *@param  obj  the object to validate.
   *@return      <code>true</code> if the object is Valid.
   */
  public boolean validate(Object obj)
    {
    // A mellano.epi.reflect.Enum instance passes only if it is an instance of epienum.
    if (obj instanceof mellano.epi.reflect.Enum)
      return epienum.isInstance(obj);
    // A String is valid whenever valueOf does not throw IllegalValueException.
    if (obj instanceof String)
      {
      try
        {
        valueOf((String)obj);
        }
      catch (IllegalValueException e)
        {
        return false;
        }
      return true;
      }
    return false;
    }

  /**
   *  Converts a String object to an Enum object.
   *
   *@param  str                    String object to be converted into an Enum
   *      instance
   *@return                        Enum instance that corresponds to the
   *      String value, or <code>null</code> if the reflective call fails.
   *@exception  IllegalValueException  thrown if unable to convert to an Enum
   *      instance
   */
  public Object valueOf(String str)
      throws IllegalValueException
    {
    Object rtn = null;

    if (str == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
    try
      {
      Class[] parms = new Class[1];
      parms[0] = String.class;
      // The method is looked up on every call. A failure thrown by the invoked valueOf is
      // rethrown; any other reflection failure leaves rtn null.
      Method mth = epienum.getMethod("valueOf", parms);
      Object[] args = new Object[1];
      args[0] = str;
      rtn = mth.invoke(null, args);
      }
    catch (NoSuchMethodException e)
      {
      }
    catch (IllegalArgumentException e)
      {
      }
    catch (IllegalAccessException e)
      {
      }
    catch (InvocationTargetException e)
      {
      throw new IllegalValueException("valueOf", e);
      }
    catch (NoSuchElementException e)
      {
      throw new IllegalValueException("valueOf", e);
      }
    return rtn;
    }

  /**
   *  Verify if a data object contains data
   *
   *@param  obj  the data object
   *@return      <code>true</code> if the data object contains data,
   *      <code>false</code> otherwise.
   */
  public boolean hasData(Object obj)
    {
    if (obj == null)
      return false;
    else
      return true;
    }

  /*********
   *  *  Build an Enum instance from its String representation.
   *  *
   *  *  @param str a String representation of an Enum value.
   *  *  @return the instance represented by <code>str</code>.
   *  *********/
  static public Object toEnum(Class epienum, String str)
      throws IllegalValueException
    {
    Class[] parms = new Class[1];
    Object[] args = new Object[1];
    args[0] = str;
    // A null str throws NullPointerException here, before the try block.
    parms[0] = str.getClass();// String.class
    try
      {
      Method cvt = epienum.getMethod("valueOf", parms);
      if (cvt != null)
        return cvt.invoke(null, args);
      else
        throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "enum"));
      }
    catch (Exception e)
      {
      // Every failure, including one thrown by the invoked valueOf, is wrapped with the same
      // message.
      throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "enum"), e);
      }
    }

  /**
     * Converts a String object to an Enum object.
     *
     * @param str String object to be converted into an Enum instance.
     *
     * @return Object Enum instance that corresponds to the String value.
     *
     * @throws IllegalValueException thrown if unable to convert to an Enum instance.
     */
    static public Object toEnumObject(Class epienum,String str)
        throws IllegalValueException
      {
      return toEnum(epienum,str);
      }

  static public Object toObject(Object str)
    {
    // Null becomes the four-character string "null", not a null reference.
    return String.valueOf(str);
    }

  static public boolean isNull(Object data)
    {
    if (data == null)
      return true;
    else
      return false;
    }

  }
