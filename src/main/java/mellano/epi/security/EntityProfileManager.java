package mellano.epi.security;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.SharedTimer;

import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * This class manages a cache of EntityProfile's in memory
 * It is tasked with the following constraints:
 * (1) Insuring that the memory usage doesn't get 'too big'
 * (2) Purging out of date EntityProfiles and 
 * (3) Providing functionality to purge a particular EntityProfile, and
 * (4) Furnishing the storage and retrieval of EntityProfiles
 */

public class EntityProfileManager implements Comparator {

/**
 * Caches, in memory, the previously authorized entities and their  
 * group membership lists.
 */

    private Hashtable memberCache = new Hashtable();
    /**
     * Created at class load and never reassigned, so instance() always returns this one object.
     */
    private static final EntityProfileManager defaultCache = new EntityProfileManager();

    /**
     * Overflow means more entries than this, so the cache may hold up to 1000 profiles before
     * pruning starts.
     */
    private static int cacheSize = 1000;
    private static long timeToLive = 300000L;

/**
 * Constructor is protected, and will only be called by itself or one of its extensions.
 *
 */
    
    protected EntityProfileManager() {
    }

/**
 * Return the default instance of this class.
 * This is the only way to use the cache mechanism, so that only one
 * cache of entity profiles exists.
 */

 public static EntityProfileManager instance() {
    return defaultCache;
 }

/**
 * Set the maximum size of the cache.
 */

 public static void setCacheSize(int cSize) {
    // Read on every overflow check, so a new size takes effect at the next cache or prune.
    cacheSize = cSize;
 }
 
/**
 * Set and Get the time to live.
 *
 * @see EntityProfile
 */
 
 public static void setTimeToLive(int second) {
    long millSec = 1000L;
    // Seconds are widened to long before multiplying so large values do not overflow int. For
    // example, 300 seconds gives 300,000 ms.
    timeToLive = ((long) second) * millSec;
 }

 public static long getTimeToLive() {
    return timeToLive;
 }

/**
 * Check to see if we have reached the limit of the cache size.
 * 
 * @return boolean  true if the cache has reached its limit.
 */
 
 private boolean isCacheOverflow() {
    if(memberCache.size() > cacheSize) {
       return true;
    }
    
    return false;
 }

/**
 * Add the passed profile to the cache and schedule its expiration.
 * If the cache is then too big, a purge of the older entries is scheduled.
 *
 * @param   thisUser  The EntityProfile which to be cached
 */

 protected void cache(EntityProfile thisUser) {
    if(thisUser == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "thisUser"));
    }
    
    String principalName = thisUser.getPrincipalName();
    if(principalName == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expGetErrorCN, "principalName"));
    }

    if(memberCache == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expBadDataCN, "memberCache"));
    }

    // An existing profile for the name is kept as is. The new one is not stored and not scheduled.
    if(memberCache.containsKey(principalName)) {
       return;
    }
    
    memberCache.put(principalName, thisUser);
    scheduleToExpire(thisUser);

    // Pruning runs on the timer a second later, not in the caller's thread. Each overflowing
    // insert queues another purger, and any extra one finds no overflow and returns.
    if(isCacheOverflow()) {
       TimerTask timeTask = new EntityPurger();
       SharedTimer.schedule(timeTask, 1000L);
    }
 }

/**
 * Purge a number of elements currently stored in the cache.
 * This method generates an ordered list of the profiles in the cache
 * ordered by the oldest first. Then it purges them one by one until the
 * cache is back within its predefined size.
 * <p>
 * Only one purge runs at a time. A concurrent change of the cache while the
 * profiles are collected just ends the collection early.
 * 
 * @see EntityProfile
 */

 protected void pruneExcess() {
    // Locking on the purger class lets only one prune run at a time.
    synchronized(EntityPurger.class) {
       // Rechecked under the lock because an earlier purger may already have brought the cache
       // back within bounds.
       if(!isCacheOverflow()) {
          return;
       }
       
       Comparator compObj = this;
       TreeSet orderedProfile = new TreeSet(compObj);
       
       Iterator loop;
       try {
          // Hashtable iterators fail fast when the table changes. The catch below keeps the
          // profiles collected so far and prunes from those.
          loop = memberCache.values().iterator();
          while(loop.hasNext()) {
             Object foundObj = (EntityProfile) loop.next();
             if(foundObj == null)  {
                continue;
             }
             orderedProfile.add(foundObj);
          }
       } catch(ConcurrentModificationException ignoreError) {
       }

       loop = orderedProfile.iterator();
       // Purges oldest first and stops once the size is back at cacheSize. Example: with cacheSize
       // 1000 and 1003 entries, the three oldest are purged.
       while(loop.hasNext()) {
          Object foundObj = loop.next();
          if(foundObj instanceof EntityProfile) {
             EntityProfile profile = (EntityProfile) foundObj;
             profile.purge();
          }
          if(!isCacheOverflow()) {
             break;
          }
       }
    }
 }

/**
 * Implemented to call isEarlier method of the "this" EntityProfile.
 *
 * The main issue is to have a policy of which elements stored in the
 * cache to remove first in the eventual purging. We will use a first
 * come, first out policy.
 */
 
 public int compare(Object obj1, Object obj2) {
    // This never returns 0, so the TreeSet keeps every profile even when two share a start time.
    if(obj1 == null) {
       return -1;
    }
    if(obj2 == null) {
       return 1;
    }
    
    if(obj1 instanceof EntityProfile) {
       if(obj2 instanceof EntityProfile) {
          if(((EntityProfile) obj1).isEarlier((EntityProfile) obj2)) {
             return -1;
          }
          return 1;
       }
       throw new ClassCastException(Msg.def.get(Msg.expBadClassTypeCN, obj2.getClass().getName(), EntityProfile.class.getName()));
    }
    
    throw new ClassCastException(Msg.def.get(Msg.expBadClassTypeCN, obj1.getClass().getName(), EntityProfile.class.getName()));
 }

/**
 * Add the passed EntityProfile to the timer list to be expired.
 *
 * @param   thisUser    the profile to be scheduled for expiration
 */
 
 private void scheduleToExpire(EntityProfile thisUser) {
    if(thisUser == null) {
       return;
    }
    
    TimerTask timerObj = thisUser;
    SharedTimer.schedule(timerObj, thisUser.getTimeToLive());
 }
 
/**
 * Purge the cached profile of the passed entity.
 * 
 * @param   principalName   the principal name to be removed
 * @return  false if the name or the cache is missing, true otherwise
 */

 protected boolean purgeFromCache(String principalName) {
    if(principalName == null) {
       return false;
    }
    
    if(memberCache == null) {
       return false;
    }
    
    memberCache.remove(principalName);

    return true;
 }

/**
 * Retrieve the EntityProfile by the requested principal name.
 *
 * @return  If found, EntityProfile corresponding to the passed principalName. Null otherwise.
 */
 
 public EntityProfile getSecurityProfile(String principalName) {
    if(principalName == null) {
       return null;
    }
    
    if(memberCache == null) {
       return null;
    }
 
    Object foundObj = memberCache.get(principalName);
    if(foundObj == null) {
       return null;
    }

    if(foundObj instanceof EntityProfile) {
       return (EntityProfile) foundObj;
    }

    return null;
 }
}
