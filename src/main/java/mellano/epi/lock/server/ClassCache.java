/*
 * Keeps one cache per lockable class in a static array indexed by class id, mapping keys to
 * ServerLockable objects through weak references so that unused lock entries can be garbage
 * collected. initCache builds the array and starts a daemon thread that drains the shared
 * reference queue and removes entries whose lockable was collected. findForLock returns the live
 * lockable for a key or installs a new one, while find only looks one up. clearCache empties every
 * cache and stops the cleaner, but only once the lock server reports shutdown.
 */
package mellano.epi.lock.server;

import mellano.epi.lock.LockException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ClassCache {

  private static final Log log = LogManagerFactory.get().find(ClassCache.class);

  /**
   * Every WeakValue registers with this one queue, so collected lockables of all classes reach the
   * single cleaner thread.
   */
  private static final ReferenceQueue queue = new ReferenceQueue();

  private static ClassCache[] _classesCache = new ClassCache[0];

  private static CacheCleaner cacheCleaner = null;

  public final int classId;

  public final String className;

  private final HashMap _cache = new HashMap();

  ClassCache(int classId, String className) {

    this.classId = classId;
    this.className = className;
  }

  public static void initCache(Map classMap) throws LockException {

    Set ids = classMap.keySet();
    // The array is sized to the map size plus one, so class ids must lie between 0 and the map
    // size. For ids 1 and 2 the length is 3. A larger id throws ArrayIndexOutOfBoundsException,
    // and the loops elsewhere start at index 1.
    _classesCache = new ClassCache[classMap.size() + 1];
    for (Iterator i = ids.iterator(); i.hasNext();) {
      Integer id = (Integer) i.next();
      int intId = id.intValue();
      String className = (String) classMap.get(id);
      _classesCache[intId] = new ClassCache(intId, className);

      if (log.canLogDebug()) {
        log.debug(" ID - " + intId + " / CLASS NAME - " + className);
      }
    }

    // Each call starts a new cleaner thread. It runs as a daemon, so it does not keep the JVM
    // alive.
    cacheCleaner = new CacheCleaner();
    cacheCleaner.setPriority(Thread.MAX_PRIORITY);
    cacheCleaner.setDaemon(true);
    cacheCleaner.start();

  }

  public static String getCacheName(int classId) {

    return _classesCache[classId].className;
  }

  public static String displayCache() {

    StringBuffer buf = new StringBuffer();
    for (int i = 1; i < _classesCache.length; i++) {
      ClassCache classCache = _classesCache[i];
      if (classCache != null) {
        buf.append(classCache.display());
      }
    }
    return buf.toString();
  }

  public static ClassCache findClassCache(int classId) {

    return _classesCache[classId];
  }

  public static boolean clearCache() {

    LockServerManager ls = LockServerManagerFactory.get();
    if (ls.isShutdown()) {
      for (int i = 1; i < _classesCache.length;) {
        ClassCache clsCache = _classesCache[i];

        synchronized (clsCache._cache) {
          clsCache._cache.clear();
        }

        i++;
      }

      // Stop cacheCleaner
      cacheCleaner.isRunning = false;

      try {
        // isRunning is already false here, so the cleaner leaves its blocking queue wait without
        // logging the interrupt.
        cacheCleaner.interrupt();
      } catch (Throwable ignored) {
      }

      return true;
    }

    return false;
  }

  public ServerLockable find(ServerMessenger messenger) {

    Object lookingKey = messenger.getComparator();
    Reference objRef = null;

    synchronized (_cache) {
      objRef = (Reference) _cache.get(lookingKey);
    }

    if (objRef != null) {
      // This returns null when the lockable was collected but the cleaner has not yet removed its
      // entry.
      return (ServerLockable) objRef.get();
    }

    return null;
  }

  public ServerLockable findForLock(ServerMessenger messenger) {

    Object lookingKey = messenger.getComparator();
    ServerLockable lockable = null;
    ServerLockableKey key = null;

    WeakValue objRef = null;
    synchronized (_cache) {
      objRef = (WeakValue) _cache.get(lookingKey);
    }

    if (objRef != null) {
      // Try to fetch hard reference
      lockable = (ServerLockable) objRef.get();
      if (lockable != null) {
        return lockable;
      }

      // Will try to reuse same key later
      key = objRef.pk;
    } else {
      // A fresh key carries the comparator's hash, so the entry lands in the bucket the comparator
      // looks up. Reusing pk for a cleared entry keeps the map key unchanged.
      key = new ServerLockableKey(classId, messenger.getKeyBytes(), lookingKey.hashCode());
    }

    lockable = new ServerLockable(key);
    objRef = new WeakValue(key, lockable);

    synchronized (_cache) {
      // Another thread may have installed a lockable between the two synchronized blocks. put
      // returns that entry, and if its lockable is still alive it is restored and returned, so all
      // callers share one lockable per key.
      WeakValue oldObjRef = (WeakValue) _cache.put(key, objRef);
      if (oldObjRef != null) {
        Object oldObj = oldObjRef.get();
        if (oldObj != null) {
          // Loser in a race
          _cache.put(key, oldObjRef);
          lockable = (ServerLockable) oldObj;
        }
      }
    }

    return lockable;
  }

  private boolean remove(ServerLockableKey key) {

    WeakValue wv = null;
    synchronized (_cache) {
      wv = (WeakValue) _cache.remove(key);
      // A live value means findForLock reused this key for a new lockable after the old one was
      // queued. The entry is put back and false is returned.
      if (wv != null && wv.get() != null) {
        // This is a winner in a race, won't delete
        _cache.put(key, wv);
        return false;
      }

      // Removed

      return true;
    }
  }

  public String display() {

    StringBuffer buf = new StringBuffer();

    int n = 0, emptyCounter = 0;
    // The values view is taken outside the lock but is only iterated while holding it.
    Collection values = _cache.values();
    synchronized (_cache) {
      n = values.size();
      buf.append("\nLock Server Class cache - " + className + " has " + n + " element.\n");
      for (Iterator i = values.iterator(); i.hasNext();) {
        Reference objRef = (Reference) i.next();
        ServerLockable obj = (ServerLockable) objRef.get();
        if (obj != null) {
          buf.append(obj.lock.display() + "\n");
        } else {
          // This counts entries whose lockable was collected but not yet removed by the cleaner.
          emptyCounter++;
        }
      }
    }

    buf.append("\t\tEpmty elements - " + emptyCounter);

    return buf.toString();
  }

  private static class WeakValue extends WeakReference {

    /**
     * The key is held strongly so that it outlives the referent. The cleaner uses it to find and
     * remove the entry, and findForLock reuses it.
     */
    final ServerLockableKey pk;

    WeakValue(ServerLockableKey i_pk, ServerLockable lockable) {

      super(lockable, queue);
      this.pk = i_pk;
    }
  }

  private static class CacheCleaner extends Thread {

    volatile boolean isRunning = true;

    private CacheCleaner() {

      super("Lock Server Cache Cleaner");
    }

    public void run() {

      ServerLockableKey key = null;
      WeakValue wv = null;

      while (isRunning) {
        try {
          // A timeout of 0 blocks until a reference is enqueued. The key's classId selects the
          // cache that owns the entry.
          wv = (WeakValue) queue.remove(0);
          key = wv.pk;
          _classesCache[key.classId].remove(key);
        } catch (InterruptedException ignored) {
          // Interrupts that arrive while isRunning is still true are logged, and the loop keeps
          // waiting.
          if (isRunning) {
            if (log.canLogError()) {
              log.error(ignored.getMessage(), ignored);
            }
          }
        }
      }
    }
  }

}
