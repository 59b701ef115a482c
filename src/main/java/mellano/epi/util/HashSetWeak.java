package mellano.epi.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * <b>Summary</b> This object is <code>Set</code> implementation that uses a
 * <code>WeakHashMap</code> as its underlying store.  Since the map is 
 * weakly referenced, the objects contained in the map can be dereferenced in 
 * the map and garbage collected, thus releasing the memory.
 * <p>
 * @see WeakHashMap
 */
public class HashSetWeak
    extends AbstractSet
{

    //--------------------------------------------------
    // INTERNALS
    //--------------------------------------------------

    /**
     * Weak map used for storage.
     */
    private WeakHashMap map = null;


      ///////////////////////////////
     // PUBLIC INTERFACE
    ///////////////////////////////

    /**
     * Create an initially empty set.
     */

    public HashSetWeak()
    { 
        map = new WeakHashMap();
    }

    /**
     * Create an empty set with given initial capacity.  Default
     * load factor will be used.
     * @param capacity of the underlying store.
     */
    public HashSetWeak(int capacity)
    { 
        map = new WeakHashMap(capacity);
    }

    /**
     * Create a set based on the contents of the collection.
     * @param col collection to base set on.
     */
    public HashSetWeak(Collection col)
    {
        // Sizes the map above the collection's size: 100 elements give a capacity of 141.
        this((int)(col.size()*1.3 + 11));
        addAll(col);
    }


    /**
     * Adds the specified element to this set if it is not already present.
     * More formally adds the specified element, o, to this set if this set 
     * contains no element e such that (o==null ? e==null : o.equals(e)). 
     * If this set already contains the specified element, the call leaves 
     * the set unchanged and returns false.
     * @param obj object being added to the set.
     * @return true if the object actually added.
     */
    public boolean add(Object obj)
    {
        // Every stored value is Boolean.TRUE, so a non-null prior value means the element was
        // already present. WeakHashMap accepts a null key, so null can be added.
        Object prior = map.put(obj, Boolean.TRUE);
        return (prior == null);
    }
    

    
    /**
     * Removes the specified element from this set if it is present. More 
     * formally, removes an element e such that (o==null ? e==null : o.equals(e)
     * ), if the set contains such an element. Returns true if the set 
     * contained the specified element (or equivelently, if the set changed 
     * as a result of the call). 
     * @param obj object being removed.
     * @return true if object actually removed.
     */
    public boolean remove(Object obj)
    {
        // A non-null prior value can only be the Boolean.TRUE stored by add.
        Object prior = map.remove(obj);
        return (prior != null);
    }
    

    
    /**
     * Removes all of the elements from this set (optional operation). 
     * This set will be empty after this call returns.
     */
    public void clear()
    {
        map.clear();
    }


    
    /**
     * Returns the number of elements in this set (its cardinality).
     * @return the number of elements in this set (its cardinality).
     */
    public int size()
    {
        // The size can drop between calls with no remove, once an element is no longer strongly
        // reachable and has been collected.
        return map.size();
    }



    /**
     * Returns true if this set contains no elements.
     * @return true if this set contains no elements.
     */
    public boolean isEmpty()
    {
        return map.isEmpty();
    }


    
    /**
     * Returns true if this set contains the specified element. More 
     * formally, returns true if and only if this set contains an element
     * e such that (o==null ? e==null : o.equals(e)). 
     * 
     * @param obj object being checked for membership in set.
     * @return true if the object is in the set.
     */
    public boolean contains(Object obj)
    {
        return map.containsKey(obj);
    }


    
    /**
     * Returns an iterator over the elements in this set. The elements 
     * are returned in no particular order. 
     * 
     * @return an iterator over the elements in this set.
     */
    public Iterator iterator()
    {
        // Removing through this iterator removes from the map.
        return map.keySet().iterator();
    }

}
