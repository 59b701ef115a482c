package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.Regexp;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Float datatype with optional inclusive and exclusive bounds and a pattern facet. NaN in a bound
 * field means "unset".
 */
public class XmlFloat extends DataType
  {
  private final static XmlFloat singelton = new XmlFloat();

  public static DataType getInstance()
    {
    return singelton;
    }

  /**
   * The bounds are held as doubles, so a float under test is widened before comparing.
   */
  private double minInclusive = Double.NaN;
  private double minExclusive = Double.NaN;
  private double maxInclusive = Double.NaN;
  private double maxExclusive = Double.NaN;
  protected Regexp pattern = null;

  public XmlFloat()
    {
    }

  /**
   *  Construct an {@link XmlFloat XmlFloat} with a given pattern.
   *
   *@param  pat  regular expression to parse to build the {@link
   *      #pattern pattern} for this object.
   */
  public XmlFloat(String pat)
      throws IllegalValueException
    {
    setPattern(pat);
    }

  /**
   *  Construct an {@link XmlFloat XmlFloat} with a give range.
   *
   *@param  min            lowerer boundary
   *@param  max            upperer boundary
   *@param  type           defines the boundaries type (@see RangeType).
   */
  public XmlFloat(double min, double max, RangeType type)
    {
    // Any type other than InclusiveCN, including null, sets exclusive bounds.
    if (type == RangeType.InclusiveCN)
      {
      setMinInclusive(min);
      setMaxInclusive(max);
      }
    else
      {
      setMinExclusive(min);
      setMaxExclusive(max);
      }
    }

  /**
   *  Check if the object's value is valid according to the range set for this
   *  {@link #XmlFloat XmlFloat}
   *
   *@param  val  value that is checked against the range set for this {@link
   *      #XmlFloat XmlFloat}.
   *@return      <code>true</code> if the value is valid.
   */
  private boolean checkFacets(float val)
    {
    // val is widened to double for each comparison. For example, 0.1f becomes about 0.10000000149
    // and fails a maxInclusive of 0.1.
    if (getFacetFlag(Facet.minInclusiveCN))
      if (val < getMinInclusive())
        return false;
    if (getFacetFlag(Facet.maxInclusiveCN))
      if (val > getMaxInclusive())
        return false;
    if (getFacetFlag(Facet.minExclusiveCN))
      if (val <= getMinExclusive())
        return false;
    if (getFacetFlag(Facet.maxExclusiveCN))
      if (val >= getMaxExclusive())
        return false;
    // The pattern is matched against Java's float formatting, such as "1.0" for 1f and "1.0E10"
    // for 1e10f, not against the original text.
    if (getFacetFlag(Facet.patternCN))
      if (!pattern.match(String.valueOf(val)))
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
    // Only Float instances can pass. A Double or a numeric String is invalid.
    if (!(obj instanceof Float))
      return false;
    Float val = (Float)obj;
    return checkFacets(val.floatValue());
    }

  /**
   *  Get the lowest inclusive value of the range allowed for an {@link
   *  #XmlFloat XmlFloat}.
   *
   *@return    the lowest inclusive value of the range allowed for this {@link
   *      #XmlFloat Subtype}.
   */
  public double getMinInclusive()
    {
    return minInclusive;
    }

  /**
   *  Set the lowest inclusive value of the range allowed for an {@link
   *  #XmlFloat XmlFloat}.
   *
   *@param  len  the lowest inclusive value of the range allowed for this
   *      {@link #XmlFloat Subtype}.
   */
  public void setMinInclusive(double len)
    {
    // NaN clears the facet, but the previous minInclusive stays in the field.
    if (Double.isNaN(len))
      clearFacetFlag(Facet.minInclusiveCN);
    else
      {
      setFacetFlag(Facet.minInclusiveCN, true);
      minInclusive = len;
      }
    }

  /**
   *  Get the lowest exclusive value of the range allowed for an {@link
   *  #XmlFloat XmlFloat}.
   *
   *@return    the lowest exclusive value of the range allowed for this {@link
   *      #XmlFloat Subtype}..
   */
  public double getMinExclusive()
    {
    return minExclusive;
    }

  /**
   *  Set the lowest exclusive value of the range allowed for an
   *  <code>XmlFloat</code>.
   *
   *@param  len  the lowest exclusive value of the range allowed for this
   *      {@link #XmlFloat Subtype}.
   */
  public void setMinExclusive(double len)
    {
    // NaN clears the facet, but the previous minExclusive stays in the field.
    if (Double.isNaN(len))
      clearFacetFlag(Facet.minExclusiveCN);
    else
      {
      setFacetFlag(Facet.minExclusiveCN, true);
      minExclusive = len;
      }
    }

  /**
   *  Get the highest inclusive value of the range allowed for an {@link
   *  #XmlFloat XmlFloat}.
   *
   *@return    the highest inclusive value of the range allowed for this {@link
   *      #XmlFloat XmlFloat}.
   */
  public double getMaxInclusive()
    {
    return maxInclusive;
    }

  /**
   *  Set the highest inclusive value of the range allowed for an {@link
   *  #XmlFloat XmlFloat}.
   *
   *@param  len  the highest inclusive value of the range allowed for this
   *      {@link #XmlFloat XmlFloat}.
   */
  public void setMaxInclusive(double len)
    {
    // NaN clears the facet, but the previous maxInclusive stays in the field.
    if (Double.isNaN(len))
      clearFacetFlag(Facet.maxInclusiveCN);
    else
      {
      setFacetFlag(Facet.maxInclusiveCN, true);
      maxInclusive = len;
      }
    }

  /**
   *  Get the highest exclusive value of the range allowed for an {@link
   *  #XmlFloat XmlFloat}.
   *
   *@return    the highest exclusive value of the range allowed for this {@link
   *      #XmlFloat XmlFloat}.
   */
  public double getMaxExclusive()
    {
    return maxExclusive;
    }

  /**
   *  Set the highest exclusive value of the range allowed for an {@link
   *  #XmlFloat XmlFloat}.
   *
   *@param  len  the highest exclusive value of the range allowed for this
   *      {@link #XmlFloat XmlFloat}.
   */
  public void setMaxExclusive(double len)
    {
    // NaN clears the facet, but the previous maxExclusive stays in the field.
    if (Double.isNaN(len))
      clearFacetFlag(Facet.maxExclusiveCN);
    else
      {
      setFacetFlag(Facet.maxExclusiveCN, true);
      maxExclusive = len;
      }
    }

  /**
   *  Get a string representation of the pattern this object represents.
   *
   *@return    a String representation of a pattern this object represents
   */
  public String getPattern()
    {
    // pattern stays null until setPattern is called with a non-null string, and clearing the flag
    // does not reset it.
    return pattern.getPattern();
    }

  /**
   *  Set a string representation of the pattern that this object represents.
   *
   *@param  pat  a String representation of a pattern
   *@exception  IllegalValueException  thrown if unable to parse the pattern
   *      string
   */
  public void setPattern(String pat)
      throws IllegalValueException
    {
    // Null clears the facet but keeps the old Regexp object.
    if (pat == null)
      clearFacetFlag(Facet.patternCN);
    else
      {
      pattern = new Regexp(pat);
      setFacetFlag(Facet.patternCN, true);
      }
    }

  /**
   *  Converts a String object to a Float object.
   *
   *@param  str                    String object to be converted into a Float
   *      instance
   *@return                        Float instance that corresponds to the
   *      String value.
   *@exception  IllegalValueException  thrown if unable to convert to a
   *      * Float instance
   */
  public Object valueOf(String str)
      throws IllegalValueException
    {
    if (str == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
    // Float.parseFloat accepts "NaN" and "Infinity". A malformed string throws
    // IllegalValueException.
    return JdkCompatibilityHelperFactory.get().makeFloat(toFloat(str));
    }

  static public float toFloat(String str)
      throws IllegalValueException
    {
    if (str == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
    try
      {
      // parseFloat ignores surrounding whitespace and accepts forms such as "1.5f", "NaN" and
      // "Infinity".
      return Float.parseFloat(str);
      }
    catch (NumberFormatException e)
      {
      throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "float"), e);
      }
    }

  static public Float toFloatObject(Object value)
      throws IllegalValueException
    {
    if (value == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
    // A Float is returned as is. Any other object goes through toString, so Integer 5 becomes "5"
    // and then 5.0f.
    if (value instanceof Float)
      return (Float) value;
    return JdkCompatibilityHelperFactory.get().makeFloat(XmlFloat.toFloat(value.toString()));
    }

  /**
     * Converts a String object to an float Object.
     *
     * @param str String object to be converted into a Float instance.
     *
     * @return Object Float instance that corresponds to the String value.
     *
     * @throws IllegalValueException thrown if unable to convert to a Float instance.
     */
    public Object convert(String str)
        throws IllegalValueException
      {
      return JdkCompatibilityHelperFactory.get().makeFloat(toFloat(str));
      }

  /**
   * Convert float/Float data holder to Object data type.
   * @param number float value to convert.
   * @return a Float object with the same data.
   */
  static public Object toObject(float number)
    {
    return JdkCompatibilityHelperFactory.get().makeFloat(number);
    }

  /**
   * Convert int/Integer data holder to Object data type.
   * @param number int value to convert.
   * @return a Float object with the same value.
   */
  static public Object toObject(int number)
    {
    Integer val = JdkCompatibilityHelperFactory.get().makeInteger(number);
    // Ints above 2^24 lose precision, so 16777217 becomes 16777216.0f.
    return toObject(val.floatValue());
    }

  /**
   *  Convert double/Double data holder to Object data type.
   *
   *@param number double value to convert.
   *@return a Float object with the same value.
   */
  static public Object toObject(double number)
    {
    Double val = JdkCompatibilityHelperFactory.get().makeDouble(number);
    // Narrowing to float overflows large values, so 1e40 becomes Infinity.
    return toObject(val.floatValue());
    }

  /**
   * Convert long/Long data holder to Object data type.
   * @param number long value to convert.
   * @return a Float object with the same value.
   */
  static public Object toObject(long number)
    {
    Long val = JdkCompatibilityHelperFactory.get().makeLong(number);
    // Longs lose precision when narrowed, in the same way as ints above 2^24.
    return toObject(val.floatValue());
    }

  /**
   * Convert short/Short data holder to Object data type.
   * @param number short value to convert.
   * @return a Float object with the same value.
   */
  static public Object toObject(short number)
    {
    Short val = JdkCompatibilityHelperFactory.get().makeShort(number);
    return toObject(val.floatValue());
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
    if (obj instanceof Float)
      {
      Float flt = (Float) obj;
      // A NaN Float counts as holding no data.
      if (flt.isNaN())
        return false;
      else
        return true;
      }
    else
      return false;
    }

  /**
   *  Get a list of the Possible Facets for this {@link #XmlFloat XmlFloat}.
   *
   *@return    the set of possible Facets.
   */
  public static Collection getPossibleFacets()
    {
    ArrayList rtn = new ArrayList();
    rtn.add(Facet.minInclusiveCN);
    rtn.add(Facet.maxInclusiveCN);
    rtn.add(Facet.minExclusiveCN);
    rtn.add(Facet.maxExclusiveCN);
    rtn.add(Facet.patternCN);
    return rtn;
    }

  static public boolean isNull(float data)
    {
    if (Float.isNaN(data) == true)
      return true;
    else
      return false;
    }

  /**
   * Only facets whose flag is set are reported. Bounds are boxed as Double and the pattern as its
   * source string.
   */
  public Collection getFacets()
    {
    ArrayList rtn = new ArrayList();
    if (getFacetFlag(Facet.maxInclusiveCN))
      rtn.add(new Constraint(Facet.maxInclusiveCN, JdkCompatibilityHelperFactory.get().makeDouble(getMaxInclusive())));
    if (getFacetFlag(Facet.minInclusiveCN))
      rtn.add(new Constraint(Facet.minInclusiveCN, JdkCompatibilityHelperFactory.get().makeDouble(getMinInclusive())));
    if (getFacetFlag(Facet.minExclusiveCN))
      rtn.add(new Constraint(Facet.minExclusiveCN, JdkCompatibilityHelperFactory.get().makeDouble(getMinExclusive())));
    if (getFacetFlag(Facet.maxExclusiveCN))
      rtn.add(new Constraint(Facet.maxExclusiveCN, JdkCompatibilityHelperFactory.get().makeDouble(getMaxExclusive())));
    if (getFacetFlag(Facet.patternCN))
      rtn.add(new Constraint(Facet.patternCN, getPattern()));
    return rtn;
    }

  public void setFacet(Facet fct, Object value)
      throws IllegalValueException
    {
    // Bounds accept any Number through doubleValue, and a NaN value clears that bound.
    if ((fct == Facet.minInclusiveCN) && (value instanceof Number))
      {
      Number tmp = (Number)value;
      setMinInclusive(tmp.doubleValue());
      }
    else if ((fct == Facet.maxInclusiveCN) && (value instanceof Number))
      {
      Number tmp = (Number)value;
      setMaxInclusive(tmp.doubleValue());
      }
    else if ((fct == Facet.minExclusiveCN) && (value instanceof Number))
      {
      Number tmp = (Number)value;
      setMinExclusive(tmp.doubleValue());
      }
    else if ((fct == Facet.maxExclusiveCN) && (value instanceof Number))
      {
      Number tmp = (Number)value;
      setMaxExclusive(tmp.doubleValue());
      }
    else if ((fct == Facet.patternCN) && (value instanceof String))
      setPattern((String)value);
    else
      {
      throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(),
          getClass().getName()));
      }
    }

  }
