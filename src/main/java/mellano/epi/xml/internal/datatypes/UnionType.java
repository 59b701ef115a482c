package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.SimpleType;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

// A simple type whose values may be of any of several member types
public class UnionType implements SimpleType
{
  /**
   * The shared instance starts with no member types, so it validates nothing.
   */
  private static final UnionType singelton = new UnionType();
  private LinkedList  typeList = null;
  private String schemaTypeName = null;

  /**
   * This method returns the Singelton instance of a UnionType.
   * @return The Singelton instance.
   */
  public static SimpleType getInstance()
  {
    return singelton;
  } // end getInstance

  public UnionType()
  {
    super();
    typeList = new LinkedList();
  }

  public UnionType(SimpleType one, SimpleType two)
  {
    super();
    typeList = new LinkedList();
    addType(one);
    addType(two);
  }

  /**
   * Unlike addType, this takes the collection as given, with no null or duplicate filtering.
   */
  public UnionType(Collection col)
  {
    super();
    typeList = new LinkedList();
    typeList.addAll(col);
  } // end constructor

  public String getSchemaTypeName()
  {
    return schemaTypeName;
  } // end getSchemaTypeName

  public void setSchemaTypeName(String name)
  {
    schemaTypeName = name;
  } // end setSchemaTypeName

  /**
   * The first member in list order that validates wins, so the order of typeList decides which
   * type formats a value.
   */
  protected SimpleType findActive(Object obj)
  {
    Iterator it = typeList.iterator();
    while (it.hasNext())
    {
      SimpleType elem = (SimpleType)it.next();
      if (elem.validate(obj))
      {
        return (elem);
      } // end if
    } // end while
    return null;
  } // findActive

  public String toString (Object obj)
  {
    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    // A string is offered to each member's convert in turn. Any Throwable moves on to the next
    // member.
    if (obj instanceof String)
    {
      String str = (String)obj;
      Iterator it = typeList.iterator();
      while (it.hasNext())
      {
        SimpleType type = (SimpleType)it.next();
        try
        {
          return type.toString(type.convert(str));
        } // end try
        catch (Throwable err)
        {
        } // end catch
      } // end while
    } // end if
    else
    {
      SimpleType type = findActive(obj);
      if (type != null)
        return type.toString(obj);
    } // end else
    // If no member accepts the value, the result is an empty string rather than an exception.
    return "";
  } // public String toString(Object obj)

  public void marshall(PrintStream stream, Object obj, XmlEncoding encoding)throws IllegalValueException
  {
    if (stream == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "stream"));

    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    if (obj instanceof String)
    {
      String str = (String)obj;
      Iterator it = typeList.iterator();
      while (it.hasNext())
      {
        SimpleType type = (SimpleType)it.next();
        Object typedObj;
        try
        {
          // The value is converted before anything is written. If every member fails to convert,
          // an IllegalValueException is raised.
          typedObj = type.convert(str);
        } // end try
        catch (Throwable err)
        {
          continue;
        } // end catch
        type.marshall(stream, typedObj, encoding);
        return;
      } // end while
      throw new IllegalValueException(
       Msg.def.get(Msg.errConvertCN, str, "UnionType"));
    } // end if
    else
    {
      SimpleType type = findActive(obj);
      // A non-string value that no member validates is silently not written.
      if (type != null)
        type.marshall(stream, obj, encoding);
    } // end else
  } // public void marshall(PrintStream stream, Object obj)

  public void marshall(OutputSource stream, Object obj, XmlEncoding encoding)throws IllegalValueException
  {
    if (stream == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "stream"));

    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    if (obj instanceof String)
    {
      String str = (String)obj;
      Iterator it = typeList.iterator();
      while (it.hasNext())
      {
        SimpleType type = (SimpleType)it.next();
        Object typedObj;
        try
        {
          // The same rule applies as for PrintStream: the first member whose convert succeeds
          // writes the value, and if none does, an IllegalValueException is raised.
          typedObj = type.convert(str);
        } // end try
        catch (Throwable err)
        {
          continue;
        } // end catch
        type.marshall(stream, typedObj, encoding);
        return;
      } // end while
      throw new IllegalValueException(
       Msg.def.get(Msg.errConvertCN, str, "UnionType"));
    } // end if
    else
    {
      SimpleType type = findActive(obj);
      if (type != null)
        type.marshall(stream, obj, encoding);
    } // end else
  } // end public void marshall(OutputSource stream, Object obj)

  public void setFacets (Collection col) throws IllegalValueException
  {
  }

  public Collection getFacets() {return (new ArrayList());}
  public Collection getPossibleFacets(){return (new ArrayList());}

  public boolean validate(Object obj)
  {
    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    Iterator it = typeList.iterator();
    while (it.hasNext())
    {
      SimpleType elem = (SimpleType)it.next();
      if (elem.validate(obj))
        return true;
    } // end while
    return false;
  } // validate

  /**
   * This method returns a collection of DataTypes.
   * @return Returns a collection of DataTypes.
   */
  public Collection getType()
  {
    // This returns the live internal list, so changes made through it change the union.
    return typeList;
  } // end getType

  /**
   * This method will set the data types in the union.
   * @return boolean succeeded
   *
   * @param col A collection of datatypes that represent the union.
   */
  public boolean setType(Collection col)
  {
    // This appends to the existing members rather than replacing them, and duplicates are not
    // filtered.
    return (typeList.addAll(col));
  } // end setType

  /**
   * This method add a data types to the union.
   * @return boolean succeeded
   *
   * @param obj The datatypes to be added to the union.
   */
  public boolean addType(SimpleType obj)
  {
    boolean rtn = false;

    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    // A type already present, by equals, is not added again, and false is returned.
    if (!typeList.contains(obj))
      rtn = typeList.add(obj);

    return (rtn);
  } // end addType

  /**
   * This method will delete a data type from the union.
   * @return boolean succeeded
   *
   * @param obj The datatypes to be deleted from the union.
   */
  public boolean delType(SimpleType obj)
  {
    boolean rtn = false;
    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    if (typeList.contains(obj))
    {
      // Only one occurrence is removed, which matters if duplicates came in through the
      // constructor or setType.
      rtn = typeList.remove(obj);
    } // end if
    return (rtn);
  } // end delType

  public Object valueOf (String str) throws IllegalValueException
  {
    return null;
  } // valueOf

  public boolean hasData(Object obj)
  {
    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));

    Iterator it = typeList.iterator();
    while (it.hasNext())
    {
      SimpleType elem = (SimpleType)it.next();
      if (elem.hasData(obj))
        return true;
    } // end while
    return false;
  }  // end hasData

  /**
   * The facet is pushed to every member. Members that reject it with IllegalValueException are
   * skipped quietly.
   */
  public void setFacet(Facet fct, Object value)
  {
    Iterator it = typeList.iterator();
    while (it.hasNext())
    {
      SimpleType elem = (SimpleType)it.next();
      try
      {
        elem.setFacet(fct, value);
      } // end try
      catch (IllegalValueException err)
      {
      } // end catch
    } // end while
  }

  public static Object toStObject(String str)
  {
    return str;
  } // end toStObject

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

  public static Object toUnionType(String str) throws IllegalValueException
  {
    return str;
  } // end toUnionType

  public Object convert(String str) throws IllegalValueException
  {
    Iterator it = typeList.iterator();
    while (it.hasNext())
    {
      SimpleType elem = (SimpleType)it.next();
      // Unlike toString and marshall, only IllegalValueException moves on to the next member here.
      // Other exceptions propagate.
      try
      {
        return (elem.convert(str));
      } // end try
      catch (IllegalValueException err)
      {
      } // end catch
    } // end while
    // This is thrown only after every member has failed to convert, including when the union has
    // no members.
    throw new IllegalValueException(
     Msg.def.get(Msg.errConvertCN, str, "UnionType"));
  } // convert
} // end class UnionType
