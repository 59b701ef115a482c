/*
 * Keeps objects by primary key in the inherited cache map. Loaded objects are held through soft
 * references that the collector may clear, and new transactional objects are held strongly through
 * placeholder entries. set stores a soft entry registered with the queue, and addNew stores a
 * placeholder. The find methods and exists each treat placeholders by their own rule. Cleared
 * entries stay in the map until purge is called, and refresh and invalidate reach only live softly
 * held objects.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class SoftTransientObjectCache extends AbstractObjectCache
{
   private static final Log log = LogManagerFactory.get().find(
      CacheUtilityManager.class);

   /**
    * Receives each SoftValue made by set once its referent is cleared, and purge drains it;
    * placeholder entries are never registered here.
    */
   private final ReferenceQueue queue = new ReferenceQueue<>();

   public void refresh()
   {
      // Walks a snapshot list, so the calls below can't disturb the iteration even if they change
      // the map.
      List cachedObjs = new ArrayList<>();
      cachedObjs.addAll(cache.values());

      long currTm = System.currentTimeMillis();
      int n = cachedObjs.size();
      for (int i = 0; i < n; ++i)
      {
         SoftReference objRef = (SoftReference) cachedObjs.get(i);
         if (objRef != null)
         {
            Object obj = objRef.get();
            // A placeholder's get returns null, so only live softly held objects get here. A query
            // is invalidated at the current time, an AttributeStatus is refreshed, and a failure
            // is logged without stopping the loop.
            if (obj instanceof PersistentQuery)
            {
               try
               {
                  ((PersistentQuery) obj).invalidate(false, currTm);
               }
               catch (Throwable ex)
               {
                  if (log.canLogInfo())
                  {
                     log.info(Msg.def.get(Msg.errObjRefreshCN, obj.toString(),
                                          ex.getMessage()), ex);
                  }
               }
            }
            else if (obj instanceof AttributeStatus)
            {
               try
               {
                  ((AttributeStatus) obj).refresh(true);
               }
               catch (Exception ex)
               {
                  if (log.canLogInfo())
                  {
                     log.info(Msg.def.get(Msg.errObjRefreshCN, this.toString(),
                                          ex.getMessage()), ex);
                  }
               }
            }
         }
      }
   }

   public int invalidate(long invalidationTm)
   {
      List cachedObjs = new ArrayList<>();
      cachedObjs.addAll(cache.values());

      int c = 0;
      int n = cachedObjs.size();
      for (int i = 0; i < n; ++i)
      {
         SoftReference objRef = (SoftReference) cachedObjs.get(i);
         if (objRef != null)
         {
            Object obj = objRef.get();
            // Counts only non-NonTransactional queries whose invalidate returned normally. For
            // example, three live queries, one NonTransactional and one that throws, give a result
            // of 1.
            if (obj instanceof PersistentQuery
                && !(obj instanceof NonTransactional))
            {
               try
               {
                  ((PersistentQuery) obj).invalidate(false, invalidationTm);
                  ++c;
               }
               catch (Exception ex)
               {
                  if (log.canLogWarning())
                  {
                     log.warning(Msg.def.get(Msg.errObjInvalidationCN, obj.toString(),
                                             ex.getMessage()), ex);
                  }
               }
            }
         }
      }

      return c;
   }

   public Object find(Object pk)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }

      // Null means an unknown key, a cleared entry or a placeholder, since a placeholder's
      // referent is null.
      SoftReference objRef = (SoftReference) cache.get(pk);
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
      // Replaces any earlier entry for pk, placeholder included.
      SoftReference objRef = new SoftValue(pk, obj, queue);
      cache.put(pk, objRef);
   }

   public int purge()
   {
      int nPurged = 0;
      SoftValue ref = (SoftValue) queue.poll();
      SoftValue cachedRef = null;
      while (ref != null)
      {
         boolean removed = false;
         cachedRef = (SoftValue) cache.get(ref.pk);
         // A queued reference may be stale, because pk may have been set again since. The entry is
         // removed only if it is cleared itself and holds no new object, and the two-argument
         // remove removes it only if pk still maps to that entry. For example, after set(A, o1)
         // and then set(A, o2), o1's queued reference finds o2's live entry, so nothing is
         // removed.
         if (cachedRef != null && cachedRef.get() == null && cachedRef.getNew() == null)
         {
            removed = cache.remove(ref.pk, cachedRef);
         }

         if (removed)
         {
            ++nPurged;

            ++removedObjects;
         }

         ref = (SoftValue) queue.poll();
      }
      return nPurged;
   }

   public void clear()
   {
      // Drains references queued from the dropped entries so that a later purge doesn't look them
      // up.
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

      // A key counts as present while its soft referent lives or it holds a placeholder object,
      // whatever transaction owns that object.
      SoftValue objRef = (SoftValue) cache.get(pk);
      if (objRef == null)
      {
         return false;
      }
      // cache.get() will always have a SoftValue or null
      // for each existing pk in the query cache also
      return ((objRef.get() != null) || (objRef.getNew() != null));
   }

   public Object findForQuery(Object pk)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }

      SoftValue objRef = (SoftValue) cache.get(pk);
      Object obj = null;
      // cache.get() will always have a SoftValue or null
      // for each existing pk in the query cache also
      if (objRef != null)
      {
         obj = objRef.get();
         // Queries fall back to the placeholder's new object without the ownership check that
         // findForXA makes.
         if (obj == null)
         {
            obj = objRef.getNew();
         }
      }
      return obj;
   }

   public Object findForXA(Object pk)
   {
      if (pk == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
      }

      // For new objects, check if they belong to the xa
      SoftValue objRef = (SoftValue) cache.get(pk);
      Object obj = null;

      if (objRef != null)
      {
         obj = objRef.get();
         if (obj == null)
         {
            // The new object is returned only if its ownership check passes; otherwise null is
            // returned, as for an absent key.
            Transactional xaObj = objRef.getNew();
            if (xaObj != null && xaObj.verifyTransactionOwnership())
            {
               obj = xaObj;
            }
         }
      }
      return obj;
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
      SoftValue objRef = new EmptySoftValue(pk, obj);
      // The old entry is put back if it still has a live or new object, and false is returned. A
      // cleared old entry stays replaced. For example, addNew(A, t2) after addNew(A, t1) keeps t1
      // and returns false.
      SoftValue oldObjRef = (SoftValue) cache.put(pk, objRef);
      if (oldObjRef != null)
      {
         Object oldObj = oldObjRef.get();
         if (oldObj == null)
            oldObj = oldObjRef.getNew();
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

   /**
    * The key lets purge find the map entry for a queued reference. The one-argument form has no
    * referent and no queue, so get returns null and the entry is never enqueued.
    */
   private static class SoftValue extends SoftReference
   {
      final Object pk;

      SoftValue(Object pk)
      {
         super(null);
         this.pk = pk;
      }

      SoftValue(Object pk, Object obj, ReferenceQueue queue)
      {
         super(obj, queue);
         this.pk = pk;
      }

      Transactional getNew()
      {
         return null;
      }
   }

   /**
    * Holds the new object strongly in newObject, so the collector doesn't clear it and purge skips
    * its entry.
    */
   private static class EmptySoftValue extends SoftValue
   {
      final Transactional newObject;

      EmptySoftValue(Object pk, Transactional obj)
      {
         super(pk);
         this.newObject = obj;
      }

      Transactional getNew()
      {
         return newObject;
      }
   }
}
