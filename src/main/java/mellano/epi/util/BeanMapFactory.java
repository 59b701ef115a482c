package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class will generate instances of Map which wrap Java Beans.
 * <p>
 * The current implementation assumes that one class will have only one set
 * of public getters/setters for its fields.  i.e. simple unambiguous
 * get/set/is methods.  That is reasonable for most java beans...
 */
public class BeanMapFactory
{
	PropertyInfo[] m_PropInfoAr;

	private Class m_BeanClass;

	Map m_Name2PropInfo;

	/**
	 * A property is kept only when there is a public no-arg non-void getter (getX, or isX
	 * returning boolean/Boolean) and a public void setX. Read-only properties are dropped.
	 */
	private PropertyInfo[] makePropertyInfoAr(Class beanClass)
	{
		final List propInfoList = new ArrayList();
		Method[] methAr = beanClass.getMethods();
		for (int i=0; i < methAr.length; i++)
		{
			String mthName = methAr[i].getName();
			Class returnType = methAr[i].getReturnType();
			if (methAr[i].getParameterTypes().length != 0)
				continue;
			if (returnType == void.class)
				continue;
			String name;
			// getClass() passes this test but is dropped unless the bean declares a matching
			// setClass(Class).
			if (mthName.startsWith("get"))
				name = mthName.substring(3);
			else if (mthName.startsWith("is") && (returnType == boolean.class || returnType == Boolean.class))
				name = mthName.substring(2);
			else
				continue;
			String setterName = "set"+name;
			for (int j=0; j < methAr.length; j++)
			{
				if (!methAr[j].getName().equals(setterName))
					continue;
				if (methAr[j].getReturnType() != void.class)
					continue;
				Class[] params = methAr[j].getParameterTypes();
				if (params.length != 1)
					continue;
				// The setter's parameter must be exactly the getter's return type. A supertype
				// parameter, or int against Integer, does not match.
				if (params[0] != methAr[i].getReturnType())
					continue;
				PropertyInfo propInfo = new PropertyInfo();
				propInfoList.add(propInfo);
				propInfo.m_Name = name;
				propInfo.m_ReadMethod = methAr[i];
				propInfo.m_WriteMethod = methAr[j];
				propInfo.m_propertyType = methAr[i].getReturnType();
				// Only the first matching setter is used, so each getter yields at most one entry.
				break;
			}
		}
		PropertyInfo[] propInfoAr = new PropertyInfo[propInfoList.size()];
		propInfoList.toArray(propInfoAr);
		// Sorted by name, so entrySet() iterates properties alphabetically.
		Arrays.sort(propInfoAr);
		return propInfoAr;
	}

	/**
	 * @param beanClass - all maps returned by this factory will be Maps of beans of this
	 *                    class.
	 */
	public BeanMapFactory(Class beanClass)
	{
		m_BeanClass = beanClass;
		m_PropInfoAr = makePropertyInfoAr(beanClass);
		// Sized with some headroom, e.g. 10 properties give an initial capacity of 13.
		m_Name2PropInfo = new HashMap((int)(m_PropInfoAr.length*1.3));
		for (int i=0; i < m_PropInfoAr.length; i++)
		{
			PropertyInfo prop = m_PropInfoAr[i];
			m_Name2PropInfo.put(prop.m_Name,prop);
		}
	}

	/**
	 * @return an implementation of the java.util.Map interface which
	 *         operates directly on the supplied bean.
	 * @param bean - must be an instance of the class supplied to the BeanMapFactory
	 *               constructor.
	 */
	public Map createBeanMap(Serializable bean)
	{
		// A subclass instance is accepted. A null bean throws NullPointerException here.
		if (!(m_BeanClass.isAssignableFrom(bean.getClass())))
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBeanMapObjNotInClassCN,bean.toString(),m_BeanClass.getName()));
		MyInnerBeanMap retval = new MyInnerBeanMap(bean,this);
		return retval;
	}

	/**
	 * A live view. Every get and put calls the bean's getter or setter, and the key set is fixed
	 * by the bean's class.
	 */
	private static class MyInnerBeanMap extends AbstractMap implements Serializable, QuestionableMap, TypeInfo
	{
		static final long serialVersionUID = 1L;
		Object[] EMPTY_OBJ_ARRAY = new Object[0];
		Serializable m_Bean;

		/**
		 * Transient. readObject rebuilds the factory from the bean's runtime class, which may be a
		 * subclass with more properties.
		 */
		transient BeanMapFactory m_Factory;
		// we only want to construct this once, because it (the members of it)
		// will be iterated up to once per iteration over the keySet().
		transient EntrySet m_EntrySet;

		/**
		 * @exclude
		 */
		private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			m_Factory = new BeanMapFactory(m_Bean.getClass());
		}

		public int hashCode()
		{
			if (m_Bean == null)
				return 47;
			// Derived from the bean alone, so maps over equal beans hash alike, matching equals().
			return (m_Bean.hashCode() + 47);
		}
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Two maps are equal when their beans are equal, even if they came from different
			// factories.
			if (getClass() != obj.getClass())
				return false;
			MyInnerBeanMap other = (MyInnerBeanMap)obj;
			if (m_Bean == null)
			{
				if (other.m_Bean != null)
					return false;
			}
			else if (!m_Bean.equals(other.m_Bean))
				return false;
			return true;
		}

		public Object remove(Object key)
		{
			throw new UnsupportedOperationException(Msg.def.get(Msg.expRmOnBeanMapCN));
		}

		MyInnerBeanMap(Serializable bean, BeanMapFactory factory)
		{
			m_Factory = factory;
			m_Bean = bean;
		}

		public boolean containsKey(Object key)
		{
			// Checks only that the name is a known property. The bean's value is not read.
			return m_Factory.m_Name2PropInfo.containsKey(key);
		}

		public Object get(Object key)
		{
			try
			{
				PropertyInfo prop = (PropertyInfo)m_Factory.m_Name2PropInfo.get(key);
				// An unknown key returns null, as does a property whose value is null. Use
				// containsKey to tell them apart.
				if (prop == null)
					return null;
				// A getter's exception arrives wrapped in InvocationTargetException. That is
				// checked, so below it becomes an IllegalStateException holding it as the cause.
				Object retval = prop.m_ReadMethod.invoke(m_Bean,(Object[])null);
				return retval;
			}
			catch (Exception x)
			{
				if (x instanceof RuntimeException)
				{
					// since the javadocs of the the get(Object) of Map don't specify
					// that any exceptions can be thrown, let's try to give them to
					// them neatly...
					throw (RuntimeException)x;
				}
				throw new IllegalStateException(x);
			}
		}

		public Object put(Object key, Object value)
		{
			try
			{
				PropertyInfo prop = (PropertyInfo)m_Factory.m_Name2PropInfo.get(key);
				// put never adds keys. A non-String key fails the cast with ClassCastException.
				if (prop == null)
					throw new EpiIllegalStateException(Msg.def.get(Msg.expBadBeanPropCN,m_Bean.toString(), (String)key));
				// The old value is read first so put can return it as the previous value. This
				// means the getter runs on every put.
				Object retval = prop.m_ReadMethod.invoke(m_Bean,(Object[])null);
				Object[] args = new Object[] { value };
				// A value of the wrong type, or null for a primitive property, makes invoke throw
				// IllegalArgumentException, which is rethrown as-is.
				prop.m_WriteMethod.invoke(m_Bean,args);
				return retval;
			}
			catch (Exception x)
			{
				if (x instanceof RuntimeException)
				{
					// since the javadocs of the the put(Object) of Map don't specify
					// that any exceptions can be thrown, let's try to give them to
					// them neatly...
					throw (RuntimeException)x;
				}
				throw new IllegalStateException(x);
			}
		}

		public Set entrySet()
		{
			// Built on first use and reused. After deserialization it is null again and rebuilt
			// here.
			if (m_EntrySet == null)
				m_EntrySet = new EntrySet(m_Bean, m_Factory.m_PropInfoAr);
			return m_EntrySet;
		}

		public TypeInfo getTypeInfo()
		{
			return this;
		}
		/**
		 * returns the type for a property of the JavaBean
		 */
		public Class getType(String propertyName)
		{
			PropertyInfo prop_info = (PropertyInfo)m_Factory.m_Name2PropInfo.get(propertyName);
			// An unknown propertyName throws NullPointerException.
			return prop_info.m_propertyType;
		}
	}

	/**
	 * Entries hold the bean, not values. Each getValue() reads the property at that moment.
	 */
	private static class EntrySet extends AbstractSet
	{
		private BeanEntry[] m_BeanEntryAr;

		EntrySet(Object bean, PropertyInfo[] propInfoAr)
		{
			m_BeanEntryAr = new BeanEntry[propInfoAr.length];
			for (int i=0; i < propInfoAr.length; i++)
			{
				PropertyInfo prop = propInfoAr[i];
				BeanEntry beanEntry = new BeanEntry();
				beanEntry.m_Bean = bean;
				beanEntry.m_PropInfo = prop;
				m_BeanEntryAr[i] = beanEntry;
			}
		}

		public Iterator iterator()
		{
			return new EntrySetIterator(m_BeanEntryAr);
		}

		public int size()
		{
			return m_BeanEntryAr.length;
		}
	}

	private static class EntrySetIterator implements Iterator
	{
		int m_Cursor;
		BeanEntry[] m_BeanEntryAr;

		EntrySetIterator(BeanEntry[] beanEntryAr)
		{
			m_BeanEntryAr = beanEntryAr;
		}

		public boolean hasNext()
		{
			return (m_Cursor < m_BeanEntryAr.length);
		}

		public Object next()
		{
			return m_BeanEntryAr[m_Cursor++];
		}

		public void remove()
		{
			throw new UnsupportedOperationException(Msg.def.get(Msg.expRmOnBeanMapCN));
		}
	}

	/**
	 * @exclude
	 */
	static class PropertyInfo
		implements Comparable
	{
		String m_Name;
		Method m_WriteMethod;
		Method m_ReadMethod;
		Class m_propertyType;

		/**
		 * Equality, hashing and ordering all use the name only. The methods and type are ignored.
		 */
		public int hashCode()
		{
			return m_Name.hashCode();
		}

		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PropertyInfo other = (PropertyInfo)obj;
			return m_Name.equals(other.m_Name);
		}

		public int compareTo(Object obj)
		{
			PropertyInfo other = (PropertyInfo)obj;
			return m_Name.compareTo(other.m_Name);
		}
	}

	private static class BeanEntry
		implements Map.Entry
	{
		Object m_Bean;
		PropertyInfo m_PropInfo;

		BeanEntry()
		{
		}

		public Object getKey()
		{
			return m_PropInfo.m_Name;
		}

		public Object getValue()
		{
			try
			{
				Object retval = m_PropInfo.m_ReadMethod.invoke(m_Bean,(Object[])null);
				return retval;
			}
			catch (Exception x)
			{
				if (x instanceof RuntimeException)
				{
					// since the javadocs of the the getValue() of Map.Entry don't specify
					// that any exceptions can be thrown, let's try to give them to
					// them neatly...
					throw (RuntimeException)x;
				}
				throw new IllegalStateException(x);
			}
		}

		public Object setValue(Object value)
		{
			try
			{
				// Same contract as put: returns the prior value, then writes.
				Object retval = m_PropInfo.m_ReadMethod.invoke(m_Bean,(Object[])null);
				Object[] args = new Object[] { value };
				m_PropInfo.m_WriteMethod.invoke(m_Bean,args);
				return retval;
			}
			catch (Exception x)
			{
				if (x instanceof RuntimeException)
				{
					// since the javadocs of the the setValue(Object) of Map.Entry don't specify
					// that any exceptions can be thrown, let's try to give them to
					// them neatly...
					throw (RuntimeException)x;
				}
				throw new IllegalStateException(x);
			}
		}
	}
}
