/*
 * A test business object kept once per key in the JVM: get returns the single instance for a key,
 * creating it and putting it in a WeakTransientObjectCache on first use. The class registers that
 * cache and a loader by key with CacheUtility, so an object can be found again from its primary
 * key. Its lock is created lazily from the lock manager, and its marshalled key comes from the
 * same manager.
 */
package mellano.epi.lock;

import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.WeakTransientObjectCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A cached business object of the tests: one instance a key in a JVM, found by its key as the
 * lock messages from other nodes find it.
 */
public class Item implements BusinessObject {

    private static final WeakTransientObjectCache cache = new WeakTransientObjectCache();
    /**
     * The map holds strong references, so an Item stays the only instance for its key for the life
     * of the JVM.
     */
    private static final Map items = new HashMap();

    static {
        // Registered once when the class loads; the loader casts the primary key to String and
        // goes through get.
        CacheUtility.register(Item.class, cache, pk -> get((String) pk), false);
    }

    private final String key;
    private Lock lock;

    private Item(String key) {
        this.key = key;
    }

    /**
     * Synchronized so two threads asking for a new key cannot create two instances.
     */
    public static synchronized Item get(String key) {
        Item item = (Item) items.get(key);
        if (item == null) {
            item = new Item(key);
            items.put(key, item);
            cache.set(key, item);
        }
        return item;
    }

    public Serializable getPrimaryKey() {
        return key;
    }

    /**
     * Created on first call and reused; synchronized so concurrent callers share one lock.
     */
    public synchronized Lock getLock() {
        if (lock == null) {
            lock = LockManagerFactory.get().createLock(this);
        }
        return lock;
    }

    public byte[] getMarshalledKey() {
        try {
            return LockManagerFactory.get().marshalKey(this, key);
        } catch (LockException e) {
            // The checked LockException is rethrown unchecked, keeping its message and cause.
            throw new LockContractException(e.getMessage(), e);
        }
    }

    public String toString() {
        return "Item " + key;
    }
}
