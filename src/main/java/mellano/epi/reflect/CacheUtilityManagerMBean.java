package mellano.epi.reflect;

import mellano.epi.management.Schedulable;
import mellano.epi.management.StatisticsReporterMBean;

/**
 * This interface defines contract for Manager Bean which manages
 * cache utility (exposed as reflection utility component platform MBean).
 */
public interface CacheUtilityManagerMBean extends Schedulable, StatisticsReporterMBean {

   /**
    * @return all cached classes names names followed by number of cached
    * instances of corresponding class in ascending  alphabetical order.
    */
    public String[] getClassInfo();
    
    /**
     * Purge (but keep empty entries in cache) objects cached for all classes.
     * @param gcRequired a flag to have garbage collector run after cache
     * been cleared.
     * @return report string with count of cached objects before purge and after purge.
     */
    public String purgeAll(boolean gcRequired);
    
    /**
     * Purge (but keep empty entries in cache) objects cached for given class.
     * @param clsName full name of the cached class. If not found in cache
     * unchanged.
     * @return <code>true</code> if class found and purged of cached objects.
     */
    public boolean purgeClass(String clsName);
    
    /**
     * Clear (remove entries) objects cached for all classes.
     * @param gcRequired a flag to have garbage collector run after cache
     * been cleared.
     * @return report string with count of cached objects before clear and after clear.
     */
    public String clearAll(boolean gcRequired);
    
    /**
     * Clear (remove entries) objects cached for given class.
     * @param clsName full name of the cached class. If not found in cache
     * unchanged.
     * @return <code>true</code> if class found and cleared from cached objects.
     */
    public boolean clearClass(String clsName);

    /**
     * Refresh (populate from external resource) given class cache.
     * <p>Cache refresh works as "thread-safe" process.
     * One thread (caller) refresh cache, the other threads access
     * cached objects during refresh process being blocked: the system
     * acts as if was "multithread-safe" with internal transactivity.
     * @param clsName full name of the cached object class.
     * @return <code>true</code> if cache found and [re]populated.
     */
    public boolean refreshClass(String clsName);
    /**
     * Refresh (populate from external resource) all cached classes.
     */
    public void refreshAll();
    /**
     * Invalidate given class cache. Invalidation is process of marking
     * all cached objects for refresh from external resource upon
     * subsequent access. (This method is used to implement
     * expiration (soft validity time) policy.)
     * Cached objects refreshed on per object basis as they accessed.
     * Marked objects are refreshed from external resource in thread-safe manner.
     * (Any thread can refresh cached object, synchronization (locking) is used
     * within cache handlers.)
     * @param clsName full name of the cached object class.
     * @return count of invalidated cached objects, or <code>-1</code>
     * if such class is not found in cache.
     */
    public int invalidateClass(String clsName, long invalidationTime);
    /**
     * Invalidate all cached objects in all caches. As
     * "<code>invalidateClass</code>" cached objects marked for
     * refresh from external resource upon subsequent access. (This method is used to implement
     * expiration (soft validity time) policy.) Cached objects
     * refreshed on per object basis as they accessed. Marked objects are refreshed
     * from external resource in thread-safe manner. (Any thread can refresh cached object,
     * synchronization (locking) is used within cache handlers.)
     * @return total count of invalidated cached objects in all caches.
     */
    public int invalidateAll(long invalidationTime);

    /**
     * Get cached objects string representation for given class.
     * @param clsName full name of the cached object class.
     * @return string representation of objects that match class name.
     */
    public String[] getClassObjects(String clsName);

    /**
     * @return schedule period once config.
     */
    public long getCacheCleanupTime();

    /**
     * @param purgeCache <code>true</code> request Cache classes purge any stale entries.
     * @param showClasses request to show all the classes in the cache.
     * (Applicable in <code>detailedStatistics</code> mode only.)
     * @return statistics about class caching activity.
     */
    public String statistics(boolean purgeCache, boolean showClasses);

}
