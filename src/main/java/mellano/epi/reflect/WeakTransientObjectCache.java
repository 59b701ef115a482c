/*
 * Caches objects by primary key through weak references, so an entry stops yielding its object
 * once the collector clears it. set stores a WeakValue registered with the queue. addNew stores an
 * EmptyWeakValue whose referent is null but which strongly holds a new Transactional object that
 * getNew returns. Lookups read the referent first; findForQuery, findForXA and exists then fall
 * back to getNew. purge drains the queue to drop cleared entries, and refresh and invalidate walk
 * a snapshot of the cached values.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WeakTransientObjectCache extends AbstractObjectCache
{
  /**
   * Log instance.
   */
  private static final Log log = LogManagerFactory.get().find(CacheUtilityManager.class);

  /**
   * Garbage collected weak references of objects.
   */
  private final ReferenceQueue queue = new ReferenceQueue();

  @Override
  public void refresh() {
    // Copying the values first makes the loop run over a fixed list rather than the live map view
    // while callbacks run.
    List cachedObjs = new ArrayList();
    cachedObjs.addAll(cache.values());

    long currTm = System.currentTimeMillis();
    for (int i = 0, n = cachedObjs.size(); i < n; i++) {
      WeakValue objRef = (WeakValue) cachedObjs.get(i);
      if (objRef != null) {
        Object obj;

        // A cleared referent or an EmptyWeakValue yields null here, which fails both instanceof
        // tests, so that entry is skipped.
        if ((obj = objRef.get()) instanceof PersistentQuery) {
          // Each failure is logged at info level and swallowed, so one failing object does not
          // stop the rest from being refreshed.
          try {
            ((PersistentQuery) obj).invalidate(false,currTm);
          } catch (Throwable ex) {
            if (log.canLogInfo()) {
              log.info(Msg.def.get(Msg.errObjRefreshCN, obj.toString(), ex.getMessage()), ex);
            }
          }
        }
        else if(obj instanceof AttributeStatus) {
          try {
            ((AttributeStatus) obj).refresh(true);
          } catch (Throwable ex) {
            if (log.canLogInfo()) {
              log.info(Msg.def.get(Msg.errObjRefreshCN, obj.toString(),ex.getMessage()), ex);
            }
          }
        }
      }
    }
  }

  @Override
  public int invalidate(long invalidationTm) {

    List cachedObjs = new ArrayList();
    cachedObjs.addAll(cache.values());
    int c = 0;

    for (int i = 0, n = cachedObjs.size(); i < n; i++) {
      WeakValue objRef = (WeakValue) cachedObjs.get(i);
      if (objRef != null) {
        Object obj;

        // NonTransactional queries are skipped, and c counts only successful calls; for example,
        // three queries with one throwing returns 2.
        if ((obj = objRef.get()) instanceof PersistentQuery &&
            !(obj instanceof NonTransactional)) {
          try {
            ((PersistentQuery) obj).invalidate(false, invalidationTm);
            c++;
          }
          catch (Exception ex) {
            if (log.canLogWarning())
              log.warning(Msg.def.get(Msg.errObjInvalidationCN, obj.toString(), ex.getMessage()), ex);
          }
        }
      }
    }
    return c;
  }

  @Override
  public Object findForQuery(Object pk) {
    if (pk == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "pk");
      throw new EpiIllegalArgumentException(msg);
    }

    WeakValue objRef = (WeakValue) cache.get(pk);
    Object obj = null;

    if (objRef != null) {
      obj = objRef.get();
      // For a plain WeakValue, getNew returns null, so obj stays null when its referent was
      // cleared.
      if (obj == null && (obj=objRef.getNew()) == null) {
        // neither a cached nor a newly added object is present
      }
    }

    return obj;
  }

  @Override
  public Object findForXA(Object pk) {
    if (pk == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "pk");
      throw new EpiIllegalArgumentException(msg);
    }

    WeakValue objRef = (WeakValue) cache.get(pk);
    Object obj = null;

    if (objRef != null) {
      obj = objRef.get();
      if (obj == null) {
        Transactional xaObj = objRef.getNew();

        // Unlike findForQuery, the new object is returned only when verifyTransactionOwnership
        // passes; otherwise the result is null.
        if (xaObj != null && xaObj.verifyTransactionOwnership())
          obj = xaObj;
      }
    }

    return obj;
  }

  @Override
  public Object find(Object pk) {
    if (pk == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "pk");
      throw new EpiIllegalArgumentException(msg);
    }

    WeakReference objRef = (WeakReference) cache.get(pk);

    if (objRef != null) {
      // Only the weak referent is returned, so an entry added by addNew reads as null here.
      return objRef.get();
    }

    return null;
  }

  @Override
  public boolean addNew(Object pk, Transactional obj) {
    if (pk == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "pk");
      throw new EpiIllegalArgumentException(msg);
    }
    if (obj == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "obj");
      throw new EpiIllegalArgumentException(msg);
    }

    // A null referent with no queue is never enqueued, so purge never removes this entry and the
    // new object stays strongly held until the key is overwritten.
    WeakReference objRef = new EmptyWeakValue(pk, obj);
    // The new entry is put first. The old one is restored, returning false, when it still has a
    // live referent or new object. The result is true when there was no entry or the old one was
    // empty.
    WeakValue oldObjRef = (WeakValue) cache.put(pk, objRef);

    if (oldObjRef != null) {
      Object oldObj = oldObjRef.get();

      if (oldObj == null) {
        oldObj = oldObjRef.getNew();
        if (oldObj == null) return true;
      }

      // a live object is already cached: restore it
      cache.put(pk, oldObjRef);
      return false;
    }

    return true;
  }

  @Override
  public void set(Object pk, Object obj) {
    if (pk == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "pk");
      throw new EpiIllegalArgumentException(msg);
    }
    if (obj == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "obj");
      throw new EpiIllegalArgumentException(msg);
    }

    WeakReference objRef = new WeakValue(pk, obj, queue);
    cache.put(pk, objRef);
  }

  @Override
  public int purge() {
    WeakValue ref;
    int nPurged = 0;

    // poll does not block, so the loop ends as soon as the queue is empty.
    for (ref = (WeakValue) queue.poll(); ref != null; ref = (WeakValue) queue.poll()) {
      WeakValue cachedRef = (WeakValue) cache.get(ref.pk);
      boolean removed = false;

      // The key may have been set again after this reference was queued. remove(pk, ref) drops the
      // entry only if the map still holds this same cleared reference.
      if (cachedRef != null && cachedRef.get() == null) {
        // remove the entry only if the currently cached reference has been cleared
        removed = cache.remove(ref.pk, ref);
      }
      if (removed) {
        nPurged++;
        removedObjects++;
      }
    }

    return nPurged;
  }

  @Override
  public void clear() {
    cache.clear();

    // drain the reference queue
    while (queue.poll() != null);

    // The removal counter is reset together with the map.
    removedObjects = 0;
  }

  @Override
  public boolean exists(Object pk) {
    if (pk == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "pk");
      throw new EpiIllegalArgumentException(msg);
    }

    WeakValue objRef = (WeakValue) cache.get(pk);

    if (objRef == null)
      return false;

    // A key exists if it has either a live referent or a pending new object.
    return objRef.get() != null || objRef.getNew() != null;
  }

  private static class WeakValue extends WeakReference {
    final Object pk;

    WeakValue(Object pk) {
      // A null referent makes get always return null, so EmptyWeakValue relies on getNew instead.
      super(null);
      this.pk = pk;
    }

    WeakValue(Object pk, Object obj, ReferenceQueue queue) {
      super(obj, queue);
      this.pk = pk;
    }

    Transactional getNew() { return null; }
  }

  private static class EmptyWeakValue extends WeakValue {
    final Transactional newObject;

    EmptyWeakValue(Object pk, Transactional obj) {
      super(pk);
      newObject = obj;
    }

    @Override
    Transactional getNew() { return newObject; }
  }
}
