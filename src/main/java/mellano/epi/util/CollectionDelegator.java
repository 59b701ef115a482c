/*
 * Wraps a Collection and forwards every Collection method, and also equals, hashCode and toString,
 * to the delegate field. A subclass can then override only the calls it changes. The wrapper keeps
 * no state of its own, so size, contents and iteration order are all the delegate's, and changes
 * made through an iterator land in the delegate too.
 */
package mellano.epi.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * A {@link Collection} implementation that decorates an existing
 * {@link Collection} implementation: every call goes to the delegate.
 */
public class CollectionDelegator implements Collection, Serializable
{
  static final long serialVersionUID = 1L;

  /**
   * The collection that does the work. Subclasses may replace it.
   */
  protected Collection delegate;

  /**
   * No null check is made, so with a null delegate each later call throws NullPointerException.
   */
  public CollectionDelegator(Collection delegate)
  {
    this.delegate = delegate;
  }

  public int size() { return delegate.size(); }

  public boolean isEmpty() { return delegate.isEmpty(); }

  public boolean contains(Object o) { return delegate.contains(o); }

  public Iterator iterator() { return delegate.iterator(); }

  public Object[] toArray() { return delegate.toArray(); }

  public Object[] toArray(Object[] a) { return delegate.toArray(a); }

  public boolean add(Object o) { return delegate.add(o); }

  public boolean remove(Object o) { return delegate.remove(o); }

  public boolean containsAll(Collection c) { return delegate.containsAll(c); }

  public boolean addAll(Collection c) { return delegate.addAll(c); }

  public boolean removeAll(Collection c) { return delegate.removeAll(c); }

  public boolean retainAll(Collection c) { return delegate.retainAll(c); }

  public void clear() { delegate.clear(); }

  /**
   * True for the wrapper itself; otherwise the delegate compares itself with o, so a wrapper
   * equals any collection its delegate equals.
   */
  public boolean equals(Object o) { return o == this || delegate.equals(o); }

  public int hashCode() { return delegate.hashCode(); }

  public String toString() { return delegate.toString(); }
}
