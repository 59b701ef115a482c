/*
 * Reads and writes one public field of a class on behalf of an attribute accessor, and turns every
 * reflection failure into a BadAccessException that names the object's class and the attribute.
 * The constructor resolves the field once by the attribute's name. get boxes primitives by way of
 * the typed getters. set, and setInt, fall back to converting the value into an enum constant
 * through the field type's static valueOf when direct assignment fails. Every setter checks
 * readOnly before it touches the field, and toString(Object) renders the current value as text.
 */
package mellano.epi.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * FieldAttribute is the java.lang.reflect.Field implementation of AttributeAccessor.
 */
class FieldAttribute extends AttributeAccessor
{
  /**
   * Resolved once in the constructor; every read, write and modifier query goes through it.
   */
  private Field field = null;

  /**
   * When true, every setter throws BadAccessException before the field is touched.
   */
  private boolean readOnly = false; 
  
  /**
   * Constructs attribute.
   * @param a Attribute meta data
   * @param cls Class on which attribute resides
   * @throws NoSuchFieldException if field doesn't exist
   * @throws SecurityException if access confirmation can not
   * be obtained. In other words, a security manager has 
   * prohibited access to the field.
   */
  FieldAttribute(Attribute a, Class cls)
    throws NoSuchFieldException, SecurityException
  {
    super( a );
    // getField finds only public fields, inherited ones included, so a missing or non-public name
    // ends construction with NoSuchFieldException.
    field = cls.getField( a.getName() );
  }
  public Object get(Object obj)
  {
    try
    {
      // Non-primitive attributes, and those flagged as arrays, are read directly; only scalar
      // primitives take the boxing branches below.
      if(!isPrimitive() || isArray())
        return field.get(obj);

      // Each primitive is read through its typed getter and boxed by the compatibility helper; for
      // example, an int field holding 7 yields an Integer of 7.
      if(getType() == Integer.TYPE)
        return JdkCompatibilityHelperFactory.get().makeInteger(getInt(obj));

      if(getType() == Short.TYPE)
        return JdkCompatibilityHelperFactory.get().makeShort(getShort(obj));

      if(getType() == Byte.TYPE)
        return JdkCompatibilityHelperFactory.get().makeByte(getByte(obj));

      if(getType() == Float.TYPE)
        return JdkCompatibilityHelperFactory.get().makeFloat(getFloat(obj));

      if(getType() == Long.TYPE)
        return JdkCompatibilityHelperFactory.get().makeLong(getLong(obj));

      if(getType() == Double.TYPE)
        return JdkCompatibilityHelperFactory.get().makeDouble(getDouble(obj));

      if(getType() == Character.TYPE)
        return JdkCompatibilityHelperFactory.get().makeCharacter(getChar(obj));

      // A boolean maps to one of the two shared Boolean constants rather than a new wrapper.
      if(getType() == Boolean.TYPE)
				return getBoolean(obj) ? Boolean.TRUE : Boolean.FALSE;
      // Reached only for a primitive type that none of the checks above matched.
      return field.get(obj);
    }
    catch(Exception ex)
    {
      // The reflection cause is kept, with class and attribute name as the message.
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public void set(Object obj, Object val)
  {
    if ( readOnly )
      throw new BadAccessException("set " + obj.getClass().getName() 
                                   + "." + atr.getName());
    try
    {
      // Field.set unwraps a boxed value for a primitive field and throws IllegalArgumentException
      // on a type mismatch, which leads into the catch.
      field.set(obj, val);
    }
    catch(Exception ex)
    {
      // Only a String written to an enum attribute gets a second try; setting "RED", for instance,
      // calls the type's valueOf(String) and stores its result.
      if (isEnum() && val.getClass() == String.class)
        setEnum(obj, val);
      else
        throw new BadAccessException(obj.getClass().getName() + "." 
                                   + atr.getName() + " " + ex.getMessage(), ex);
    }
  }

  /**
   * Converts val by calling the attribute type's static valueOf with val as the only argument,
   * then stores the result in the field.
   */
  private void setEnum(Object obj, Object val)
  {
	  Object[] args = new Object[1];
	  args[0] = val;
    try {
      Class[] parms = new Class[1];
      parms[0] = val.getClass();
      Method cvt;
			// getMethod matches the parameter type exactly against the value's runtime class, so a
			// String needs valueOf(String) and an Integer needs valueOf(Integer).
			cvt = getType().getMethod("valueOf",parms);
		  // The method is static, so the receiver passed is null.
		  Object rtn = cvt.invoke(null,args);
      // A null result counts as an unknown constant; this exception is caught just below and
      // wrapped again.
      if (rtn == null)
        throw new BadAccessException(Msg.def.get(Msg.expBadEnumCN) + " " +
          cvt.getDeclaringClass().getName() + "."  +
          val.toString());
          
		  field.set(obj, rtn);
    } catch (Exception ex) {
		  // This message names the object's class, not the enum type.
		  throw new BadAccessException(obj.getClass().getName() + ".valueOf " + ex.getMessage(), ex);
    }
  }

  /**
   * Like the other typed getters, this fails if the field's type cannot be widened to the
   * requested primitive.
   */
  public boolean getBoolean(Object obj)
  {
    try
    {
      return field.getBoolean(obj);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public long getLong(Object obj)
  {
    try
    {
      return field.getLong(obj);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public byte getByte(Object obj)
  {
    try
    {
      return field.getByte(obj);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public char getChar(Object obj)
  {
    try
    {
      return field.getChar(obj);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public double getDouble(Object obj)
  {
    try
    {
      return field.getDouble(obj);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public float getFloat(Object obj)
  {
    try
    {
      return field.getFloat(obj);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public int getInt(Object obj)
  {
    try
    {
      return field.getInt(obj);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public short getShort(Object obj)
  {
    try
    {
      return field.getShort(obj);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public void setBoolean(Object obj, boolean val)
  {
    // Unlike set, the typed setters start the read-only message with localized text.
    if ( readOnly )
      throw new BadAccessException(Msg.def.get(Msg.expReadOnlyCN)
        + obj.getClass().getName() + "." + atr.getName());
    try
    {
      field.setBoolean(obj, val);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public void setByte(Object obj, byte val)
  {
    if ( readOnly )
      throw new BadAccessException(Msg.def.get(Msg.expReadOnlyCN)
        + obj.getClass().getName() + "." + atr.getName());
    try
    {
      field.setByte(obj, val);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public void setChar(Object obj, char val)
  {
    if ( readOnly )
      throw new BadAccessException(Msg.def.get(Msg.expReadOnlyCN)
        + obj.getClass().getName() + "." + atr.getName());
    try
    {
      field.setChar(obj, val);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public void setDouble(Object obj, double val)
  {
    if ( readOnly )
      throw new BadAccessException(Msg.def.get(Msg.expReadOnlyCN)
        + obj.getClass().getName() + "." + atr.getName());
    try
    {
      field.setDouble(obj, val);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  public void setFloat(Object obj, float val)
  {
    if ( readOnly )
      throw new BadAccessException(Msg.def.get(Msg.expReadOnlyCN)
        + obj.getClass().getName() + "." + atr.getName());
    try
    {
      field.setFloat(obj, val);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }

  public void setInt(Object obj, int val)
  {
    if ( readOnly )
      throw new BadAccessException(Msg.def.get(Msg.expReadOnlyCN)
        + obj.getClass().getName() + "." + atr.getName());
    try
    {
      field.setInt(obj, val);
    }
    catch(Exception ex)
    {
      // Any failure on an enum attribute retries with the int boxed as an Integer, so the enum
      // type must offer valueOf(Integer); other attributes get the cause's message appended.
      if (isEnum())
        setEnum(obj, JdkCompatibilityHelperFactory.get().makeInteger(val));
      else
        throw new BadAccessException(obj.getClass().getName() + "." 
                                   + atr.getName() + " " + ex.getMessage(), ex);
    }
  }

  public void setLong(Object obj, long val)
  {
    if ( readOnly )
      throw new BadAccessException(Msg.def.get(Msg.expReadOnlyCN)
        + obj.getClass().getName() + "." + atr.getName());
    try
    {
      field.setLong(obj, val);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }

  public void setShort(Object obj, short val)
  {
    if ( readOnly )
      throw new BadAccessException(Msg.def.get(Msg.expReadOnlyCN)
        + obj.getClass().getName() + "." + atr.getName());
    try
    {
      field.setShort(obj, val);
    }
    catch(Exception ex)
    {
      throw new BadAccessException(obj.getClass().getName() + "." + atr.getName(), ex);
    }
  }
  /**
   * This can be a superclass of the class passed to the constructor, because getField also finds
   * inherited fields.
   */
  public Class getDeclaringClass()
  {
    return field.getDeclaringClass();
  }
  public String toString()
  {
    // Names the attribute's type, not any instance's value.
    return getType().getName();
  }
  public String toString(Object obj)
  {
    String rtn = "";
    try
    {
      // Each primitive is formatted from its typed getter; for example, a double field holding 2.5
      // gives "2.5".
      if ( getType() == Double.TYPE )
        rtn = Double.toString(getDouble(obj));
      else if ( getType() == Float.TYPE )
        rtn = Float.toString(getFloat(obj));
      else if ( getType() == Integer.TYPE )
        rtn = Integer.toString(getInt(obj));
      else if ( getType() == Boolean.TYPE )
      {
        if (getBoolean(obj))
          rtn = "true";
        else
          rtn = "false";
      }
      else if ( getType() == Character.TYPE )
      {
        // Only char is boxed first, and its one-character string is taken from the wrapper.
        Character c = JdkCompatibilityHelperFactory.get().makeCharacter(getChar(obj));
        rtn = c.toString();
      }
      else if ( getType() == Short.TYPE )
        rtn = Short.toString(getShort(obj));
      else if ( getType() == Long.TYPE )
        rtn = Long.toString(getLong(obj));
      else if ( getType() == Byte.TYPE )
      	rtn = Byte.toString(getByte(obj));
      else {
         // All other types go through get, and a null value leaves the empty string.
         Object o = get(obj);
         try {
           if (o != null)
          	rtn = o.toString();
         } catch (NullPointerException npe) {
          // A NullPointerException raised by the value's own toString also yields the empty
          // string.
          rtn = "";
         }
      }
    }
    catch (Exception ex)
    {
      // Any other failure, including a BadAccessException from the getters, is wrapped once more
      // with the cause's message.
      throw new BadAccessException(obj.getClass().getName() + "." 
                                  + atr.getName() + " " + ex.getMessage(), ex);
    }
    return rtn;
  }
  public boolean isFinal()
  {
    // This reads the field's declared modifiers, not readOnly.
    return Modifier.isFinal(field.getModifiers());
  }
  public boolean isStatic()
  {
    return Modifier.isStatic(field.getModifiers());
  }
}
