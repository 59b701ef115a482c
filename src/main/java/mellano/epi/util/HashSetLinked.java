package mellano.epi.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Class to implement a <code>Set</code> that in addition to 
 * O(1) performance for add/remove ops, also supports O(1) 
 * iteration and access (for these ops, insertion order is 
 * preserved). It uses a hash bucket structure 
 * (not open address/probing) of linked entries.  This object is 
 * not thread safe.
 * 
 */
@SuppressWarnings({"SuspiciousMethodCalls"})
public class HashSetLinked
    extends AbstractSet
    implements Set
{

    /**
     * Map of entries in this map.
     */
    private MyEntry[] table;

    /**
     * Pointer to first entry in the insertion order.
     */
    private MyEntry first;

    /**
     * Pointer to last entry in the insertion order.
     */
    private MyEntry last;

    /**
     * Number of entries in this map.
     */
    private int count; 

    /**
     * # of entries at which rehashing is necessary.
     */
    private int threshold;

    /**
     * If (number of entries) / capacity > loadFactor we need to rehash.
     */
    private float loadFactor;

    /**
     * Prime table sizes used as capacities, each roughly twice
     * the previous one.
     */
    private static final int primes[] = new int[]
    {
      11, 23, 47, 97, 197, 397, 797, 1597, 3203, 6421, 12853, 25717, 51437, 
      102877, 205759, 411527, 823117, 1646237, 3292489, 6584983, 13169977, 
      26339969, 52679969, 105359939, 210719881, 421439783, 842879579, 2004663929    
    };

    /**
     * Determine the capacity to use for the given input capacity.
     * @param inputCapacity minimum size of capacity required.
     * @return use capacity; a number larger than the input one.
     */
    private int computeCapacity(int inputCapacity)
    {
        // Returns the first listed prime strictly greater than the input, so 10 gives 11 and 11
        // gives 23. Inputs at or above the last prime come back unchanged.
        int num = primes.length;

        for (int i = 0; i < num; i++)
        {
            if (primes[i] > inputCapacity)
                return primes[i];
        }

        // unable to find it in loop, so just return input; 
        // this should never happen since it would mean 
        // we are trying to create a map with > 1 billion entries!
        return inputCapacity;
    }

    /**
     * Create a new map.
     * @param hintCapacity best guess on initial number of entries.
     * @param loadFactor a number between 0.0 and 1.0 that determines when
     *         an automatic rehash should occur (ie actualEntryNum / capacity), and
     *         hence have a bigger map created.
     */
    public HashSetLinked(int hintCapacity, float loadFactor)
    {
        this.loadFactor = loadFactor;
        // With the defaults the table has 11 slots and threshold (int)(11 * 0.75) = 8. Adding a
        // ninth element first grows the table to 23 slots.
        table = new MyEntry[computeCapacity(hintCapacity)];
        threshold = (int)(table.length * loadFactor);
    }

    /**
     * Create a new map.
     * @param hintCapacity best guess on initial number of entries.
     */
    public HashSetLinked(int hintCapacity)
    {
        this(hintCapacity, 0.75f);
    }

    /**
     * Create a new map with default capacity and load factor.
     */
    public HashSetLinked()
    {
        this(10, 0.75f);
    }

      /////////////////////////////////
     // implement Set Interface
    /////////////////////////////////

    /**
     * Returns the number of elements in this set (its cardinality).
     * @return the number of elements in this set (its cardinality).
     */
    public int size()
    {
        return count;
    }

    /**
     * Returns true if this set contains the key.
     * <p> More formally, returns true if and only if this set contains 
     * a key k such that key.equals(k); the key must not be null. 
     * (There can be at most one such mapping.) 
     * @param key key whose presence in this map is to be tested.
     * @return true if key found.
     */
    public boolean contains(Object key)
    {
        MyEntry[] tab = table;
        int hash = key.hashCode();
        // Masking the sign bit keeps the index non-negative. A hash of -1 becomes 2147483647,
        // which lands in slot 1 of an 11-slot table. A null key throws NullPointerException at
        // hashCode().
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (MyEntry e = tab[index]; e != null;
             e = e.bucketNext)
            if ((e.key.equals(key))) 
                return true;
        return false;
    }

    /**
     * Increases the capacity of this hashtable, and internally reorganizes this
     * hashtable, in order to accommodate and access its entries more efficiently.
     * This method is called automatically when the number of keys in the
     * Map exceeds this size's capacity and load factor.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private void rehash()
    {
        int oldCapacity = table.length;
        MyEntry[] oldTable = table;

        // Doubles, then moves to the next listed prime: 11 becomes 23, and 23 becomes 47.
        int newCapacity = computeCapacity(oldCapacity * 2); 
        MyEntry[] newTable = new MyEntry[newCapacity];
        threshold = (int)(newCapacity * loadFactor);
        // Buckets are rebuilt only from the iteration list, so every entry in the table must
        // already be linked there. addIntern grows the table before it creates the new entry,
        // which keeps this true.
        table = newTable;

        // Walking over the linked nodes leaves the insertion order untouched
        for (MyEntry e = first; e != null; e = e.next)
        {
            // Uses the cached hash, so key.hashCode() is not called again during growth.
            int index = (e.hash & 0x7FFFFFFF) % newCapacity;
            e.bucketNext = newTable[index];
            newTable[index] = e;
        }
    }

    //-------------------------------------------
    // INSERTS THE KEY INTO ITS BUCKET AND RETURNS
    // THE NEW ENTRY, WHICH THE CALLER THEN LINKS
    // INTO THE ITERATION LIST. IF THE KEY IS
    // ALREADY PRESENT, NULL IS RETURNED AND
    // NOTHING IS CHANGED.
    //-------------------------------------------
    private MyEntry addIntern(Object key)
    {
        if (key == null)
            throw new IllegalArgumentException(Msg.def.get(Msg.expNullArgCN));

        // Makes sure this key is not already in the hashtable.
        MyEntry[] tab = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (MyEntry e = tab[index] ; e != null ; e = e.bucketNext)
        {
            if ( (e.key.equals(key)) )
            {
                // found it, return without modification
                return null;
            }
        }

        // Growth is checked only after the duplicate scan, so adding an element that is already
        // present never resizes.
        if (count >= threshold)
        {
            // Rehash the table if the threshold is exceeded
            rehash();
            // tab and index were computed against the old table, so the add is retried from the
            // start on the grown one.
            return addIntern(key);
        } 

        // Creates the new entry and inserts it at the head of its bucket.
        MyEntry e = new MyEntry();
        e.hash = hash;
        e.key = key;
        e.bucketNext = tab[index];
        tab[index] = e;
        count++;
        return e;
    }

    //------------------------------------
    // ADD TO RIGHT (add conventional)
    //------------------------------------

    /**
     * Adds the specified element to this set if
     * it is not already present.
     * More formally, adds the specified element,
     * o to this set if this set contains no element e such that 
     * o.equals(e); a null element is rejected. If this set already contains the
     * specified element, the call leaves the set unchanged and returns false.
     * @param key key with which the specified value is to be associated.
     * @return true if the specified element was not already in the set.
     */
    public boolean add(Object key)
    {
        // addIntern has already put the entry in its bucket and counted it. The set is consistent
        // only once the entry is also linked here at the tail.
        MyEntry e = addIntern(key);
        if (e == null)
        {
            return false;
        }

        // add to the end of link list.
        if (last == null)
            first = e;
        else
        {
            last.next = e;
            e.prev = last;
        }
        last = e;
        return true;
    }

    //----------------------------------------
    // INTERNAL LINK TO FRONT OF QUEUE PRIVATE
    //----------------------------------------

    /**
     * Push an entry onto the front of the hashset.  If it already exists, 
     * this method does not modify the element or position slot;
     * <br>NOTE THIS METHOD IS NOT PART OF THE SET INTERFACE!
     * @param key to be added to front of set.
     * @return true if it was added.
     */
    public boolean push(Object key)
    {
        // Same as add, except the new entry becomes the head, so pop and a fresh iterator return
        // it next.
        MyEntry e = addIntern(key);
        if (e == null)
        {
            return false;
        }

        // add to the front of link list.
        if (first == null)
            last = e;
        else
        {
            first.prev = e;
            e.next = first;
        }
        first = e;
        return true;
    }

    /**
     * Pop an element from the front of the queue; the set must not be empty.
     * <br>NOTE THIS METHOD IS NOT PART OF THE SET INTERFACE!
     * @return element from front of list.
     */
    public Object pop()
    {
        // On an empty set first is null, and this line throws NullPointerException.
        Object retval = first.key;
        remove(retval);
        return retval;
    }

    /**
     * Removes element from the set by using hashcode for speed.
     * @param key key whose mapping is to be removed from the map.
     * @param hashCode hash code of the key.
     * @return true if element found & removed.
     */
    private boolean removeWithHashCode(Object key, int hashCode)
    {
       // Find the key in its bucket.
        MyEntry[] tab = table;
        int index = (hashCode & 0x7FFFFFFF) % tab.length;
        MyEntry e = tab[index];
        for (MyEntry bPrev = null ; e != null ; e = e.bucketNext)
        {
            if ( (e.key.equals(key)) )
            {
                // Both unlink steps read e.prev and e.next, which stay unchanged, so neither block
                // depends on the other having run.
                if (e == last)
                    last = e.prev;
                else
                    e.next.prev = e.prev;

                if (e == first)
                    first = e.next;
                else
                   e.prev.next = e.next;

                // bPrev is the predecessor in the bucket chain, which is a different node from the
                // iteration predecessor e.prev.
                if (bPrev == null) 
                    tab[index] = e.bucketNext;
                else
                    bPrev.bucketNext = e.bucketNext;

                count--;

                // found it, return
                return true;
            }
            bPrev = e;
        }
        return false;
    }

    /**
     * Removes item from the set. More formally, removes the key (and its
     * corresponding value) with the specified key from this hashtable.
     * If the key is not in the hashtable, it does NOT throw and exception.
     * @param key key whose mapping is to be removed from the map.
     * @return true if key found & removed.
     */
    public boolean remove(Object key)
    {
        // A null key throws NullPointerException here. A key that is not present returns false.
        return removeWithHashCode(key, key.hashCode());
    }

    // Iterator --------------------------------------------------------------

    public Iterator iterator()
    {
        // Inherited clear() walks this iterator and removes each element through it.
        return new Iter(this);
    }
    
      /////////////////////////////////////////
     // class to hold a Key/Object entry pair
    /////////////////////////////////////////
    /**
     * Static, small class used to store each
     * map key/object entry.
     */
    private static class MyEntry
    {
        /**
         * hashcoded key.
         */
        int hash;

        /**
         * key to lookup the object instance.
         */
        Object key;
        
        /**
         * Reference to next item on the bucket list.
         */
        MyEntry bucketNext;
        
        /**
         * Reference to next item on the iteration list.
         */
        MyEntry next;
        
        /**
         * Reference to previous entry on the iteration list
         * (used for O(1) removes)
         */
        MyEntry prev;
    }


      ///////////////////////////
     // Iterator implementation
    ///////////////////////////
	private static class Iter
        implements Iterator
    {
        /**
         * <code>HashSetLinked</code> object we are traversing.
         */
        HashSetLinked table;

        /**
         * next node to hand out to next() method call.
         */
        MyEntry currEntry;

        /**
         * last node that was handed out on a next() method call.
         */
        MyEntry lastReturnedEntry;

        /**
         * Constructor takes the set being iterated over.
         * @param table set we will iterate over.
         */
        Iter(HashSetLinked table)
        {
            this.table = table;
            currEntry = table.first; 
        }

        //================
        // ITERATOR
        //================

        public boolean hasNext()
        {
            return currEntry != null;
        }

        public Object next()
        {
            if (currEntry == null)
                throw new NoSuchElementException("iteration has no more elements");
            lastReturnedEntry = currEntry;
            // currEntry moves on before any remove() of the returned entry, so Iter.remove never
            // leaves the walk on an unlinked node.
            currEntry = currEntry.next;
            return lastReturnedEntry.key;
        }

        public void remove()
        {
            if (lastReturnedEntry == null)
                throw new IllegalStateException(Msg.def.get(Msg.expInvalidRemoveCN));

            // Passes the hash stored at insertion instead of calling hashCode again. It must still
            // select the bucket the entry was put in.
            table.removeWithHashCode(lastReturnedEntry.key, lastReturnedEntry.hash);
            lastReturnedEntry = null; // reset so a second remove is disallowed
        }
    }
}
