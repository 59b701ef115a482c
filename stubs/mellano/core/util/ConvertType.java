package mellano.core.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Stand-in for the core runtime's type conversion: converts a value to the
 * given type. Null stays null; a value that already has the type is returned as
 * it is; numbers, booleans and characters convert from each other's text and from
 * other numbers; a java.util.Date converts from a number of milliseconds.
 */
public class ConvertType
{
  /**
   * @param context not used
   * @throws IllegalArgumentException if the value can't be converted to the type
   */
  public static Object convert(Object context, Object value, Class target)
  {
    if (value == null || target == null || target.isInstance(value)) return value;
    target = wrapperOf(target);
    if (target.isInstance(value)) return value;
    String text = value.toString().trim();
    try {
      if (target == String.class) return value.toString();
      if (target == Boolean.class) return Boolean.valueOf(text);
      if (target == Character.class && text.length() == 1) return Character.valueOf(text.charAt(0));
      if (target == Date.class && value instanceof Number) return new Date(((Number)value).longValue());
      if (Number.class.isAssignableFrom(target)) {
        BigDecimal n = new BigDecimal(text);
        if (target == Integer.class) return Integer.valueOf(n.intValueExact());
        if (target == Long.class) return Long.valueOf(n.longValueExact());
        if (target == Short.class) return Short.valueOf(n.shortValueExact());
        if (target == Byte.class) return Byte.valueOf(n.byteValueExact());
        if (target == Double.class) return Double.valueOf(n.doubleValue());
        if (target == Float.class) return Float.valueOf(n.floatValue());
        if (target == BigInteger.class) return n.toBigIntegerExact();
        if (target == BigDecimal.class) return n;
      }
    } catch (ArithmeticException e) {
      throw new IllegalArgumentException("Cannot convert " + text + " to " + target.getName(), e);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Cannot convert " + text + " to " + target.getName(), e);
    }
    throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + target.getName());
  }

  private static Class wrapperOf(Class type)
  {
    if (!type.isPrimitive()) return type;
    if (type == int.class) return Integer.class;
    if (type == long.class) return Long.class;
    if (type == boolean.class) return Boolean.class;
    if (type == double.class) return Double.class;
    if (type == float.class) return Float.class;
    if (type == short.class) return Short.class;
    if (type == byte.class) return Byte.class;
    if (type == char.class) return Character.class;
    return type;
  }

  private ConvertType() {}
}
