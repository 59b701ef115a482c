package mellano.epi.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List delegator.<br>
 * Adds copy on write capability.
 */
public class ProtectableList extends ProtectableCollection implements List {
    static final long serialVersionUID = 8979462239735948082L;

    /**
     * Create protectable list around a list.<br>
     * If the list given is ProtectableList, then instance will protect the data aswell.
     * @param implementor delegate.
     */
    public ProtectableList(List implementor) {
        super(implementor);
    }

    /**
     * Create protectable list around a list.<br>
     * If the list given is ProtectableList, then instance will protect the data aswell.
     * @param implementor delegate.
     * @param isBrandNew True indicates that the implementor is a brandnew entity and no protection is needed.
     */
    public ProtectableList(List implementor, boolean isBrandNew) {
        super(implementor, isBrandNew);
    }

    public void add(int index, Object o) {
        modify();
        ((List)delegate).add(index, o);
    }

    public boolean addAll(int index, Collection c) {
        modify();
        return ((List)delegate).addAll(index, c);
    }

    /**
     * Reads never copy. They go to whichever delegate is current.
     */
    public Object get(int index) {
        return ((List)delegate).get(index);
    }

    public int indexOf(Object o) {
        return ((List)delegate).indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return ((List)delegate).lastIndexOf(o);
    }

    public ListIterator listIterator() {
        // The wrapping iterators make writes done through an iterator copy first, just like direct
        // writes.
        return new ProtectableListIterator(this, 0);
    }

    public ListIterator listIterator(int index) {
        return new ProtectableListIterator(this, index);
    }

    public Object remove(int index) {
        modify();
        return ((List)delegate).remove(index);
    }

    public Object set(int index, Object o) {
        modify();
        return ((List)delegate).set(index, o);
    }

    public List subList(int fromIndex, int toIndex) {
        // The sublist keeps the parent and the bounds instead of a fixed view, so it can be
        // rebuilt over the parent's copy.
        return new ProtectableSubList(this, fromIndex, toIndex);
    }

    //=====================================================================
    // INNER CLASSES:
    //=====================================================================

    static class ProtectableListIterator implements ListIterator {
        private ProtectableList protList;
        private ListIterator iter;
        private Object iterSource;
        private int lastMove;
        private int initialIndex;
        private int iterCount;

        public ProtectableListIterator(ProtectableList protList, int index) {
            this.protList = protList;
            this.initialIndex = index;
            this.iter = ((List)this.protList.delegate).listIterator(index);
            this.iterSource = this.protList.delegate;
            this.iterCount = 0;
        }

        /**
         * iterCount is next() calls minus previous() calls. Starting at index 3, next, next,
         * previous leaves 1, so the cursor is rebuilt at 4, where it was, and the last step is
         * repeated so that set and remove act on the same element.
         */
        void modify() {
            protList.modify();
            if (iterSource != protList.delegate) {
                iterSource = protList.delegate;
                iter = ((List)protList.delegate).listIterator(initialIndex + iterCount);
                if (lastMove > 0) {
                    iter.previous();
                    iter.next();
                } else if (lastMove < 0) {
                    iter.next();
                    iter.previous();
                }
            }
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Object next() {
            iterCount++;
            lastMove = 1;
            return iter.next();
        }

        public void remove() {
            modify();
            iter.remove();
        }

        public boolean hasPrevious() {
            return iter.hasPrevious();
        }

        public int nextIndex() {
            return iter.nextIndex();
        }

        public Object previous() {
            iterCount--;
            lastMove = -1;
            return iter.previous();
        }

        public int previousIndex() {
            return iter.previousIndex();
        }

        public void add(Object o) {
            modify();
            iter.add(o);
        }

        public void set(Object o) {
            modify();
            iter.set(o);
        }

    }

    /**
     * Inner sub-list implementation for ProtectableList.
     */
    static class ProtectableSubList extends ListDelegator {
        static final long serialVersionUID = -2251033812897345435L;

        private ProtectableList protList;
        private int fromIdx;
        private int toIdx;
        private transient Object viewSource;

        /**
         * Construct a new protectable sublist delegator.
         * @param protList  the protectable list that is being sublisted.
         * @param fromIdx   idx (inclusive) of start of sublist.
         * @param toIdx     idx (exclusive) of end of sublist.
         */
        public ProtectableSubList(ProtectableList protList, int fromIdx, int toIdx) {
            // The first view covers the parent's current delegate. Once the parent copies, that
            // view still points at the old shared data, which is why modify rebuilds it.
            super(((List)protList.delegate).subList(fromIdx, toIdx));
            this.protList = protList;
            this.fromIdx = fromIdx;
            this.toIdx = toIdx;
            this.viewSource = protList.delegate;
        }

        // return true if modification was needed:
        boolean modify() {
            // The view is rebuilt over the parent's copy with the same fromIdx and toIdx. Returns
            // true only when that happened.
            protList.modify();
            if (viewSource != protList.delegate) {
                viewSource = protList.delegate;
                delegate = ((List)protList.delegate).subList(fromIdx, toIdx);
                return true;
            } else {
                return false;
            }
        }

        public boolean add(Object o) {
            // verify its protected first
            modify();
            return super.add(o);
        }

        public boolean addAll(Collection c) {
            modify();
            return super.addAll(c);
        }

        public void clear() {
            modify();
            super.clear();
        }

        public Iterator iterator() {
            return new ProtectableSubListIterator(this, 0);
        }

        public boolean remove(Object o) {
            modify();
            return super.remove(o);
        }

        public boolean removeAll(Collection c) {
            modify();
            return super.removeAll(c);
        }

        public boolean retainAll(Collection c) {
            modify();
            return super.retainAll(c);
        }

        public void add(int index, Object element) {
            modify();
            super.add(index, element);
        }

        public boolean addAll(int index, Collection c) {
            modify();
            return super.addAll(index, c);
        }

        public ListIterator listIterator() {
            return new ProtectableSubListIterator(this, 0);
        }

        public ListIterator listIterator(int index) {
            return new ProtectableSubListIterator(this, index);
        }

        public Object remove(int index) {
            modify();
            return super.remove(index);
        }

        public Object set(int index, Object element) {
            modify();
            return super.set(index, element);
        }

        public List subList(int fromIndex, int toIndex) {
            // Nested sublists attach to the top parent with offsets added:
            // subList(2,8).subList(1,3) covers parent indices 3 to 5.
            return new ProtectableSubList(protList, this.fromIdx+fromIndex, this.fromIdx+toIndex);
        }

    }

    static class ProtectableSubListIterator implements ListIterator {
        private ProtectableSubList protSubList;
        private Object iterSource;
        private int lastMove;
        private ListIterator iter;
        private int initialIndex;
        private int iterCount;

        public ProtectableSubListIterator(ProtectableSubList protSubList, int index) {
            this.protSubList = protSubList;
            this.initialIndex = index;
            List delegate = (List)this.protSubList.delegate;
            this.iter = delegate.listIterator(this.initialIndex);
            this.iterSource = this.protSubList.delegate;
            this.iterCount = 0;
        }

        void modify() {
            // The iterator is rebuilt only when the sublist's view was replaced since it was built.
            // It is then placed at the net number of steps taken and its last step is repeated.
            protSubList.modify();
            if (iterSource != protSubList.delegate) {
                iterSource = protSubList.delegate;
                List delegate = (List)protSubList.delegate;
                iter = delegate.listIterator(initialIndex + iterCount);
                if (lastMove > 0) {
                    iter.previous();
                    iter.next();
                } else if (lastMove < 0) {
                    iter.next();
                    iter.previous();
                }
            }
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Object next() {
            iterCount++;
            lastMove = 1;
            return iter.next();
        }

        public void remove() {
            modify();
            iter.remove();
        }

        public boolean hasPrevious() {
            return iter.hasPrevious();
        }

        public int nextIndex() {
            return iter.nextIndex();
        }

        public Object previous() {
            iterCount--;
            lastMove = -1;
            return iter.previous();
        }

        public int previousIndex() {
            return iter.previousIndex();
        }

        public void add(Object o) {
            modify();
            iter.add(o);
        }

        public void set(Object o) {
            modify();
            iter.set(o);
        }

    }

}
