package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers shared by the typed wrappers: copying a delegate while keeping its class where
 * possible, and checking element types before anything reaches the delegate.
 */
class TypedHelper {
    // ///////////// Static members for TypedCollection stuff //////////////
    // Utility methods for handling TypedCollection classes delegating to
    // core collections classes

    /**
     * Creates a new instance of the specified type of Collection.
     * 
     * @param contentType the Collection class to instantiate through its
     *            no-argument constructor.
     * @return the newly created instance of the desired Collections class, or
     *         <code>null</code> if it could not be created.
     */
    static Collection newInstance(Class contentType) {
        Collection retval = null;
        try {
            // Any failure here, including a class without a public no-argument constructor, an
            // abstract class or one that is not a Collection, ends in a null return. Callers must
            // check for null and fall back to a default implementation.
            retval = (Collection) contentType.newInstance();
        } catch (Exception e) {
            // Client needs to handle the problems...
        }
        return retval;
    }

    /**
     * Creates a shallow copy of the provided list.
     * 
     * @param lst the list to be duplicated.
     * 
     * @return the copy of the provided list.
     */
    static List duplicateList(List lst) {
        // This check comes before the Duplicatable one, so ArrayList subclasses, UniqueList among
        // them, are copied through their clone method rather than duplicate(). Object.clone keeps
        // the runtime class.
        if (lst instanceof ArrayList) {
            return (List) ((ArrayList) lst).clone();
        }
        if (lst instanceof Duplicatable) {
            return (List) ((Duplicatable) lst).duplicate();
        }
        // The copy is filled through the new instance's addAll, so that class's own rules apply
        // while copying.
        List dupe = (List) TypedHelper.newInstance(lst.getClass());
        if (dupe == null) {
            // No cannonical instance of the core class available,
            // default to ArrayList as that is the recommended List
            // implementation
            dupe = new ArrayList(lst.size());
        }
        dupe.addAll(lst);
        return dupe;
    }

    /**
     * Creates an empty copy of the provided list.
     * 
     * @param lst the list to be duplicated.
     * 
     * @return an empty copy of the provided list.
     */
    static List duplicateListEmpty(List lst) {
        // Any ArrayList, subclasses included, yields a plain ArrayList here, so the subclass is
        // not kept.
        if (lst instanceof ArrayList) {
            return new ArrayList();
        }
        if (lst instanceof Duplicatable) {
            return (List) ((Duplicatable) lst).duplicateEmpty();
        }
        List dupe = (List) TypedHelper.newInstance(lst.getClass());
        if (dupe == null) {
            // No cannonical instance of the core class available,
            // default to ArrayList as that is the recommended List
            // implementation
            dupe = new ArrayList();
        }
        return dupe;
    }

    /**
     * Creates a shallow copy of the provided Set.
     * 
     * @param set the set to be duplicated.
     * 
     * @return the copy of the provided set.
     */
    static Set duplicateSet(Set set) {
        // HashSet subclasses take this branch before the Duplicatable check.
        if (set instanceof HashSet) {
            return (Set) ((HashSet) set).clone();
        }
        if (set instanceof Duplicatable) {
            return (Set) ((Duplicatable) set).duplicate();
        }
        Set dupe = (Set) TypedHelper.newInstance(set.getClass());
        if (dupe == null) {
            // No cannonical instance of the core class available,
            // default to HashSet as that is the recommended Set
            // implementation
            dupe = new HashSet(set.size());
        }
        dupe.addAll(set);
        return dupe;
    }

    /**
     * Creates an empty copy of the provided set.
     * 
     * @param set the set to be duplicated.
     * 
     * @return an empty copy of the provided set.
     */
    static Set duplicateSetEmpty(Set set) {
        // A LinkedHashSet or any other HashSet subclass yields a plain HashSet, so its ordering is
        // not kept.
        if (set instanceof HashSet) {
            return new HashSet();
        }
        if (set instanceof Duplicatable) {
            return (Set) ((Duplicatable) set).duplicateEmpty();
        }
        Set dupe = (Set) TypedHelper.newInstance(set.getClass());
        if (dupe == null) {
            // No cannonical instance of the core class available,
            // default to HashSet as that is the recommended Set
            // implementation
            dupe = new HashSet();
        }
        return dupe;
    }

    /**
     * Creates a shallow copy of the provided ListSet.
     * 
     * @param listSet the listSet to be duplicated.
     * 
     * @return the copy of the provided ListSet.
     */
    static ListSet duplicateListSet(ListSet listSet) {
        // No core class has a shortcut here, so only Duplicatable and reflection are tried.
        if (listSet instanceof Duplicatable) {
            return (ListSet) ((Duplicatable) listSet).duplicate();
        }
        ListSet dupe = (ListSet) TypedHelper.newInstance(listSet.getClass());
        if (dupe == null) {
            // No cannonical instance of the core class available,
            // default to UniqueList as that is the recommended Set
            // implementation
            dupe = new UniqueList(listSet.size());
        }
        dupe.addAll(listSet);
        return dupe;
    }

    /**
     * Creates an empty copy of the provided ListSet.
     * 
     * @param listSet the listSet to be duplicated.
     * 
     * @return an empty copy of the provided ListSet.
     */
    static ListSet duplicateListSetEmpty(Set listSet) {
        // The argument must in practice be a ListSet. Otherwise the casts on the result throw
        // ClassCastException, which is not caught.
        if (listSet instanceof Duplicatable) {
            return (ListSet) ((Duplicatable) listSet).duplicateEmpty();
        }
        ListSet dupe = (ListSet) TypedHelper.newInstance(listSet.getClass());
        if (dupe == null) {
            // No cannonical instance of the core class available,
            // default to UniqueList as that is the recommended Set
            // implementation
            dupe = new UniqueList();
        }
        return dupe;
    }

    /**
     * Add an object to a collection after doing type safety checking
     * 
     * @param contentType the type of objects allowed in the collection
     * @param delegate The delegate to use.
     * @param o the object to add to the Collection
     * @return true if the specified element is added to the Collection.
     * @throws UnsupportedOperationException if the this operation is not
     *             permitted on the backing collection.
     * @throws IllegalArgumentException if the specified object is not an
     *             instance of the content type of this TypedCollection.
     */
    static boolean add(Class contentType, Collection delegate, Object o) {
        boolean retval = false;
        // A null is dropped without error and the call returns false, so the delegate never
        // receives null through this path.
        if (o == null) {
            // optional operation -- does nothing.
            return retval;
        }
        // isInstance accepts subclasses of contentType as well as the exact class.
        if (!contentType.isInstance(o)) {
            String msg = Msg.def.get(Msg.expInvInstTypeCN,
                    "o", o.getClass().getName(), contentType.getName());
            throw new EpiIllegalArgumentException(msg);
        }

        // The delegate decides the result, for example false when a Set or UniqueList delegate
        // already holds the element.
        retval = delegate.add(o);
        return retval;
    }

    /**
     * Add an object to a list after doing type safety checking
     * 
     * @param contentType the type of objects allowed in the collection
     * @param delegate The delegate to use.
     * @param index the index into the List at which the specified element is to
     *            be placed.
     * @param element the object to add to the List.
     * @throws UnsupportedOperationException if the this operation is not
     *             permitted on the backing List.
     * @throws IllegalArgumentException if the specified object is not an
     *             instance of the content type of this SynchronizedList.
     */
    static void add(Class contentType, List delegate, int index, Object element) {
        // A null is ignored before the index is looked at, so an out-of-range index with a null
        // element does not throw.
        if (element == null) {
            // optional operation -- does nothing.
            return;
        }

        if (!contentType.isInstance(element)) {
            String msg = Msg.def.get(Msg.expInvInstTypeCN,
                    "element", element.getClass().getName(), contentType.getName());
            throw new EpiIllegalArgumentException(msg);
        }

        delegate.add(index, element);
    }

    /**
     * Adds all of the elements in the specified Collection to this Collection
     * (optional operation). All elements in the collection will be verified to
     * be of the proper type for this Collection; <code>null</code> elements
     * are skipped. The behavior of this operation is undefined if the specified
     * Collection is modified while the operation is in progress.
     * 
     * @param contentType the type of objects allowed in the collection
     * @param delegate The delegate to use.
     * @param c the Collection that contains elements to be added to this
     *            Collection.
     * @return <tt>true</tt> if this Collection changed as a result of the
     *         call.
     * @throws UnsupportedOperationException if the this operation is not
     *             permitted on the backing collection.
     * @throws IllegalArgumentException if the type of any non-null object
     *             within c is not the correct type for this TypedCollection.
     */
    static boolean addAll(Class contentType, Collection delegate, Collection c) {
        // c must not be null, since verifyCollection iterates it at once. Every element is checked
        // before anything is added, so a type mismatch leaves the delegate unchanged.
        c = verifyCollection(contentType, c);
        if (c == null) {
            String msg = Msg.def.get(Msg.expInvInstCollCN,
                    "c");
            throw new EpiIllegalArgumentException(msg);
        }

        boolean retval = delegate.addAll(c);
        return retval;
    }

    /**
     * Add all of the elements in the specified collection to the given list
     * starting at the given position of that list.
     * 
     * @param contentType the type of objects allowed in the collection
     * @param delegate The delegate to use.
     * @param index index at which to insert first element from the specified
     *            Collection
     * @param c the Collection to add to this List.
     * @return <tt>true</tt> if this List changed as a result of the call.
     * @throws UnsupportedOperationException if the this operation is not
     *             permitted on the backing List.
     * @throws IllegalArgumentException if the type of any non-null object
     *             within c is not the correct type for this TypedList.
     */
    static boolean addAll(Class contentType, List delegate, int index, Collection c) {
        // Nulls are removed before inserting, so the new elements sit together from index on with
        // no gaps. For example, [a, null, b] inserted at 2 puts a at 2 and b at 3.
        c = verifyCollection(contentType, c);
        if (c == null) {
            String msg = Msg.def.get(Msg.expInvInstCollCN,
                    "c");
            throw new EpiIllegalArgumentException(msg);
        }

        return delegate.addAll(index, c);
    }

    /**
     * Replaces the element at the specified position in this List with the
     * specified element (optional operation).
     * 
     * @param contentType the type of objects allowed in the collection
     * @param delegate The delegate to use.
     * @param index index of element to replace.
     * @param element element to be stored at the specified position.
     * @return the element previously at the specified position.
     * @throws UnsupportedOperationException if this operation is not permitted
     *             on the backing List.
     * @throws IllegalArgumentException if any aspect of the specified element
     *             prevents it from being added to this Collection.
     */
    static Object set(Class contentType, List delegate, int index, Object element) {
        // delegate.get still checks the index, so a null with a bad index throws
        // IndexOutOfBoundsException instead of being ignored.
        if (element == null) {
            // Bizarre... Null doesn't match the type, so don't change the value
            // But we also can't throw IllegalArgumentException, so just do
            // nothing
            //
            return delegate.get(index);
        }

        if (!contentType.isInstance(element)) {
            String msg = Msg.def.get(Msg.expInvInstTypeCN,
                    "o", element.getClass().getName(), contentType.getName());
            throw new EpiIllegalArgumentException(msg);
        }
        return delegate.set(index, element);
    }

    /**
     * Verifies that the elements of the specified collection are instances of
     * type contentType. If the elements are not, null is returned. Null
     * elements are removed from the collection that is returned.
     * 
     * @param contentType The type of class that the elements in the returned
     *            collection must type check as.
     * @param c the collection to test for type matching
     * @return null if any element of collection c does not match the specified
     *         type. Otherwise the collection that is returned has any null
     *         members removed.
     */
    static Collection verifyCollection(Class contentType, Collection c) {
        // c is returned as is when it has no nulls and every element matches. c itself is never
        // modified.
        Collection retval = c;
        Iterator it = retval.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null) {
                if (!contentType.isInstance(o)) {
                    // A null result means a type mismatch. Callers turn it into
                    // EpiIllegalArgumentException.
                    retval = null;
                    break;
                }
            } else {
                // At the first null, all nulls are removed from an ArrayList copy and the copy is
                // checked again from the start. For example, [a, null, b, null] becomes [a, b].
                // The copy has no nulls, so the recursion goes only one level deep.
                retval = new ArrayList(retval);
                retval.removeAll(Collections.singletonList(null));
                return verifyCollection(contentType, retval);
            }
        }
        return retval;
    }
}
