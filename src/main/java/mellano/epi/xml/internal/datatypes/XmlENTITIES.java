package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.Regexp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

/**
 * List datatype whose items are XmlENTITY values, with optional minLength and maxLength facets on
 * the number of items and an optional pattern facet on the list's space-separated text.
 */
public class XmlENTITIES extends ListType
  {
  /**
   * Integer.MIN_VALUE and Integer.MAX_VALUE act as "unset" markers; the facet flags, not these
   * fields, decide whether a bound is enforced.
   */
  private int       minLength = Integer.MIN_VALUE;
  private int       maxLength = Integer.MAX_VALUE;
  private Regexp    pattern = null;

  /**
   * Shared instance. Setting facets on it changes it for every caller of getInstance.
   */
  private final static XmlENTITIES singelton = new XmlENTITIES();

  public static DataType getInstance()
    {
    return singelton;
    }

  public XmlENTITIES()
    {
    // Each instance gets its own XmlENTITY item type.
    setType(new XmlENTITY());
    }

  public XmlENTITIES(int len)
    {
    setType(new XmlENTITY());
    setLength(len);
    }

  public XmlENTITIES(int min, int max)
    {
    setType(new XmlENTITY());
    setMinLength(min);
    setMaxLength(max);
    }

  /**
   * Array.getLength works for primitive arrays as well as object arrays.
   */
  private boolean checkArray(Object array)
    {
    if ((getFacetFlag(Facet.minLengthCN)) && (Array.getLength(array) < getMinLength()))
      return false;
    if ((getFacetFlag(Facet.maxLengthCN)) && (Array.getLength(array) > getMaxLength()))
      return false;
    return true;
    }

  private boolean checkCollection(Collection collection)
    {
    if ((getFacetFlag(Facet.minLengthCN)) && (collection.size() < getMinLength()))
      return false;
    if ((getFacetFlag(Facet.maxLengthCN)) && (collection.size() > getMaxLength()))
      return false;
    return true;
    }

  /**
   *  Check if the object's value is Valid, taking into account all the
   *  declared constraints.
   *
   *@param  obj  the value to validate.
   *@return      <code>true</code> if the object's value is Valid.
   */
  public boolean validate(Object obj)
    {
    boolean rtn = false;

    // Null is rejected with an exception rather than reported as invalid.
    if (obj == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
    // Only arrays and Collections can pass. Any other object, including a String, is invalid here.
    if (obj.getClass().isArray())
      rtn = checkArray(obj);
    else if (Collection.class.isAssignableFrom(obj.getClass()))
      rtn = checkCollection((Collection)obj);
    else
      rtn = false;
    // The pattern is matched against the space-separated text of the items; an empty list is "".
    if (rtn && getFacetFlag(Facet.patternCN))
      {
      String text = toString(obj);
      rtn = pattern.match(text == null ? "" : text);
      }
    // super.validate is reached only after the length and pattern facets pass.
    if (rtn)
      return super.validate(obj);
    return rtn;
    }

  /**
   *  Get the lowest possible length of a list.
   *
   *@return    the lowest List length.
   */
  public int getMinLength()
    {
    return minLength;
    }

  /**
   *  Set the lowest possible length of a list.
   *
   *@param  len  the lowest List length for this type.
   *      <code>Integer.MIN_VALUE</code> clears the facet.
   */
  public void setMinLength(int len)
    {
    // Clearing leaves the old minLength in the field, so getMinLength can still return it with the
    // flag off.
    if (len == Integer.MIN_VALUE)
      clearFacetFlag(Facet.minLengthCN);
    else
      {
      setFacetFlag(Facet.minLengthCN, true);
      minLength = len;
      }
    }

  /**
   *  Get the highest possible length of a list.
   *
   *@return    the highest List length.
   */
  public int getMaxLength()
    {
    return maxLength;
    }

  /**
   *  Set the highest possible length of a list.
   *
   *@param  len  the highest List length for this type.
   *      <code>Integer.MAX_VALUE</code> clears the facet.
   */
  public void setMaxLength(int len)
    {
    // Clearing leaves the old maxLength in the field, so getMaxLength can still return it with the
    // flag off.
    if (len == Integer.MAX_VALUE)
      clearFacetFlag(Facet.maxLengthCN);
    else
      {
      setFacetFlag(Facet.maxLengthCN, true);
      maxLength = len;
      }
    }

  /**
   *  Get a list of the Possible Facets for this type.
   *
   *@return    the set of possible Facets.
   */
  public static Collection getPossibleFacets()
    {
    ArrayList rtn = new ArrayList();
    rtn.add(Facet.minLengthCN);
    rtn.add(Facet.maxLengthCN);
    rtn.add(Facet.patternCN);
    return rtn;
    }

  static public ArrayList toENTITIES(String str)
      throws IllegalValueException
    {
    return ListType.toListType(str);
    }

  static public ArrayList toENTITIESObject(Object value)
      throws IllegalValueException
    {
    if (value == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
    // Non-null values are converted through toString and then parsed by ListType.toListType.
    return toENTITIES(value.toString());
    }

  static public Object toObject(Object obj)
    {
    return ListType.toObject(obj);
    }

  static public boolean isNull(Object data)
    {
    if (data == null)
      return true;
    else
      return false;
    }

  /**
   * Only facets whose flag is set are reported, the lengths boxed as Integers.
   */
  public Collection getFacets()
    {
    ArrayList rtn = new ArrayList();
    if (getFacetFlag(Facet.maxLengthCN))
      rtn.add(new Constraint(Facet.maxLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMaxLength())));
    if (getFacetFlag(Facet.minLengthCN))
      rtn.add(new Constraint(Facet.minLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMinLength())));
    if (getFacetFlag(Facet.patternCN))
      rtn.add(new Constraint(Facet.patternCN, pattern.getPattern()));
    return rtn;
    }

  public void setFacet(Facet fct, Object value)
      throws IllegalValueException
    {
    // Any Number is accepted and truncated by intValue, so 2.9 becomes 2.
    if ((fct == Facet.minLengthCN) && (value instanceof Number))
      {
      Number tmp = (Number)value;
      setMinLength(tmp.intValue());
      }
    else if ((fct == Facet.maxLengthCN) && (value instanceof Number))
      {
      Number tmp = (Number)value;
      setMaxLength(tmp.intValue());
      }
    else if ((fct == Facet.patternCN) && (value instanceof String))
      {
      pattern = new Regexp((String)value);
      setFacetFlag(Facet.patternCN, true);
      }
    else
      {
      // Any other facet, or a value of the wrong type, is rejected.
      throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(),
          getClass().getName()));
      }
    }

  }
