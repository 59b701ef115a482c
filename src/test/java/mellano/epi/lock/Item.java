package mellano.epi.lock;

import java.util.HashMap;
import java.util.Map;

/** A lockable of the tests: one instance a key in a JVM, as an object cache keeps them. */
public class Item implements Lockable {

    private static final Map items = new HashMap();

    private final String key;
    private Lock lock;

    private Item(String key) {
        this.key = key;
    }

    public static synchronized Item get(String key) {
        Item item = (Item) items.get(key);
        if (item == null) {
            item = new Item(key);
            items.put(key, item);
        }
        return item;
    }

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
            throw new LockContractException(e.getMessage(), e);
        }
    }

    public String toString() {
        return "Item " + key;
    }
}
