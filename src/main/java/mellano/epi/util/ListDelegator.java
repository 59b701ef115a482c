/*
 * Adds List's index-based operations to CollectionDelegator. Each one casts the inherited delegate
 * to List and forwards the call unchanged, so results, exceptions, iterators and sublists all come
 * straight from the wrapped list.
 */
package mellano.epi.util;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * A {@link List} implementation that decorates an existing
 * {@link List} implementation.
 *
 */
class ListDelegator extends CollectionDelegator implements List {
    static final long serialVersionUID = 6556341463610113285L;

    /**
     * Taking a List argument is what makes the (List) casts below hold for this delegate.
     */
    public ListDelegator(List delegate) {
        super(delegate);
    }

    public void add(int index, Object element) {
        ((List) delegate).add(index, element);
    }

    public boolean addAll(int index, Collection c) {
        return ((List) delegate).addAll(index, c);
    }

    public Object get(int index) {
        return ((List) delegate).get(index);
    }

    public int indexOf(Object o) {
        return ((List) delegate).indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return ((List) delegate).lastIndexOf(o);
    }

    /**
     * The iterator comes from the delegate, so changes made through it reach the wrapped list
     * directly.
     */
    public ListIterator listIterator() {
        return ((List) delegate).listIterator();
    }

    public ListIterator listIterator(int index) {
        return ((List) delegate).listIterator(index);
    }

    public Object remove(int index) {
        return ((List) delegate).remove(index);
    }

    public Object set(int index, Object element) {
        return ((List) delegate).set(index, element);
    }

    /**
     * Returns the delegate's own view, not a wrapped one.
     */
    public List subList(int fromIndex, int toIndex) {
        return ((List) delegate).subList(fromIndex, toIndex);
    }
}
