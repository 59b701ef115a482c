package mellano.epi.util;

import mellano.epi.error.EpiIndexOutOfBoundsException;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;

/**
 * Modeled after MySQL's BLACKHOLE engine.
 * Anything you add to this list is discarded or ignored.
 * <p>
 * By design, this list is always empty.
 * Attempting to add something to the list has no effect.
 * Attempting to retrieve something from the list throws EpiIndexOutOfBoundsException.
 */
public class BlackHoleList extends AbstractList implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * One shared instance. There is no readResolve, so deserializing makes a separate instance.
	 */
	private static BlackHoleList singletonBHL = new BlackHoleList();
	private BlackHoleList() { }
	public static BlackHoleList create() { return singletonBHL; }
	/**
	 * The index is ignored and never bounds-checked.
	 */
	public void add(int index, Object element) { }
	/**
	 * Reports a change, yet size() stays 0.
	 */
	public boolean add(Object o) { return true; }
	public boolean addAll(Collection c) { return true; }
	public boolean addAll(int index, Collection c) { return true; }
	public Object get(int index) {
		// Any index throws, since the list is always empty.
		throw new EpiIndexOutOfBoundsException(String.valueOf(index));
	}
	public int size() { return 0; }
}
