/*
 * Serves as the invocation handler behind MapBackedFactory's proxies, keeping bean-style
 * properties in a map keyed by the method name minus its prefix. invoke sorts each call:
 * one-argument methods starting with "set" store their argument, zero-argument "get" or "is"
 * methods read it back with a type-based default, and toString, hashCode and equals go to this
 * handler. Any other call throws UnsupportedOperationException unless quiet mode makes it return
 * null. Equality and hashing use only the target interface and name, never the stored values.
 */
package mellano.epi.ide.datfiles;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapBackedModel
  implements InvocationHandler
{
  /**
   * Keys keep the case of the name after the prefix, so setColor and getColor share "Color";
   * "Name" is seeded here so getName returns the object name.
   */
  private Map<String,Object> m_values = new HashMap<String,Object>();

  private Class m_target;
  private String m_name;
  private boolean m_quietCalls;

  public MapBackedModel(Class target, String name, boolean quietCalls)
  {
    m_target = target;
    m_name = name;
    m_values.put("Name",name);
    m_quietCalls = quietCalls;
  }

  /**
   * {@inheritDoc}
   */
  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    // Java passes null args for a zero-argument method, so only calls with two or more arguments
    // are rejected here.
    if ((args != null) && (args.length > 1))
    {
      return invalidReturn("Method " + method.getName()
                           + " is not an accessor");
    }

    // Setters are tried first, so a one-argument method named like "setX" always stores, whatever
    // its return type.
    String atrName = setterOf(method, args);
    if (atrName != null)
    {
      m_values.put(atrName, args[0]);
      return null;
    }

    atrName = getterOf(method, args);
    if (atrName != null)
    {
      // For example, getCount() returning int before any setCount call yields Integer 0.
      Object retval = m_values.get(atrName);
      Class retType = method.getReturnType();
      // Unset values default to "" for String, an empty array, false, or zero for other primitives.
      // Any other return type gets null.
      if (retval == null)
      {
        if (retType == String.class)
        {
          retval = "";
        }
        else if (retType.isArray())
        {
          Class subtype = retType.getComponentType();
          retval = Array.newInstance(subtype, 0);
        }
        else if (retType == boolean.class)
        {
          retval = Boolean.FALSE;
        }
        else if (retType == int.class)
        {
          retval = Integer.valueOf(0);
        }
        else if (retType == double.class)
        {
          retval = Double.valueOf(0.0);
        }
        else if (retType.isPrimitive() && retType != void.class)
        {
          // Remaining primitives such as long or char take the default element of a fresh
          // one-element array, which is zero or '\0'.
          retval = Array.get(Array.newInstance(retType, 1), 0);
        }
        //TODO: throw an IllegalArgument here?
      }
      return retval;
    }

    //OK - this wasn't a getter or a setter...
    //Is it handleable though?
    String methodName = method.getName();
    // Only zero-argument calls that are not getters, or one-argument calls that are not setters,
    // reach here.
    if (methodName.equals("toString"))
    {
      return this.toString();
    }
    else if (methodName.equals("hashCode"))
    {
      return Integer.valueOf(this.hashCode());
    }
    else if (methodName.equals("equals")
             && (args != null) && (args.length==1))
    {
      // A proxy argument is unwrapped to its handler, so two proxies for the same interface and
      // name compare equal even when their stored values differ.
      Object obj = (args[0] != null && Proxy.isProxyClass(args[0].getClass()))
                 ? Proxy.getInvocationHandler(args[0])
                 : args[0];
      return Boolean.valueOf(this.equals(obj));
    }

    return invalidReturn("Method " + method.getName()
                         + " is not an accessor");
  }


  private String setterOf(Method method, Object[] args)
  {
    if ((args != null) && (args.length == 1))
    {
      return atrName(method.getName(), "set");
    }
    return null;
  }

  private String getterOf(Method method, Object[] args)
  {
    // Any argument makes this not a getter; null args count as zero arguments.
    if ((args != null) && (args.length != 0))
    {
      return null;
    }

    String name = atrName(method.getName(), "get");
    if (name != null)
    {
      return name;
    }

    name = atrName(method.getName(), "is");
    if (name != null)
    {
      //is Patterns only apply to boolean types
      Class<?> retType = method.getReturnType();
      // Also accepts return types Boolean can be assigned to, such as Object, so an "is" method
      // returning Object counts as a getter.
      if (retType.isAssignableFrom(Boolean.class))
      {
        return name;
      }
      if (retType == boolean.class)
      {
        return name;
      }
    }

    return null;
  }

  private String atrName(String methodName, String prefix)
  {
    // The name must be longer than the prefix and the prefix match ignores case, so "get" alone is
    // rejected while "GetX" yields "X".
    if ((methodName.length() > prefix.length())
        && methodName.substring(0,prefix.length()).equalsIgnoreCase(prefix))
    {
      return methodName.substring(prefix.length());
    }
    return null;
  }

  private Object invalidReturn(String msg)
  {
    if (m_quietCalls)
    {
      return null;
    }
    throw new UnsupportedOperationException(msg);
  }


  /**
   * Lists entries in HashMap order, separated by ",\n", with each value rendered by
   * addProxyString.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    Set<Map.Entry<String,Object>> entries = m_values.entrySet();

    Iterator<Map.Entry<String,Object>> i = entries.iterator();
    while (i.hasNext())
    {
      Map.Entry<String,Object> entry = i.next();
      sb.append(entry.getKey());
      sb.append(" = ");
      Object value = entry.getValue();
      addProxyString(sb, value);
      if (i.hasNext())
      {
        sb.append(",\n");
      }
    }
    return sb.toString();
  }

  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (!(obj instanceof MapBackedModel)) return false;
    MapBackedModel other = (MapBackedModel)obj;
    return (m_target.equals(other.m_target) && m_name.equals(other.m_name));
  }

  public int hashCode()
  {
    // Built from the same two fields as equals, keeping the two consistent.
    return 31*m_target.hashCode() + m_name.hashCode();
  }


  private void addArrayContents(StringBuffer sb, Object value)
  {
    sb.append("{\n");
    int length = Array.getLength(value);
    for (int i=0; i<length;i++)
    {
      addProxyString(sb, Array.get(value, i));
      if (i+1 < length)
      {
        sb.append(",\n");
      }
    }
    sb.append(" }");
  }

  /**
   * A nested model proxy prints as "interface:name" rather than its own values, so models that
   * refer to each other do not recurse; arrays are expanded element by element.
   */
  private void addProxyString(StringBuffer sb, Object value)
  {
    if (value != null)
    {
      if (value.getClass().isArray())
      {
        addArrayContents(sb, value);
      }
      else if (Proxy.isProxyClass(value.getClass()))
      {
        InvocationHandler ih = Proxy.getInvocationHandler(value);
        if (ih instanceof MapBackedModel)
        {
          MapBackedModel mbm = (MapBackedModel)ih;
          sb.append(mbm.m_target.getName());
          sb.append(":");
          sb.append(mbm.m_name);
        }
        else
        {
          sb.append("### Unknown Proxy###");
        }
      }
      else
      {
        sb.append(String.valueOf(value));
      }
    }
    else
    {
      sb.append("null");
    }

  }



}
