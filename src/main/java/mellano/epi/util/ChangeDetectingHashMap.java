/*
 * Wraps a HashMap so that a MapOwner is told through mapUpdated() before each mutating call,
 * whether the call goes through the map or through its key, value or entry views. Every mutator
 * first calls updated() and then hands the work to HashMap. The owner is called before the change
 * is made, so at that moment it still sees the old contents. It is called even when the call
 * changes nothing, such as removing a missing key. The views wrap HashMap's own views and add the
 * same notice before a removal or a setValue.
 */
package mellano.epi.util;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * This class is a HashMap that has a MapOwner instance, which is called
 * each time the map is modified.
 */
public class ChangeDetectingHashMap extends HashMap
{
	private static final long serialVersionUID = 1L;
	/**
	 * Because the owner is transient, it is null after deserialization; updated() then does
	 * nothing until setOwner is called.
	 */
	private transient MapOwner m_Owner = null; // transient because the owner is never Serializable

	/**
	 * @param owner - required
	 */
	public ChangeDetectingHashMap(MapOwner owner)
	{
		m_Owner = owner;
	}

	/**
	 * @param owner - required
	 */
	public ChangeDetectingHashMap(MapOwner owner, Map m)
	{
		super(m);
		m_Owner = owner;
	}

	/**
		 * @param owner
		 */
		public void setOwner(MapOwner owner)
		{
			m_Owner = owner;
		}
	
		/**
		 * Notifies the owner, if any, that the map is about to be modified.
		 */
		private void updated()
		{
			if (m_Owner != null)
				m_Owner.mapUpdated();
		}
	
		/**
		 * @see java.util.HashMap#put(java.lang.Object, java.lang.Object)
		 */
		public Object put(Object key, Object value)
		{
			// The owner is notified before the write, even when put stores a value equal to the
			// one already there.
			updated();
			return super.put(key, value);
		}
	
		/**
		 * @see java.util.Map#clear()
		 */
		public void clear()
		{
			updated();
			super.clear();
		}

	/**
	 * @see java.util.HashMap#putAll(java.util.Map)
	 */
	public void putAll(Map m)
	{
		updated();
		super.putAll(m);
	}

	/**
		 * @see java.util.Map#remove(java.lang.Object)
		 */
		public Object remove(Object key)
		{
			updated();
			return super.remove(key);
		}

	/**
	 * The notice does not depend on the outcome: putIfAbsent on a key that is present still calls
	 * mapUpdated. The same holds for the conditional remove, replace and compute methods below.
	 */
	public Object putIfAbsent(Object key, Object value)
	{
		updated();
		return super.putIfAbsent(key, value);
	}

	public boolean remove(Object key, Object value)
	{
		updated();
		return super.remove(key, value);
	}

	public Object replace(Object key, Object value)
	{
		updated();
		return super.replace(key, value);
	}

	public boolean replace(Object key, Object oldValue, Object newValue)
	{
		updated();
		return super.replace(key, oldValue, newValue);
	}

	public void replaceAll(BiFunction function)
	{
		updated();
		super.replaceAll(function);
	}

	public Object computeIfAbsent(Object key, Function mappingFunction)
	{
		updated();
		return super.computeIfAbsent(key, mappingFunction);
	}

	public Object computeIfPresent(Object key, BiFunction remappingFunction)
	{
		updated();
		return super.computeIfPresent(key, remappingFunction);
	}

	public Object compute(Object key, BiFunction remappingFunction)
	{
		updated();
		return super.compute(key, remappingFunction);
	}

	public Object merge(Object key, Object value, BiFunction remappingFunction)
	{
		updated();
		return super.merge(key, value, remappingFunction);
	}

	/**
	 * The views notify the owner before a removal through them or their iterators, and before
	 * an entry's setValue.
	 */
	public Set keySet()
	{
		// Each call returns a new wrapper around HashMap's live view, so changes made through the
		// view reach this map.
		return new NotifyingSet(super.keySet(), false);
	}

	public Set entrySet()
	{
		// The flag makes the iterator wrap each entry, so that setValue calls on entries also
		// notify the owner.
		return new NotifyingSet(super.entrySet(), true);
	}

	public Collection values()
	{
		return new NotifyingCollection(super.values(), false);
	}

	/**
	 * add is inherited from AbstractCollection and throws UnsupportedOperationException. The
	 * inherited remove, removeAll, retainAll and clear work through iterator().remove(), so they
	 * notify too.
	 */
	private class NotifyingCollection extends AbstractCollection
	{
		final Collection m_View;
		final boolean m_Entries;

		NotifyingCollection(Collection view, boolean entries)
		{
			m_View = view;
			m_Entries = entries;
		}

		public int size()
		{
			return m_View.size();
		}

		public boolean contains(Object o)
		{
			return m_View.contains(o);
		}

		public Iterator iterator()
		{
			final Iterator it = m_View.iterator();
			return new Iterator()
			{
				public boolean hasNext()
				{
					return it.hasNext();
				}

				public Object next()
				{
					if (!m_Entries)
						return it.next();
					final Map.Entry e = (Map.Entry) it.next();
					// SimpleEntry copies the key and value. setValue writes to the live entry e
					// and then to the copy, so both the map and the returned entry show the new
					// value.
					return new AbstractMap.SimpleEntry(e)
					{
						public Object setValue(Object value)
						{
							updated();
							e.setValue(value);
							return super.setValue(value);
						}
					};
				}

				public void remove()
				{
					updated();
					it.remove();
				}
			};
		}
	}

	private class NotifyingSet extends NotifyingCollection implements Set
	{
		NotifyingSet(Set view, boolean entries)
		{
			super(view, entries);
		}

		public boolean equals(Object o)
		{
			return o == this || m_View.equals(o);
		}

		public int hashCode()
		{
			return m_View.hashCode();
		}
	}

	public interface MapOwner
	{
		public void mapUpdated();
	}
}
