package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.XmlId;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.OutputSource;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

// This is a specialization of a general XmlValidator for Lists
public class ListType extends DataType
{

  /**
   * Defaults to Integer.MAX_VALUE, which setLength treats as "no length facet". The value is only
   * checked when the length facet flag is set.
   */
  private int length = Integer.MAX_VALUE; //always valid
  private DataType type = null;

  /**
   * The shared instance is built with the default constructor, so its elements are XmlName values.
   */
  private static final ListType singelton = new ListType();

  /**
   * This method returns the Singelton instance of a ListType.
   * @return The Singelton instance.
   */
  public static DataType getInstance()
  {
    return singelton;
  } // end getInstance

  // The default constructor will create a ListType based on
  // variable length List of XmlName(s)
  public ListType()
  {
    super();
    setType(new XmlName());
  } // end constructor

  // Specific type of elements of List
  public ListType(DataType obj)
  {
    super();
    setType(obj);
  } // end constructor

  // Specific type and size of elements of List
  public ListType(DataType obj, int len)
  {
    super();
    setType(obj);
    setLength(len);
  } // end constructor

  /**
   * This method will return the string representation of an array of
   * objects adhering to the <CODE>ListType</CODE>.
   * @param obj An array, list, or set of objects whose values are to be
   *  converted to a single string.
   * @return Returns a single string with the values of the array, list or set
   *  elements.
   */
  public String toString (Object obj)
  {
    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    // A String is taken to be an already space-separated list and is returned without changes.
    if (obj instanceof String)
    {
      return (String)obj;
    } // end if
    else if (obj instanceof Collection)
    {
      Collection col = (Collection)obj;
      // An empty collection skips this block and reaches the final return, so it yields null, not
      // "".
      if (col.size() > 0)
      {
        StringBuffer buf = new StringBuffer();
        int ndx = 0;
        Iterator it = col.iterator();
        while (it.hasNext())
        {
          Object elem = it.next();
          if (ndx != 0)
            buf.append(' ');
          // XmlId elements are written with getXmlId only when the element type is XmlID.
          // Otherwise the element's own toString is used.
          if ((getType() instanceof XmlID) && (elem instanceof XmlId))
          {
            XmlId id = (XmlId)elem;
            buf.append(id.getXmlId());
          } // end if
          else
          {
            buf.append(elem.toString());
          } // end if-else
          ndx++;
        } // end while
        return buf.toString();
      } // end if
    } // end if
    else if (obj.getClass().isArray())
    {
      // Primitive arrays are read with the typed Array getters, so they need no element objects.
      // For example, int[]{1, 2, 3} gives "1 2 3".
      Class type = obj.getClass().getComponentType();
      Object vec = obj;
      int len = Array.getLength(vec);
      if (len > 0)
      {
        StringBuffer buf = new StringBuffer();
        for (int ndx = 0; ndx < len; ndx++)
        {
          if (ndx != 0)
            buf.append(' ');
          if (type == double.class)
            buf.append(Array.getDouble(vec, ndx));
          else if (type == int.class)
            buf.append(Array.getInt(vec, ndx));
          else if (type == char.class)
            buf.append(Array.getChar(vec, ndx));
          else if (type == float.class)
            buf.append(Array.getFloat(vec, ndx));
          else if (type == byte.class)
            buf.append(Array.getByte(vec, ndx));
          else if (type == short.class)
            buf.append(Array.getShort(vec, ndx));
          else if (type == long.class)
            buf.append(Array.getLong(vec, ndx));
          else
            buf.append(String.valueOf(Array.get(vec, ndx)));

        }// end for
        return (buf.toString());
      } // end if
    } // end else if
    else return (String.valueOf(obj));
    // This is reached only for an empty collection or a zero-length array. Callers must allow a
    // null result.
    return null;
  } // end toString

  /**
   * This method will marshall data to an OutputSources, optionally
   * encoding the marshalled data.
   * @param stream The data stream to put the marshalled data on.
   * @param obj The object containing the data to be marshalled.
   * @param encoding If specified, the encoding to use for encoding marshalled data.
   * @exception IllegalValueException
   */
  public void marshall(OutputSource stream, Object obj, XmlEncoding encoding) throws IllegalValueException
  {
    if (stream == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "stream"));

    String str = toString(obj);
    if (str == null)
      str = "";
    if (encoding != null)
    {
      // The encoding is applied once to the whole joined string, not to each element.
      stream.print(encoding.encode(str));
    } // end if
    else
    {
      stream.print(str);
    } // end else
  } // public void marshall(OutputSource stream, Object obj)

  /**
   * This method will marshall data to a <CODE>PrintStream</CODE>, optionally
   * encoding the marshalled data.
   * @param stream The data stream to put the marshalled data on.
   * @param obj The object containing the data to be marshalled.
   * @param encoding If specified, the encoding to use for encoding marshalled data.
   * @exception IllegalValueException
   */
  public void marshall(PrintStream stream, Object obj, XmlEncoding encoding) throws IllegalValueException
  {
    if (stream == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "stream"));

    String str = toString(obj);
    if (str == null)
      str = "";
    if (encoding != null)
    {
      stream.print(encoding.encode(str));
    } // end if
    else
    {
      stream.print(str);
    } // end else
  } // end public void marshall(PrintStream stream, Object obj)

  // This method will check an array based on specified validation facets
  private boolean checkArray (Object vec, Class atr)
  {
    // The length facet is exact. With length 3, a 2-element or a 5-element array fails.
    if  (getFacetFlag(Facet.lengthCN) && (Array.getLength(vec) != getLength()))
      return false;

    for (int ndx = 0; ndx < Array.getLength(vec); ndx++)
    {
      boolean rtn;

      // Primitives are boxed through the helper because the element type's validate takes an
      // Object.
      if (atr == double.class)
        rtn = type.validate(
         JdkCompatibilityHelperFactory.get().makeDouble(Array.getDouble(vec, ndx)));
      else if (atr == int.class)
        rtn = type.validate(
         JdkCompatibilityHelperFactory.get().makeInteger(Array.getInt(vec, ndx)));
      else if (atr == char.class)
        rtn = type.validate(
         JdkCompatibilityHelperFactory.get().makeCharacter(Array.getChar(vec, ndx)));
      else if (atr == float.class)
        rtn = type.validate(
         JdkCompatibilityHelperFactory.get().makeFloat(Array.getFloat(vec, ndx)));
      else if (atr == byte.class)
        rtn = type.validate(
         JdkCompatibilityHelperFactory.get().makeByte(Array.getByte(vec, ndx)));
      else if (atr == short.class)
        rtn = type.validate(
         JdkCompatibilityHelperFactory.get().makeShort(Array.getShort(vec, ndx)));
      else if (atr == long.class)
        rtn = type.validate(
         JdkCompatibilityHelperFactory.get().makeLong(Array.getLong(vec, ndx)));
      else
        rtn = type.validate(Array.get(vec, ndx));

      // The check stops at the first element that fails, so later elements are never validated.
      if (!rtn)
        return false;
    } // end for
    return true;
  } // end checkArray

  // This method will check the elements of a collection based on specified
  // validation facets
  private boolean checkCollection (Collection col)
  {
    if (getFacetFlag(Facet.lengthCN))
    {
      // This is the same exact-length rule as for arrays: a collection of another size fails
      // before any element is checked.
      if (col.size() != getLength())
        return false;
    } // end if
    Iterator it = col.iterator();
    while (it.hasNext())
    {
      Object elem = it.next();
      if (!type.validate(elem))
        return false;
    } // end while
    return true;
  } // end checkCollection

  /**
   * This method will validate that an array conforms to specified
   * validation facets
   * @param obj The object whose data is being validated.
   * @return Returns <CODE>true</CODE> if the data is valid, <CODE>false</CODE>
   *  otherwise.
   */
  public boolean validate(Object obj)
  {
    boolean rtn = true;
    Class cls = Collection.class;

    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    // Arrays are checked before collections. Any other object, including a String, is reported as
    // invalid rather than rejected with an exception.
    if (obj.getClass().isArray())
    {
      rtn = checkArray(obj, obj.getClass().getComponentType());
    } // end if
    else if (cls.isAssignableFrom(obj.getClass()))
    {
      rtn = checkCollection((Collection)obj);
    } // end else if
    else
    {
      rtn = false;
    } // end else
    return (rtn);
  } // public boolean validate(Object obj)

  /**
   * This method returns the length facet of the array.
   * @return The length facet of the array/list.
   */
  public int getLength()
  {
    return length;
  } // getLength

  /**
   * This method will set the length facet of the list/array.
   * @param len The length of the list/array; <CODE>Integer.MAX_VALUE</CODE>
   *  clears the facet.
   */
  public void setLength (int len)
  {
    // Clearing the facet does not reset the length field, so getLength still returns the last
    // value that was set.
    if (len == Integer.MAX_VALUE)
      clearFacetFlag(Facet.lengthCN);
    else
    {
      setFacetFlag(Facet.lengthCN, true);
      length = len;
    } // end else
  } // end setLength

  /**
   * This method will return the data type of the array.
   * @return The data type the elements of the array will adhere to.
   */
  public DataType getType()
  {
    return type;
  } // end getType

  /**
   * This method will set the data type of the elements in the array.
   * @param obj The data type of the elements of the array/list.
   */
  public void setType (DataType obj)
  {
    type = obj;
  } // setType

  /**
   * This method will convert a string represent of a list to a
   *  <CODE>java.util.ArrayList<CODE> of <CODE>java.lang.Object<CODE>s.
   * @param str The string representation of an list/array.
   * @return A <CODE>java.util.ArrayList<CODE> with the string converted
   *  to <CODE>java.lang.Object<CODE>s in an <CODE>java.util.ArrayList<CODE>.
   * @exception IllegalValueException
   */
  public Object valueOf(String str) throws IllegalValueException
  {
    // The string is split on spaces and tabs, and each token is then parsed by the element type's
    // valueOf. A token that fails to parse throws, and no partial list is returned.
    Collection col = (Collection)convert(str);
    ArrayList list = new ArrayList();
    Iterator it = col.iterator();
    while (it.hasNext())
    {
      list.add(type.valueOf((String)it.next()));
    } // end while
    return list;
  } // valueOf

  /**
   * This method will determine if the specified object contains or represents any
   *  data.
   * @param obj The object being queried for data.
   * @return<BR><CODE>True</CODE> if the object contains or represents data,
   *  <CODE>False</CODE> otherwise.
   */
  public boolean hasData(Object obj)
  {
    boolean rtn = true;

    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
    // Only collections can be empty here. Every other non-null object, including a zero-length
    // array, counts as having data.
    if (obj instanceof Collection)
    {
      Collection col = (Collection)obj;
      if (col.size() < 1) rtn = false;
    } // end if
    return rtn;
  } // end hasData

  /**
   * This converts a string to a Collection (java.util.ArrayList) type
   *   containing the values in the string as separate strings.
   * @param str The string to be converted.
   * @return ArrayList representing the string data.
   * @exception IllegalValueException
   */
  public static ArrayList toListType(String str) throws IllegalValueException
  {
    if (str == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));

    String tmp;
    ArrayList rtn = new ArrayList();
    // Only space and tab separate tokens, and runs of them collapse. For example, "a  b\tc" gives
    // [a, b, c], while an empty or blank string gives an empty list. Newlines are not separators.
    StringTokenizer token = new StringTokenizer(str, " \t", false);
    while (token.hasMoreTokens())
    {
      tmp = token.nextToken();
      rtn.add(tmp);
    } // end while
    return rtn;
  } // end toListType

  /**
   * This converts a string to a Collection (java.util.ArrayList) type
   *   containing the values in the string as separate objects as defined
   *   by the passed in type.
   * @param str The string to be converted.
   * @param type The data type that the elements of the list should be
   *   converted to.
   * @return ArrayList representing the string data.
   * @exception IllegalValueException
   */
  public static ArrayList toListTypeObject(String str, DataType type) throws IllegalValueException
  {
    if (str == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));

    ArrayList rtn = new ArrayList();
    StringTokenizer token = new StringTokenizer(str, " \t", false);
    while (token.hasMoreTokens())
    {
      // Each token goes through the given type's convert. The first failure propagates and the
      // list built so far is discarded.
      rtn.add(type.convert(token.nextToken()));
    } // end while
    return rtn;
  } // end toListTypeObject

  /**
   * Converts a string to an array type (ArrayList) containing the values
   *  in the string as separate strings.
   * @param str The string to be converted.
   * @return ArrayList representing the string data.
   * @exception IllegalValueException
   */
  public Object convert(String str) throws IllegalValueException
  {
    return toListType(str);
  } // convert

  /**
   * This will convert an object to a list type.
   * @param obj The object to be converted.
   * @return ArrayList representing the object data
   */
  public static Object toObject (Object obj)
  {
    // An ArrayList is returned as the same instance. Every other input is copied into a new list.
    if (obj instanceof ArrayList)
    {
      return (obj);
    } // end if
    else
    {
      ArrayList rtn = new ArrayList ();
      if (obj instanceof Collection)
      {
        Collection col = (Collection)obj;
        rtn.addAll(col);
      } // end if
      else if (obj.getClass().isArray())
      {
        Class type = obj.getClass().getComponentType();
        Object vec = obj;
        for (int ndx = 0; ndx < Array.getLength(vec); ndx++)
        {
          if (type == double.class)
            rtn.add(
             JdkCompatibilityHelperFactory.get().makeDouble(Array.getDouble(vec, ndx)));
          else if (type == int.class)
            rtn.add(
             JdkCompatibilityHelperFactory.get().makeInteger(Array.getInt(vec, ndx)));
          else if (type == char.class)
            rtn.add(
              JdkCompatibilityHelperFactory.get().makeCharacter(Array.getChar(vec, ndx)));
          else if (type == float.class)
            rtn.add(
              JdkCompatibilityHelperFactory.get().makeFloat(Array.getFloat(vec, ndx)));
          else if (type == byte.class)
            rtn.add(
              JdkCompatibilityHelperFactory.get().makeByte(Array.getByte(vec, ndx)));
          else if (type == short.class)
            rtn.add(
              JdkCompatibilityHelperFactory.get().makeShort(Array.getShort(vec, ndx)));
          else if (type == long.class)
            rtn.add(
              JdkCompatibilityHelperFactory.get().makeLong(Array.getLong(vec, ndx)));
          else
            rtn.add(Array.get(vec, ndx));

        } // end for
      } // end else if
      else if (obj instanceof Map)
      {
        Map map = (Map)obj;
        // Only the map's values are kept, in the map's iteration order. The keys are dropped.
        rtn.addAll(map.values());
      } // end else if
      // An object that is not a collection, array or map gives an empty list.
      return (rtn);
    } // end else
  } // end toObject

  /**
   * This method will take a string and return an object.
   * @param str The string to be converted.
   * @return The converted object.
   */
  public static Object toStObject(String str)
  {
    return str;
  } // end toStObject

  /**
   * This method will test an object to determine if it is null and
   *  return <CODE>true</CODE> if it is and <CODE>false</CODE> otherwise.
   * @param data The object to be tested.
   * @return <CODE>True</CODE> if the object is null, <CODE>false</CODE> otherwise.
   */
  public static boolean isNull(Object data)
  {
    if (data == null) {
      return true;
    }
    return false;
  } // end isNull
} // end ListType
