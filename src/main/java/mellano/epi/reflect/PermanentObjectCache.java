package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A global or SessionContext level cache with no defined algorithm to purge
 * objects.
 */
public class PermanentObjectCache extends AbstractObjectCache
{
    /**
     * Returns null if there is not a transactionally committed object to return
     * @param pk the Serializable (or Composite) Primary Key to match with committed objects
     * @return the Java Persistent Object w/ a matching non-null Primary Key
     */
    public Object find(Object pk) 
    {
        // If primary key is null...
        if (pk == null) {
          String msg = Msg.def.get(Msg.expNullArgCN, "pk");
          throw new EpiIllegalArgumentException(msg);
        }
        
        // An entry is either a committed object or an UncommittedObject wrapper. This method hides
        // the wrapped ones.
        Object obj = cache.get(pk);
        
        // Objects still in progress are not visible as committed objects
        if (obj instanceof UncommittedObject) {
            return null;
        }
        
        // return object with the specified primary key.
        return obj;
    }
    
    /**
     * Returns closest match to committed object
     * @param pk the Serializable (or Composite) Primary Key to match 
     * with in progress or committed objects
     * @return the Java Persistent Object w/ a matching non-null Primary Key
     */
    public Object findForQuery(Object pk) 
    {
        // If primary key is null...
        if (pk == null) {
          String msg = Msg.def.get(Msg.expNullArgCN, "pk");
          throw new EpiIllegalArgumentException(msg);
        }
        
        Object obj = cache.get(pk);

        // Queries see the pending object. It is never null, because addNew rejects a null obj.
        if (obj instanceof UncommittedObject) {
            // This object on a query basis should be limited to the newest 
            // in-progress object.
            obj = ((UncommittedObject)obj).getNew();
        }

        // return object with the specified primary key.
        return obj;
    }

    /**
     * Returns an in-progress or committed object if we are in a transaction that 
     * has been joined.
     * @param pk the Serializable (or Composite) Primary Key to match 
     * with in progress or committed objects
     * @return the Java Persistent Object w/ a matching non-null Primary Key
     */
    public Object findForXA(Object pk) 
    {
        // If primary key is null...
        if (pk == null) {
          String msg = Msg.def.get(Msg.expNullArgCN, "pk");
          throw new EpiIllegalArgumentException(msg);
        }
        
        Object obj = cache.get(pk);
        // A pending object is visible only to the transaction that owns it. Everyone else gets
        // null, because addNew only adds a wrapper when no entry exists under the key.
        if (obj instanceof UncommittedObject) {
            // Only visible if the current transaction owns the in-progress object.
            Transactional xaObj = ((UncommittedObject)obj).getNew();
            if (xaObj != null && xaObj.verifyTransactionOwnership()) {
                // This object would have been modified in the current xa transaction.
                obj = xaObj;
            }
            else {
                obj = null;
            }
        }
        return obj;
    }

    /**
     * Places the passed in pair into the cache.
     * @param pk the Serializable (or Composite) Primary Key to use as a Key
     * @param obj the actual Java Persistent object with non null Primary Key 
     */
    public void set(Object pk, Object obj) 
    {
        // If primary key is null...
        if (pk == null) {
          String msg = Msg.def.get(Msg.expNullArgCN, "pk");
          throw new EpiIllegalArgumentException(msg);
        }
        
        // If the object is null
        if (obj == null) {
          String msg = Msg.def.get(Msg.expNullArgCN, "obj");
          throw new EpiIllegalArgumentException(msg);
        }
        
        // Overwrites whatever is stored under pk, including a pending wrapper.
        cache.put(pk, obj);
    }

    /**
     * Purge Not implemented since this is a permanent cache.
     */
     public int purge() {
       // Nothing is ever evicted, so this always reports 0 removed.
       return 0;
     }

     /**
      * Clears the entire Cache and performs no cache algorithm.
      */
     public void clear()
     {
       cache.clear();
       // Also resets the removed-object count kept by AbstractObjectCache.
       removedObjects = 0;
     }

     /**
      * Place all instances of objects of the requested class into the passed in collection.
      */
     public void getClassObjects(Class cls, Collection objs)
     {
         // Iterates over a copy of the values. Pending wrappers are a private type, so they match
         // only when cls is Object.
         List cachedObjs = new ArrayList();
         cachedObjs.addAll(cache.values());
         for(int i=0, n = cachedObjs.size(); i < n; i++) {
             Object obj = cachedObjs.get(i);
             if(cls.isInstance(obj)) {
                 objs.add(obj);
             }
         }
     }

     /**
      * Places the object and its primary key into the ObjectCache 
      * as an uncommitted transactional object. It will be the return 
      * instance for any subsequent calls to findForQuery.
      *
      * Returns false if an object with the same primary key
      * is already in cache.
      * @param pk the Serializable Primary Key of the instance
      * @param obj the instance of the per session Java instance
      */
     public boolean addNew(Object pk, Transactional obj)
     {
       // If primary key is null...
       if (pk == null) {
         String msg = Msg.def.get(Msg.expNullArgCN, "pk");
         throw new EpiIllegalArgumentException(msg);
       }
       
       // If the object is null
       if (obj == null) {
         String msg = Msg.def.get(Msg.expNullArgCN, "obj");
         throw new EpiIllegalArgumentException(msg);
       }
       
       // Create new wrapper object that allows the cache to make sure
       // that we are not creating an unexpected conflicting object
       Object newObj = new UncommittedObject(obj);

       // The put briefly replaces any existing entry. If one was there it is put back and false is
       // returned, so an existing entry is never lost.
       Object oldObj = cache.put(pk, newObj);

       // Return true if old object was null... i.e. put simply replaced it.
       if(oldObj != null) {
         // if there was an old object, re-insert it
         cache.put(pk, oldObj);

         // return failure
         return false;
       }

       // return success
       return true;
     }

    /**
     * Inner class Definition for objects that are in the 
     * process of joining a transaction.
     */
    private static class UncommittedObject
    {
      // Newly joined object
      final Transactional newObject;

      // No public Constructor
      UncommittedObject(Transactional obj)
      {
        newObject = obj;
      }

      // Get the new object
      Transactional getNew()
      { 
        return newObject;
      }
    }
}
