/*
 * Keeps per-session objects by primary key in its own map, each held through a weak reference that
 * carries its key. add records a key with a null value, and set and addNew store weak entries
 * registered with the queue. find and exists treat null values and cleared references alike as
 * absent, and findForQuery and findForXA both defer to find. purge drains the queue to drop
 * cleared entries, and the entries dropped there and by remove are counted in removedObjects,
 * which clear resets.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WeakPerSessionObjectCache implements InternalObjectCache, PerSessionCaching,
                                           CacheHandler
{
   private static final Log log = LogManagerFactory.get().find(
      CacheUtilityManager.class);

   /**
    * Values are WeakValue entries, or null for keys stored by add.
    */
   protected final Map cache = new HashMap();
   /**
    * Read through getTotalRemovedObject; volatile so other threads see the latest count.
    */
   protected volatile int removedObjects = 0;
   private final ReferenceQueue queue = new ReferenceQueue();

   public void add(Object pk)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }
      // The key is stored without an object, so find and exists report it as absent.
      cache.put(pk, null);
   }

   public boolean addNew(Object pk, Transactional obj)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }
      if (obj == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "obj");
         throw new EpiIllegalArgumentException(msg);
      }
      WeakValue objRef = new WeakValue(pk, obj, queue);
      // Puts first and restores the old entry if its object is still reachable. A cleared old
      // entry stays replaced and true is returned. The new object is held only weakly here.
      WeakValue oldObjRef = (WeakValue) cache.put(pk, objRef);
      if (oldObjRef != null)
      {
         Object oldObj = oldObjRef.get();
         if (oldObj != null)
         {
            // there was already an object with the same pk, so restore it and
            // return false
            cache.put(pk, oldObjRef);
            return false;
         }
      }
      return true;
   }

   public void remove(Object pk)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }
      Object obj = cache.remove(pk);
      // Keys stored by add map to null, so removing them doesn't raise the count.
      if (obj != null)
      {
         ++removedObjects;
      }
   }

   public int size()
   {
      return cache.size();
   }

   public void refresh()
   {
      // Null values from add are skipped below, and a refresh failure on one object is logged
      // without stopping the loop.
      List cachedObjs = new ArrayList();
      cachedObjs.addAll(cache.values());

      int n = cachedObjs.size();
      for (int i = 0; i < n; ++i)
      {
         WeakValue objRef = (WeakValue) cachedObjs.get(i);
         if (objRef != null)
         {
            Object obj = objRef.get();
            if (obj instanceof AttributeStatus)
            {
               try
               {
                  ((AttributeStatus) obj).refresh(true);
               }
               catch (Exception ex)
               {
                  if (log.canLogWarning())
                  {
                     log.warning(Msg.def.get(Msg.errObjRefreshCN, obj.toString(),
                                             ex.getMessage()), ex);
                  }
               }
            }
         }
      }
   }

   public int getTotalRemovedObject()
   {
      return removedObjects;
   }

   public void getClassObjects(Class cls, Collection objs)
   {
      // not implemented for this cache
   }

   public Object findForQuery(Object pk)
   {
      return find(pk);
   }

   public Object findForXA(Object pk)
   {
      return find(pk);
   }

   public Object find(Object pk)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }

      WeakValue objRef = (WeakValue) cache.get(pk);
      if (objRef != null)
      {
         return objRef.get();
      }
      return null;
   }

   public void set(Object pk, Object obj)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }
      if (obj == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "obj");
         throw new EpiIllegalArgumentException(msg);
      }
      WeakReference objRef = new WeakValue(pk, obj, queue);
      cache.put(pk, objRef);
   }

   public int purge()
   {
      int nPurged = 0;
      WeakValue ref = (WeakValue) queue.poll();
      WeakValue cachedRef = null;
      Object obj = null;
      while (ref != null)
      {
         cachedRef = (WeakValue) cache.get(ref.pk);
         // The current entry may have replaced the queued one, so it is removed only if its own
         // referent is cleared. obj is reset after each count, so each removal is counted once.
         if (cachedRef != null && cachedRef.get() == null)
         {
            obj = cache.remove(ref.pk);
         }
         if (obj != null)
         {
            ++nPurged;
            obj = null;

            ++removedObjects;
         }
         ref = (WeakValue) queue.poll();
      }
      return nPurged;
   }

   public void clear()
   {
      // Drains references queued from the dropped entries before the count restarts at zero.
      cache.clear();

      // discard all queued entries
      while (queue.poll() != null)
      {
      }

      removedObjects = 0;
   }

   public boolean exists(Object pk)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }
      // Null covers both unknown keys and keys stored by add.
      Reference objRef = (Reference) cache.get(pk);
      if (objRef == null)
      {
         return false;
      }
      // cache.get() will always have a WeakValue or null
      // for each existing pk
      return (objRef.get() != null);
   }

   public void setAllUndetermined(Set preserveSet)
   {
      // in case the cache includes objects which are not instances of
      // AttributeStatus, we need to check this condition before trying to
      // refresh them. If it is AttributeStatus instance and NOT in the set we
      // will refresh it else ignore it
      Iterator itr = cache.values().iterator();

      while (itr.hasNext())
      {
         // Skips null values and cleared references. An exception from refresh isn't caught, so it
         // ends the loop and reaches the caller.
         WeakReference objRef = (WeakReference) itr.next();
         if (objRef != null)
         {
            Object weakObj = objRef.get();
            if (weakObj instanceof AttributeStatus)
            {
               if (!preserveSet.contains(weakObj))
               {
                  AttributeStatus attribStatus = (AttributeStatus) weakObj;
                  attribStatus.refresh(true);
               }
            }
         }
      }
   }

   public Map getCacheMap()
   {
      // Returns the live map itself, so the caller's changes act on the cache directly.
      return cache;
   }

   /**
    * The key lets purge look up the map entry for a reference taken from the queue.
    */
   private static class WeakValue extends WeakReference
   {
      final Object pk;

      WeakValue(Object pk, Object obj, ReferenceQueue queue)
      {
         super(obj, queue);
         this.pk = pk;
      }
   }
}
