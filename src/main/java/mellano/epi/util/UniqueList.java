package mellano.epi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

/**
 * The UniqueList class implements the ListSet interface by combining the
 * functionality of an ArrayList and a HashSet. See the note in the ListSet
 * interface about an issue with an existing Interface that this class uses. See
 * the set method about about an issue with existing Collections Framework
 * classes.
 *   
 */
@SuppressWarnings("unchecked")
public class UniqueList extends ArrayList implements ListSet, Duplicatable, RandomAccess,
        Cloneable, java.io.Serializable {
    /**
     * m_set must hold exactly the elements of the list. Each mutator overridden here updates both.
     */
    static final long serialVersionUID = 926357409172401374L;

    // The internal set that keeps track of the elements already in the list
    private Set m_set;

    /**
     * Constructs an empty list which is an ArrayList of the specified initial
     * capacity. The HashSet that is created is created with the same initial
     * capacity.
     * 
     * @param initialCapacity the initial capacity of the list.
     * @throws IllegalArgumentException if the specified initial capacity is
     *             negative.
     */
    public UniqueList(int initialCapacity) {
        super(initialCapacity);
        m_set = new HashSet(initialCapacity);
    }

    /**
     * Constructs an empty list with an initial capacity of ten. The HashSet
     * that is created is created with the same initial capacity.
     */
    public UniqueList() {
        this(10);
    }

    /**
     * This method puts all the elements in specified collection to this list.
     * This is a convenience method by eliminating the need for clients to know
     * to make an initially empty UniqueList and then add the collection. The
     * list and the HashSet are created with the size of the collection as
     * initial capacity.
     */
    public UniqueList(Collection c) {
        // Duplicates in c collapse to their first occurrence: [a, b, a] becomes [a, b].
        this(c.size());
        addAll(c);
    }

    /**
     * Adds the specified element to the list in the specified position, if the
     * object is not already present.
     */
    public void add(int index, Object element) {
        // Nothing is inserted when the element is already present, so an existing element keeps
        // its position.
        if (m_set.add(element)) {
            super.add(index, element);
        }
    }

    /**
     * Removes the element at the specified position in the Set. Internally, it
     * also removes the element from this UniqueList's HashSet
     */
    public Object remove(int index) {
        // The removed value is taken from the list, so the set loses exactly the element that
        // left.
        Object retval = super.remove(index);
        m_set.remove(retval);
        return retval;
    }

    /**
     * Replaces the element at the specified position in the Set and the
     * UniqueList's HashSet. <strong>Note that the set method in the List
     * interface is bizzarely different because a Collection is obligated to
     * allow the set method to implement replace() without restriction. This
     * violates the ListSet interface and can lead to dataset inconsistencies if
     * you don't know what you are doing. We strongly recommend a client using
     * UniqueList NOT call the set method() </strong>.
     */
    public Object set(int index, Object element) {
        // The old value is read before overwriting so that it can be dropped from m_set.
        Object retval = super.get(index);

        // Bookkeep the set
        m_set.remove(retval);
        m_set.add(element);

        super.set(index, element);

        return retval;
    }

    /**
     * Adds the specified element to the end of the list as long as it is not
     * already in the list.
     * 
     * @return <code>true</code> if the new element was added.
     * @see ListSet#add(Object)
     */
    public boolean add(Object o) {
        // m_set decides whether this is a duplicate. On false the list is left unchanged.
        if (m_set.add(o)) {
            return super.add(o);
        }
        return false;
    }

    /**
     * For the supporting internal HashSet and also clears the List/Set.
     * 
     * @see java.util.Collection#clear()
     */
    public void clear() {
        super.clear();
        m_set.clear();
    }

    /**
     * Determines if the provided object is in the List/Set
     * 
     * @see java.util.Collection#contains(Object)
     */
    public boolean contains(Object o) {
        // Uses the hash lookup rather than a linear scan of the list.
        return m_set.contains(o);
    }

    /**
     * Determines if all the objects in the provided collection are in the
     * List/Set
     * 
     * @see java.util.Collection#containsAll(Collection)
     */
    public boolean containsAll(Collection c) {
        return m_set.containsAll(c);
    }

    /**
     * Returns a view of the portion of the list between the specified positions.
     */
    public List subList(int fromIndex, int toIndex) {
        // Create a delegator but use a UniqueListDelegator to
        // preserve uniqueness in our view list
        return new UniqueListDelegator(super.subList(fromIndex, toIndex));
    }

    /**
     * Create a duplicate of this UniqueList. This implementation of UniqueList
     * uses the copy constructor {@link #UniqueList(Collection)}}. It is a class
     * that implements Duplicatable too because it is based on the ArrayList
     * class, instead of being wrapper that implements ListSet.
     * 
     * @return the shallow copy of this UniqueList.
     */
    public Object duplicate() {
        return new UniqueList(this);
    }

    /**
     * @see SetDelegator#duplicateEmpty()
     */
    public Object duplicateEmpty() {
        return new UniqueList();
    }

    /**
     * Puts all the elements in specified collection to this list as long as they
     * are not already in the list.
     * 
     * @return <code>true</code> if any of the elements were added.
     * @modifies This object
     * @effects This UniqueList will contain the object if it contains any
     *          non-duplicates of elements in coll or originally contained the
     *          element.
     * @see Collection#addAll(Collection)
     */
    public boolean addAll(Collection c) {
        boolean retval = false;
        // Reserves room for all of c even when some of its elements turn out to be duplicates.
        super.ensureCapacity(super.size() + c.size());
        for (Iterator i = c.iterator(); i.hasNext();) {
            Object o = i.next();
            // A duplicate within c is added only once. For example, [a] plus [b, a, b] gives [a,
            // b] and returns true.
            if (m_set.add(o)) {
                retval = true;
                super.add(o);
            }
        }
        return retval;
    }

    /**
     * Puts all the elements in specified collection to this list or not, as
     * long as they are not already in the list.
     * 
     * @see java.util.List#addAll(int, java.util.Collection)
     * @return <code>true</code> if any of the elements were added.
     * @modifies This object
     * @effects This UniqueList will contain the object if it contains any
     *          non-duplicates of elements in coll or originally contained the
     *          element.
     * @see java.util.List#addAll(Collection)
     */
    public boolean addAll(int index, Collection c) {
        super.ensureCapacity(super.size() + c.size());
        // here moves only on an actual insert, so the new elements stay together and in c's order.
        // For example, [x, y] with addAll(1, [a, x, b]) gives [x, a, b, y].
        int here = index;
        boolean retval = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            Object o = i.next();
            if (m_set.add(o)) {
                super.add(here++, o);
                retval = true;
            }
        }
        return retval;
    }

    // ///////////////// SERIALIZATION STUFF ///////////////////
    /**
     * Rebuilds the internal HashSet from the elements of the deserialized
     * list.
     * 
     * @serialData Any objects in the list (in the proper order).
     */
    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException,
            ClassNotFoundException {
        // Initialize our HashSet based on the elements in the list
        m_set = new HashSet(this);
    }

    /**
     * Writes nothing for this class; the list elements are written by
     * ArrayList and the HashSet is rebuilt from them on deserialization.
     */
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        // Compares as sets, ignoring order: [a, b] equals [b, a] and equals a HashSet holding a
        // and b.
        if (!(o instanceof Collection))
            return false;

        Collection oColl = (Collection) o;

        if (oColl.size() != size())
            return false;

        int num = size();
        for (int i = 0; i < num; i++) {
            if (!oColl.contains(get(i)))
                return false;
        }

        return true;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The sum of element hashes does not depend on order, matching the set-style equals above.
        int rc = 0;
        int num = size();
        for (int i = 0; i < num; i++) {
            rc += (get(i) == null ? 0 : get(i).hashCode());
        }

        return rc;
    }

    /**
     * @see java.util.ArrayList#clone()
     */
    public Object clone() {
        Object retval = super.clone();
        m_set = new HashSet(this);
        return retval;
    }

    /**
     * Since our ArrayList does not synch with our HashSet we have to overide
     * this method to keep the 2 structures synchronized
     * 
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public boolean remove(Object o) {
        boolean retval = super.remove(o);
        m_set.remove(o);
        return retval;
    }

    /**
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection c) {
        boolean retval = super.removeAll(c);
        m_set = new HashSet(this);
        return retval;
    }

    /**
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection c) {
        boolean retval = super.retainAll(c);
        m_set = new HashSet(this);
        return retval;
    }

    /**
     * @see java.util.ArrayList#removeRange(int, int)
     */
    protected void removeRange(int fromIndex, int toIndex) {
        // The elements leave m_set before the list shifts, while their indices are still valid.
        for (int i = fromIndex; i < toIndex; i++) {
            m_set.remove(get(i));
        }

        super.removeRange(fromIndex, toIndex);
    }

    /**
     * List view used for sublists of a UniqueList; it only accepts elements
     * that are not already contained in the list.
     */
    private class UniqueListDelegator extends ListDelegator {
        /**
         * List view over a range of a UniqueList that refuses elements the list already contains.
         */
        static final long serialVersionUID = 6804612309192304822L;

        public UniqueListDelegator(List delegate) {
            super(delegate);
        }

        public boolean add(Object o) {
            if (!UniqueList.this.contains(o)) {
                return delegate.add(o);
            }
            return false;
        }

        public void add(int index, Object o) {
            if (!UniqueList.this.contains(o)) {
                ((List) delegate).add(index, o);
            }
        }

        public boolean addAll(Collection c) {
            boolean retval = false;
            for (Iterator i = c.iterator(); i.hasNext();) {
                Object o = i.next();
                // Goes through add, so each element is checked against the list as it stands after
                // the previous inserts.
                retval |= add(o);
            }
            return retval;
        }

        public boolean addAll(int index, Collection c) {
            // curindex moves only on an actual insert, so the accepted elements stay together and
            // in c's order.
            int curindex = index;
            boolean retval = false;
            for (Iterator i = c.iterator(); i.hasNext();) {
                Object o = i.next();
                if (!UniqueList.this.contains(o)) {
                    ((List) delegate).add(curindex, o);
                    retval = true;
                    curindex++;
                }
            }
            return retval;
        }

        public Object set(int index, Object o) {
            if (!UniqueList.this.contains(o)) {
                Object retval = ((List) delegate).set(index, o);
                m_set.remove(retval);
                m_set.add(o);
                return retval;
            }

            // When o is already present, nothing changes and the current element is returned.
            return get(index);
        }

        public List subList(int fromIndex, int toIndex) {
            List subList = ((List) delegate).subList(fromIndex, toIndex);
            // Nested ranges are wrapped the same way, so the same duplicate check applies to them.
            return new UniqueListDelegator(subList);
        }
    }// End of class UniqueListDelegator
}
