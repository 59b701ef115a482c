/*
 * Reads and writes an attribute's value on objects in two levels. find returns one shared accessor
 * per Attribute from a static cache. That accessor forwards each get or set to a delegate, a
 * MethodAttribute built by makeAccessor and kept in its methods map. The delegate is built for the
 * object's runtime class, or for the declaring class when the attribute is static. setToDefault
 * and setToUnknown pick a value from the attribute type before setting it. The is... queries pass
 * the type to AttributeType.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.ListSet;
import mellano.epi.util.UniqueList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AttributeAccessor {

  /**
   * Boxed values written by setToDefault and setToUnknown; the unknown int is Integer.MIN_VALUE +
   * 1 and the unknown double is NaN.
   */
  private static final Integer defInteger =
      JdkCompatibilityHelperFactory.get().makeInteger(0);
  private static final Integer unkInteger =
      JdkCompatibilityHelperFactory.get().makeInteger(Integer.MIN_VALUE + 1);
  private static final Short defShort =
      JdkCompatibilityHelperFactory.get().makeShort((short) 0);
  private static final Byte defByte =
      JdkCompatibilityHelperFactory.get().makeByte((byte) 0);
  private static final Float defFloat =
      JdkCompatibilityHelperFactory.get().makeFloat(0.0F);
  private static final Long defLong =
      JdkCompatibilityHelperFactory.get().makeLong(0L);
  private static final Double defDouble =
      JdkCompatibilityHelperFactory.get().makeDouble(0.0);
  private static final Double unkDouble =
      JdkCompatibilityHelperFactory.get().makeDouble(Double.NaN);
  private static final Character defCharacter =
      JdkCompatibilityHelperFactory.get().makeCharacter(((char) 0));

  protected final Attribute atr;
  
  /**
   * Maps a class to its delegate for this attribute, filled lazily by getDelegate.
   */
  protected Map methods = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
  /**
   * Shared accessors keyed by Attribute, so lookups go through Attribute.equals (declaring class
   * and rank) and Attribute.hashCode (type and name).
   */
  private static Map cache = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();

  protected AttributeAccessor(Attribute attribute) {
    atr = attribute;
  }

  /**
   * Both arguments must be non-null and c must not be an interface; an unknown name throws instead
   * of returning null, so the result is never null.
   */
  public static AttributeAccessor find(Class c, String name) {
    AttributeAccessor retval = null;
    if (c != null && name != null) {
      if (c.isInterface()) {
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expIsInterfaceCN, c.getName(),
            "find"));
      }

      Attribute atr = Attribute.getAttribute(c, name);

      if (atr == null) {
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expCouldNotFindCN, name, c.getName()));
      }

      retval = findNoCheck(atr);
    }
    else {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullClassCN));
    }

    return retval;
  }

  public static AttributeAccessor find(Attribute atr) {
    if (atr == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "atr"));
    }

    return findNoCheck(atr);
  }

  /**
   * Creates the shared accessor for atr on first request and caches it for later calls.
   */
  private static AttributeAccessor findNoCheck(Attribute atr) {
    AttributeAccessor retval = (AttributeAccessor) cache.get(atr);

    if (retval == null) {
      retval = new AttributeAccessor(atr);
      cache.put(atr, retval);
    }
    return retval;
  }

  /**
   * One accessor per attribute, in the rank order of Attribute.getAttributes; data path attributes
   * are not in that array and so get none here.
   */
  public static Collection findAttributes(Class c) {
    if (c == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullClassCN));
    }
    if (c.isInterface()) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expIsInterfaceCN, c.getName(),
          "findAttributes"));
    }
    ArrayList rtn = new ArrayList();
    Attribute[] atrs = Attribute.getAttributes(c);
    for (int i = 0; i < atrs.length; i++) {
      rtn.add(AttributeAccessor.find(atrs[i]));
    }
    return rtn;
  }

  /**
   * Builds the delegate for class c. A SecurityException becomes a BadAccessException. A
   * NoSuchMethodException means c lacks the attribute's methods and is reported as an
   * inconsistency between c and the declaring class.
   */
  AttributeAccessor makeAccessor(Class c) {
    String name = atr.getName();
    try {
      AttributeAccessor retval = new MethodAttribute(atr, c);
      return retval;
    }
    catch (SecurityException se) {
      throw new BadAccessException(Msg.def.get(Msg.expBadAccessExceptionCN,
          c.getName(), name), se);
    }
    catch (NoSuchMethodException nsme) {
      String msg = Msg.def.get(Msg.expInconsistentClassCN, c.getName(),
          atr.getDeclaringClass().getName());
      throw new EpiIllegalArgumentException(msg, nsme);
    }
  }

  /**
   * For static attributes this method always uses the declaring class and never reads o. Instance
   * attributes need a non-null o and get one delegate per runtime class, so each subclass gets its
   * own.
   */
  private AttributeAccessor getDelegate(Object o) {
    Class c;
    if (atr.isStatic()) {
      c = atr.getDeclaringClass();
    }
    else {
      c = o.getClass();
    }
    AttributeAccessor aa = (AttributeAccessor) methods.get(c);
    if (aa == null) {
      aa = makeAccessor(c);
      methods.put(c, aa);
    }
    return aa;
  }

  /**
   * Each typed getter and setter resolves the delegate for o and repeats the call on it.
   */
  public Object get(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.get(o);
  }

  public boolean getBoolean(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.getBoolean(o);
  }

  public byte getByte(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.getByte(o);
  }

  public char getChar(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.getChar(o);
  }

  public double getDouble(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.getDouble(o);
  }

  public float getFloat(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.getFloat(o);
  }

  public int getInt(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.getInt(o);
  }

  public long getLong(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.getLong(o);
  }

  public short getShort(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.getShort(o);
  }

  public void set(Object o, Object val) {
    AttributeAccessor aa = getDelegate(o);
    aa.set(o, val);
  }

  public void setBoolean(Object o, boolean b) {
    AttributeAccessor aa = getDelegate(o);
    aa.setBoolean(o, b);
  }

  public void setByte(Object o, byte b) {
    AttributeAccessor aa = getDelegate(o);
    aa.setByte(o, b);
  }

  public void setChar(Object o, char c) {
    AttributeAccessor aa = getDelegate(o);
    aa.setChar(o, c);
  }

  public void setDouble(Object o, double d) {
    AttributeAccessor aa = getDelegate(o);
    aa.setDouble(o, d);
  }

  public void setFloat(Object o, float f) {
    AttributeAccessor aa = getDelegate(o);
    aa.setFloat(o, f);
  }

  public void setInt(Object o, int i) {
    AttributeAccessor aa = getDelegate(o);
    aa.setInt(o, i);
  }

  public void setLong(Object o, long l) {
    AttributeAccessor aa = getDelegate(o);
    aa.setLong(o, l);
  }

  public void setShort(Object o, short s) {
    AttributeAccessor aa = getDelegate(o);
    aa.setShort(o, s);
  }

  /**
   * A primitive, non-array attribute gets a boxed zero or false of its type, e.g. 0 for an int and
   * char 0 for a char. Arrays, objects and unlisted primitive types get null. The type is taken
   * from the delegate, not from this accessor.
   */
  public void setToDefault(Object o) {
    AttributeAccessor aa = getDelegate(o);
    boolean isPrimitive = aa.isPrimitive();
    boolean isArray = aa.isArray();
    Class type = aa.getType();
    if (isPrimitive && !isArray) {
      if (type == Integer.TYPE) {
        aa.set(o, defInteger);
      }
      else if (type == Short.TYPE) {
        aa.set(o, defShort);
      }
      else if (type == Byte.TYPE) {
        aa.set(o, defByte);
      }
      else if (type == Float.TYPE) {
        aa.set(o, defFloat);
      }
      else if (type == Long.TYPE) {
        aa.set(o, defLong);
      }
      else if (type == Double.TYPE) {
        aa.set(o, defDouble);
      }
      else if (type == Character.TYPE) {
        aa.set(o, defCharacter);
      }
      else if (type == Boolean.TYPE) {
        aa.set(o, Boolean.FALSE);
      }
      else {
        aa.set(o, null);
      }
    }
    else {
      aa.set(o, null);
    }
  }

  /**
   * Only int and double have an unknown value; other primitive types throw. A ListSet type, tested
   * first, gets a new UniqueList, and any other List type gets a new ArrayList. All other object
   * types get null.
   */
  public void setToUnknown(Object o) {
    AttributeAccessor aa = getDelegate(o);
    boolean isPrimitive = aa.isPrimitive();
    Class type = aa.getType();
    if (isPrimitive) {
      if (type == Integer.TYPE) {
        aa.set(o, unkInteger);
      }
      else if (type == Double.TYPE) {
        aa.set(o, unkDouble);
      }
      else {
        String msg = Msg.def.get(Msg.expNoUnknownValCN, type.getName());
        throw new EpiIllegalArgumentException(msg);
      }
    }
    else {
      if (ListSet.class.isAssignableFrom(type)) {
        aa.set(o, new UniqueList());
      }
      else if (List.class.isAssignableFrom(type)) {
        aa.set(o, new ArrayList());
      }
      else {
        aa.set(o, null);
      }
    }
  }

  /**
   * Forwards to the delegate's toString(Object) for o.
   */
  public String toString(Object o) {
    AttributeAccessor aa = getDelegate(o);
    return aa.toString(o);
  }

  public String getName() {
    return atr.getName();
  }

  public Class getType() {
    return atr.getType();
  }

  /**
   * These type queries use the attribute's declared type from atr, not the delegate's.
   */
  public boolean isArray() {
    return AttributeType.isArray(getType());
  }

  public boolean isEpiPrimitive() {
    return AttributeType.isEpiPrimitive(getType());
  }

  public boolean isObject() {
    return AttributeType.isObject(getType());
  }

  public boolean isPrimitive() {
    return AttributeType.isPrimitive(getType());
  }

  public boolean isEnum() {
    return AttributeType.isEnum(getType());
  }

  public boolean isCollection() {
    return AttributeType.isCollection(getType());
  }

  public boolean isSet() {
    return AttributeType.isSet(getType());
  }

  public boolean isMap() {
    return AttributeType.isMap(getType());
  }

  public boolean isList() {
    return AttributeType.isList(getType());
  }

  /**
   * Null unless the attribute type is an array.
   */
  public Class getComponentType() {
    return getType().getComponentType();
  }

  public Class getDeclaringClass() {
    return atr.getDeclaringClass();
  }

  public boolean isStatic() {
    return atr.isStatic();
  }

  public Attribute getAttribute() {
    return atr;
  }
}
