package mellano.epi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Collection that builds upon the collection delegator by adding a
 * capability to store a reference to a collection and copy-on-write.
 */
public class ProtectableCollection extends CollectionDelegator {
    static final long serialVersionUID = -1703006546230020159L;

    // false - delegate is a private copy, can change it directly.
    // true - delegate is shared with others, changes must go after delegate duplicate
    boolean isProtected = true;

    /**
     * Value that when sent in construction setting the delegate is a brand new
     * collection and therefore doesnt have to be protected for other entities.
     *
     */
    public static final boolean brandNew = true;


    /**
     * When wrapping another ProtectableCollection, this instance shares that collection's delegate
     * instead of nesting it. Both sides end up protected, so whichever writes first makes its own
     * copy.
     */
    public ProtectableCollection(Collection implementor) {
        super(implementor);
        // if its another protectable collection, then store it
        // and set the protected to true.
        if (implementor instanceof ProtectableCollection) {
            ProtectableCollection c = (ProtectableCollection)implementor;
            this.delegate = c.delegate;
            c.protect();
        }
    }

    public ProtectableCollection(Collection implementor, boolean isBrandNew) {
        super(implementor);
        // if its another protectable collection, then store it
        // and set the protected to true.
        if (implementor instanceof ProtectableCollection) {
            ProtectableCollection c = (ProtectableCollection)implementor;
            this.delegate = c.delegate;
            c.protect();
        }
        // isBrandNew lets this instance write into the delegate directly, unless it wraps a
        // ProtectableCollection, whose shared delegate keeps both sides protected.
        this.isProtected = !isBrandNew || implementor instanceof ProtectableCollection;
    }

    void protect() {
        isProtected = true;
    }

    /**
     * Copy-on-write: the first change on a protected instance replaces delegate with a private
     * copy and clears the flag, so later writes go straight through. A delegate that is not
     * Duplicatable is copied into a UniqueList if it is any Set, otherwise into an ArrayList.
     */
    void modify() {
        if (isProtected) {
            if (delegate instanceof Duplicatable) {
                delegate = (Collection)((Duplicatable)delegate).duplicate();
            } else {
                Collection contents = delegate;
                // use the unique implementation of the same type:
                if (contents instanceof ListSet) {
                    delegate = new UniqueList(contents.size());
                } else if (contents instanceof Set) {
                    delegate = new UniqueList(contents.size());
                } else {
                    delegate = new ArrayList(contents.size());
                }
                delegate.addAll(contents);
            }
            isProtected = false;
        }
    }

    public boolean add(Object o) {
        modify();
        return delegate.add(o);
    }

    public void clear() {
        // Clearing a protected instance copies nothing. It swaps in an empty delegate, so the
        // shared contents stay intact.
        if (isProtected) {
            if (delegate instanceof Duplicatable) {
                delegate = (Collection)((Duplicatable)delegate).duplicateEmpty();

            } else {
                // use the unique implementation of the same type:
                // and make sure you check the most specific ones first:
                if (delegate instanceof ListSet) {
                    delegate = new UniqueList();
                } else if (delegate instanceof Set) {
                    delegate = new HashSet();
                } else {
                    delegate = new ArrayList();
                }
            }
            isProtected = false;
        } else {
            delegate.clear();
        }
    }

    public boolean remove(Object o) {
        modify();
        return delegate.remove(o);
    }

    /**
     * Reading through the iterator uses the shared delegate. Only remove() forces a copy.
     */
    public Iterator iterator() {
        // create an iterator that can handle trouble in paradise
        // (when the collection becomes protected but a contained iterator
        // already exists):
        return new ProtectableIterator(this);
    }

    public boolean addAll(Collection c) {
        modify();
        return delegate.addAll(c);
    }

    public boolean removeAll(Collection c) {
        modify();
        return delegate.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        modify();
        return delegate.retainAll(c);
    }

    static class ProtectableIterator implements Iterator {
        private ProtectableCollection protColl;
        private Iterator iter;
        private Object iterSource;
        private int iterCount;

        /**
         * Construct a new ProtectableIterator over a ProtectableCollection.
         * @param protColl The iterated ProtectableCollection.
         */
        public ProtectableIterator(ProtectableCollection protColl) {
            this.protColl = protColl;
            this.iter = this.protColl.delegate.iterator();
            this.iterSource = this.protColl.delegate;
            this.iterCount = 0;
        }

        /**
         * After copying, a new iterator is advanced by iterCount so that remove() acts on the copy
         * at the same position. This assumes the copy iterates in the same order as the original.
         */
        void modify() {
            protColl.modify();
            if (iterSource != protColl.delegate) {
                iterSource = protColl.delegate;
                iter = protColl.delegate.iterator();
                for (int j=0;j<iterCount;j++) {
                    iter.next();
                }
            }
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Object next() {
            iterCount++;
            return iter.next();
        }

        public void remove() {
            modify();
            iter.remove();
        }

    }

}
