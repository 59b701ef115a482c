package mellano.epi.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a HashMap that has a MapOwner instance, which is called
 * each time the map is modified.
 */
public class ChangeDetectingHashMap extends HashMap
{
	private static final long serialVersionUID = 1L;
	/**
	 * Null after deserialization. Call setOwner to resume notifications.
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
		// The owner is set after copying m, so the initial contents never trigger mapUpdated().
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
			// Without an owner, changes go unreported.
			if (m_Owner != null)
				m_Owner.mapUpdated();
		}
	
		/**
		 * @see java.util.HashMap#put(java.lang.Object, java.lang.Object)
		 */
		public Object put(Object key, Object value)
		{
			// Notifies before changing, and even when nothing changes, such as removing an absent
			// key. If mapUpdated() throws, the map is left unchanged.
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

	public interface MapOwner
	{
		public void mapUpdated();
	}
}
