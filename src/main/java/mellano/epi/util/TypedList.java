package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This TypedList class is a delegating type safe wrapper class for any list.
 * That is, it conforms to the List interface and has another class doing the
 * real work.
 *
 */
@SuppressWarnings("unchecked")
public class TypedList extends ListDelegator implements TypedCollection {
    static final long serialVersionUID = -8320551928515850166L;

    // /////////////////// Filed for TypedCollection stuff /////////////////

    /**
     * @serial This class defines the type of elements that are allowed in the
     *         collection. This class is the blueprint.
     */
    private transient Class contentType;

    // Used in the super constructor when you need to specify whether
    // verification is done or not
    private static final boolean DO_NOT_VERIFY = false;
    private static final boolean VERIFY = true;
    /**
     * Created on first call to unmodifiableList() and returned unchanged afterwards.
     */
    private transient TypedList unmodifiableList = null;

    /**
     * @param contentCls The blueprint class that describes the type of objects
     *            that can be in this collection.
     * @param list The list that contains the objects in the list.
     */
    public TypedList(Class contentCls, List list) {
        // Public construction always verifies the contents. Nulls already in the list pass the
        // check and stay in the delegate, because only the result of the check is used.
        this(contentCls, list, VERIFY);
    }

    /**
     * This is a convenience constructor for classes that wish to give up the
     * flexibility of being able to specify the delegate used by TypedList at
     * construction, but still want the functionality of TypedLists.
     * 
     * @param contentCls The blueprint class that describes the type of objects
     *            that can be in this collection.
     */
    public TypedList(Class contentCls) {
        this(contentCls, new ArrayList());
    }

    /**
     * This is a convenience constructor for classes that wish to give up the
     * flexibility of being able to specify the delegate used by TypedLists at
     * construction, but still want the functionality of TypedLists. This
     * constuctor initially sets the list capacity to initialCapacity.
     * 
     * @param contentCls The blueprint class that describes the type of objects
     *            that can be in this collection.
     * @param initialCapacity the initial capacity of the list.
     */
    public TypedList(Class contentCls, int initialCapacity) {
        this(contentCls, new ArrayList(initialCapacity));
    }

    /**
     * Internal constructor to create a TypedList. This constructor allows you
     * to specify whether the provided list will be verified that it is type
     * safe. This removes type verification and added coding complexity when
     * dealing with creating new TypedLists as a result of method calls
     * 
     * @param contentCls The blueprint class that describes the type of objects
     *            that can be in this collection.
     * @param list The list that contains the objects in the list.
     * @param verify true to check whether the provided list contains only
     *            members of the correct class, false to skip the check
     * @throws mellano.epi.error.EpiIllegalArgumentException if the list is
     *             verified and contains an element of the wrong type
     */
    private TypedList(Class contentCls, List list, boolean verify) {
        super(list);
        contentType = contentCls;

        // The check runs after super(list), so a failure throws once the wrapper already exists
        // and leaves the list untouched.
        if (verify && (TypedHelper.verifyCollection(contentCls, list) == null)) {
            String msg = Msg.def.get(Msg.expInvInstCollCN, "list");
            throw new EpiIllegalArgumentException(msg);
        }
    }

    public Class getContentType() {
        return contentType;
    }

    public Object duplicate() {
        // The copy's elements were already checked in this list, so verification is skipped.
        List dupe = TypedHelper.duplicateList((List) delegate);
        return new TypedList(contentType, dupe, DO_NOT_VERIFY);
    }

    /**
     * Creates an empty TypeList without duplicating the internal list - only
     * the contentType is reused
     * 
     * @return an empty TypedList with the same content type
     */
    public Object duplicateEmpty() {
        // Only the content type is carried over. The new delegate's class comes from
        // TypedHelper.duplicateListEmpty.
        List dupe = TypedHelper.duplicateListEmpty((List) delegate);
        return new TypedList(contentType, dupe, DO_NOT_VERIFY);
    }

    // /////////////////// Overridden Methods /////////////////
    public void add(int index, Object element) {
        TypedHelper.add(contentType, (List) delegate, index, element);
    }

    public boolean add(Object o) {
        return TypedHelper.add(contentType, delegate, o);
    }

    public boolean addAll(Collection c) {
        return TypedHelper.addAll(contentType, delegate, c);
    }

    public boolean addAll(int index, Collection c) {
        return TypedHelper.addAll(contentType, (List) delegate, index, c);
    }

    public Object set(int index, Object element) {
        return TypedHelper.set(contentType, (List) delegate, index, element);
    }

    /**
     * Returns a view of the portion of this List between the specified
     * <tt>fromIndex</tt>, inclusive, and <tt>toIndex</tt>, exclusive. (If
     * <tt>fromIndex</tt> and <tt>toIndex</tt> are equal, the returned List
     * is empty.) The returned List is backed by this List, so changes in the
     * returned List are reflected in this List, and vice-versa. The returned
     * List supports all of the optional List operations supported by this List.
     * <p>
     * This method eliminates the need for explicit range operations (of the
     * sort that commonly exist for arrays). Any operation that expects a List
     * can be used as a range operation by operating on a subList view instead
     * of a whole List. For example, the following idiom removes a range of
     * elements from a List:
     * 
     * <pre>
     * 
     *   list.subList(from, to).clear();
     *   
     * </pre>
     * 
     * Similar idioms may be constructed for indexOf and lastIndexOf, and all of
     * the algorithms in the Collections class can be applied to a subList.
     * <p>
     * 
     */
    public List subList(int fromIndex, int toIndex) {
        // The view is built with verification, which scans every element of the range once, so the
        // cost grows with the size of the range.
        return new TypedList(contentType, ((List) delegate).subList(fromIndex, toIndex));
    }

    /**
     * Returns a read-only list backed by this list.
     * 
     * @return read-only List object
     */
    public TypedList unmodifiableList() {
        if (unmodifiableList == null) {
            unmodifiableList = new UnmodifiableTypedList(this);
        }
        return unmodifiableList;
    }
    
    /**
     * Returns an empty read-only list.
     * 
     * @param contentCls
     *            content class of the list
     * @return read-only list
     */
    public static TypedList getEmptyTypedList(Class contentCls) {
        // Each call builds a new zero-capacity list wrapped as read-only. Nothing can ever be
        // added to it.
        return new TypedList.UnmodifiableTypedList(new TypedList(contentCls, 0));
    }

    // ////////////////// SERIALIZATION STUFF /////////////////////
    private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException,
            ClassNotFoundException {
        // Reads only what writeObject wrote, in the same order. The cached unmodifiable view is
        // transient and is rebuilt on first use.
        contentType = (Class) stream.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
        stream.writeObject(contentType);
    }

    // ////////////////// IMMUTABLE TYPED LIST METHODS ////////////////////
    private static class UnmodifiableTypedList extends TypedList {
        static final long serialVersionUID = -256569155196041860L;

        private final TypedList realList;

        UnmodifiableTypedList(TypedList list) {
            // The wrapper has no delegate of its own. The read methods below forward to realList,
            // so later changes to the wrapped list show through.
            super(list.getContentType(), null, DO_NOT_VERIFY);
            this.realList = list;
        }

        // ////////////////// IMMUTABLE METHODS ////////////////////
        public Object duplicate() {
            // Returns an ordinary modifiable copy of the wrapped list, not a read-only one.
            return realList.duplicate();
        }

        public Object duplicateEmpty() {
            return realList.duplicateEmpty();
        }

        public int size() {
            return realList.size();
        }

        public boolean isEmpty() {
            return realList.isEmpty();
        }

        public boolean contains(Object o) {
            return realList.contains(o);
        }

        public Object[] toArray() {
            return realList.toArray();
        }

        public Object[] toArray(Object[] a) {
            return realList.toArray(a);
        }

        public String toString() {
            return realList.toString();
        }

        public boolean containsAll(Collection coll) {
            return realList.containsAll(coll);
        }

        public ListIterator listIterator() {
            // Iterators are wrapped so that changes made through them throw too.
            return new TypedList.UnmodifiableListIterator(realList.listIterator());
        }

        public ListIterator listIterator(int index) {
            return new TypedList.UnmodifiableListIterator(realList.listIterator(index));
        }

        public List subList(int fromIndex, int toIndex) {
            return new UnmodifiableTypedList((TypedList) realList.subList(fromIndex, toIndex));
        }

        public int indexOf(Object o) {
            return realList.indexOf(o);
        }

        public int lastIndexOf(Object o) {
            return realList.lastIndexOf(o);
        }

        public Object get(int index) {
            return realList.get(index);
        }

        public int hashCode() {
            return realList.hashCode();
        }

        public boolean equals(Object o) {
            return realList.equals(o);
        }

        public Iterator iterator() {
            return new TypedList.UnmodifiableIterator(realList.iterator());
        }

        // ////////////////// LIST MODIFYING METHODS ////////////////////
        public boolean add(Object o) {
            // Every mutating method throws UnsupportedOperationException, whatever the argument.
            throw new UnsupportedOperationException();
        }

        public void add(int index, Object element) {
            throw new UnsupportedOperationException();
        }

        public boolean remove(Object o) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection coll) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(int index, Collection c) {
            throw new UnsupportedOperationException();
        }

        public boolean removeAll(Collection coll) {
            throw new UnsupportedOperationException();
        }

        public boolean retainAll(Collection coll) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            throw new UnsupportedOperationException();
        }

        public Object set(int index, Object element) {
            throw new UnsupportedOperationException();
        }

        public Object remove(int index) {
            throw new UnsupportedOperationException();
        }
        // ////////////////// END OF LIST MODIFYING METHODS ////////////////////
    }// end of private class UnmodifiableTypedList

    /**
     * Read-only ListIterator: navigation is forwarded, and remove, set and add throw.
     */
    private static class UnmodifiableListIterator implements ListIterator {
        private ListIterator realIterator;

        private UnmodifiableListIterator(ListIterator iterator) {
            this.realIterator = iterator;
        }

        public boolean hasNext() {
            return realIterator.hasNext();
        }

        public Object next() {
            return realIterator.next();
        }

        public boolean hasPrevious() {
            return realIterator.hasPrevious();
        }

        public Object previous() {
            return realIterator.previous();
        }

        public int nextIndex() {
            return realIterator.nextIndex();
        }

        public int previousIndex() {
            return realIterator.previousIndex();
        }

        // ////////////////// ITERATOR MODIFYING METHODS ////////////////////
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void set(Object o) {
            throw new UnsupportedOperationException();
        }

        public void add(Object o) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Read-only Iterator: hasNext and next are forwarded, and remove throws.
     */
    private static class UnmodifiableIterator implements Iterator {
        private Iterator realIterator;

        private UnmodifiableIterator(Iterator iterator) {
            this.realIterator = iterator;
        }

        public boolean hasNext() {
            return realIterator.hasNext();
        }

        public Object next() {
            return realIterator.next();
        }

        // ////////////////// ITERATOR MODIFYING METHODS ////////////////////
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
