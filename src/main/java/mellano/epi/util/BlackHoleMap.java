package mellano.epi.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Analogous to the MySQL BLACKHOLE storage engine.
 * Whatever you add to this map is discarded.
 * <p>
 * This is the map counterpart of BlackHoleList. By design, this map is always empty.
 * Attempting to put something in the map has no effect.
 * Attempting to get something out of the map returns null;
 */
public class BlackHoleMap extends AbstractMap
	implements Map, Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Shared instance. The private constructor and readResolve keep it the only one.
	 */
	public static final BlackHoleMap singletonCN = new BlackHoleMap();
	private BlackHoleMap() { /* use singletonCN */ }

	public boolean containsKey(Object key) { return false; }
	public Object get(Object key) { return null; }
	/**
	 * Returns null, meaning there was no previous value.
	 */
	public Object put(Object name, Object value) { return null; }
	public void putAll(Map map) { }
	/**
	 * Deserialized copies collapse to singletonCN, so identity comparisons with it still hold.
	 */
	private Object readResolve() throws ObjectStreamException { return singletonCN; }

	/**
	 * Returns an empty set which is reused for all entry sets gotten from BlackHoleMap
	 *
	 */
	public Set entrySet()
	{
		// An immutable empty set, so AbstractMap's size(), remove() and iteration all see nothing.
		return Collections.EMPTY_SET;
	}
}
