package mellano.epi.reflect;

import mellano.epi.lock.util.MutableInteger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.SerialSchedulableCls;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.StatisticsReporter;
import mellano.epi.util.SharedTimer;

import java.io.PrintStream;
import java.lang.ref.Reference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

/**
 * This class defines manager bean which manages cache utility
 * exposed as platform MBean.
 */
public class CacheUtilityManager extends SerialSchedulableCls
    implements CacheUtilityManagerMBean, StatisticsReporter {

    // Empty string array
    static final String[] emptyStringArray = new String[0];

    // Logger shared across all instances.
    private static final Log log = LogManagerFactory.get()
                          .find(CacheUtilityManager.class);

    //keys for JMX registry
    private static final String storeObjTimeKeyCN = "CacheCleanupTime";
    private static final String detailedStatisticsKeyCN = "CacheStatistics";

    /**
     * Scratch buffer shared by both formatStat overloads. Each call resets it to length 0 and
     * copies the result out with toString before returning, so a returned string never changes
     * afterwards.
     */
    private static final StringBuffer utilBuf = new StringBuffer();
    private static final String objectCacheStatHeaderCN =
        Msg.def.get(Msg.objectCacheStatHeaderCN);
    private static final String classCacheStatHeaderCN =
        Msg.def.get(Msg.classCacheStatHeaderCN);
    private static final String classInCacheHeaderCN =
        Msg.def.get(Msg.classInCacheHeaderCN);
    /**
     * The bundle value is trimmed because Integer.parseInt rejects surrounding whitespace. A
     * non-numeric value throws NumberFormatException here and fails loading of the whole class.
     */
    private static final int cellLengthCN =
        Integer.parseInt(Msg.def.get(Msg.cellLengthCN).trim());
    private static final int maxDateLengthCN =
        Integer.parseInt(Msg.def.get(Msg.maxDateLengthCN).trim());
    // these constants are intended for translation, so they get
    // their values from the Msg bundle
    private static final String origNACN = Msg.def.get(Msg.naStatCN);
    /**
     * Padded once at class load. Static fields initialize in textual order, so this must stay
     * below cellLengthCN; above it the width would still read 0 and nothing would be padded.
     */
    private static final String naStatCN = formatStat(origNACN);

    protected volatile boolean isShutdown = false;

    /**
     * Default period in milliseconds: 360000 ms is 6 minutes. It is overridden by the
     * CacheCleanupTime setting.
     */
    private long m_storePeriod = 360000;
    private static CacheUtilityManager _singelton = null;
    private TimerTask m_cleanupTask = null;
    private StatisticsLevel statsLevel = StatisticsLevel.basicCN;

    /**
     * Creates the manager from its initial settings.
     * @param initialSettings Mapping between keys and values of initial settings.
     * @exception ManagementException on registry creation problems.
     */
    public CacheUtilityManager(HashMap initialSettings)
        throws ManagementException
    {
        super(initialSettings);
        // The setting must be a String; any other type throws ClassCastException.
        String strValue = (String)initialSettings.get("StatisticsLevel");
        if(strValue != null) {
            this.setStatisticsLevel(StatisticsLevel.valueOf(strValue));
        }
        // The setting must be a Long; an Integer value throws ClassCastException.
        Long storeObjTm = (Long)initialSettings.get(CacheUtilityManager.storeObjTimeKeyCN);
        if(storeObjTm != null) {
            m_storePeriod = storeObjTm.longValue();
        }

        //register scheduled task to purge not found keys
        if (_singelton != null && _singelton.m_cleanupTask != null) {
            _singelton.m_cleanupTask.cancel();
        }
        m_cleanupTask = new CacheCleanupTask();
        SharedTimer.schedule(m_cleanupTask, m_storePeriod, m_storePeriod);
        // Set only after construction has finished. getCacheUtilityManager returns null until a
        // manager exists, and the latest one after that.
        _singelton = this;
    }

    public static CacheUtilityManager getCacheUtilityManager() {
        return _singelton;
    }

    @Override
    public void addStatistics(PrintStream reportStream, StatisticsContext context) {
        // At level none nothing is written to the report stream.
        if(statsLevel == StatisticsLevel.noneCN) {
            return;
        }
        DateFormat df = context.getDateFormat();
        // Level none has already returned here, so class listing is shown for every level except
        // basic. The timestamp uses the context's date format.
        reportStream.println(statistics(false, statsLevel != StatisticsLevel.basicCN, df.format(new Date())));
    }

    @Override
    public void setStatisticsLevel(StatisticsLevel level) {
        // detailedStatistics is a static flag on CacheUtility. Changing the level therefore
        // switches per-object counting for every statistics call, and only allCN turns it on.
        this.statsLevel = level;
        if(statsLevel == StatisticsLevel.allCN) {
            CacheUtility.detailedStatistics = true;
        } else {
            CacheUtility.detailedStatistics = false;
        }
    }

    @Override
    public StatisticsLevel getStatisticsLevel() {
        return statsLevel;
    }

    @Override
    public String getStatistics(boolean reset) {
        // At level none a fixed bundle message replaces the report.
        if(getStatisticsLevel() == StatisticsLevel.noneCN) {
            return mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.emptyStatisticsCN);
        }
        return statistics(false, statsLevel != StatisticsLevel.basicCN);
    }

    /**
     * @return all cached classes names names followed by number of cached
     * instances of corresponding class in ascending  alphabetical order.
     */
    @Override
    public String[] getClassInfo() {
        List info = new ArrayList();

        try {
            Iterator it = CacheUtility.getCacheInfoMap().keySet().iterator();

            while (it.hasNext()) {
                Class cls = (Class) it.next();
                // Class names ending in "Aug" are never listed.
                if (cls.getName().endsWith("Aug")) { // Augmented classes were
                                                     // removed from displaying
                    continue;
                }

                CacheInfo cacheInfo = CacheUtility.findCacheInfo(cls);
                info.add(cls.getName() + ": " + cacheInfo.getCache().size());
            }
        } catch (ConcurrentModificationException ignored) {
            // A concurrent change to the cache map yields an empty array rather than a partial
            // list.
            return emptyStringArray;
        }

        // Entries are "name: count" strings, so sorting the whole string orders them by class
        // name.
        Collections.sort(info);

        return (String[]) info.toArray(new String[info.size()]);
    }

    /**
     * @return schedule period once config.
     */
    @Override
    public long getCacheCleanupTime()
    {
        return m_storePeriod;
    }

    /**
     * This method is called to stop schedulable to perform
     * additional shutdown processing.
     */
    @Override
    protected void shutdown() {
        isShutdown = true;
        if (m_cleanupTask != null) {
            m_cleanupTask.cancel();
            m_cleanupTask = null;
        }
    }

    /**
     * A manager started up again after shutdown schedules its cleanup task anew.
     */
    @Override
    protected void startup() {
        if (m_cleanupTask == null) {
            m_cleanupTask = new CacheCleanupTask();
            SharedTimer.schedule(m_cleanupTask, m_storePeriod, m_storePeriod);
        }
    }

    /**
     * Purge (but keep empty entry in cache) objects cached for all classes.
     * @param gcRequired a flag to have garbage collector run after cache
     * been cleared.
     * @return report string with purge counts and memory usage.
     */
    @Override
    public String purgeAll(boolean gcRequired) {
        Runtime rt = Runtime.getRuntime();
        long startTm = System.currentTimeMillis();
        int total = 0;
        int sz = 0;

        try {
            // total sums what each purge reports, while sz counts entries left in CacheHandler
            // maps after purging. Purge keeps entries, so sz can be nonzero after a full purge.
            Collection objCaches = CacheUtility.getObjectCaches().keySet();
            Iterator it = objCaches.iterator();
            while(it.hasNext()) {
                ObjectCache objCache = (ObjectCache) it.next();
                total += objCache.purge();
                if(objCache instanceof CacheHandler) {
                    Map internalCache = ((CacheHandler)objCache).getCacheMap();
                    sz += internalCache.size();
                }
            }
        } catch (ConcurrentModificationException ignored) {
            // The report is still built, from the counts gathered before the change.
        }

        // The collection runs before memory is read, so the reported free memory reflects the
        // purge.
        if (gcRequired) {
            rt.gc();
        }

        return Msg.def.get(Msg.infoCachePurgeCN, (""+total), (""+sz),
                               (""+rt.totalMemory()), (""+rt.freeMemory()),
                               ("" + (System.currentTimeMillis() - startTm)));
    }

    /**
     * Purge (but keep empty entry in cache) objects cached for given class.
     * @param clsName full name of the cached class. If not found in cache
     * unchanged.
     * @return <code>true</code> if class found and purged of cached objects.
     */
    @Override
    public boolean purgeClass(String clsName) {
        try {
            Class cls = Class.forName(clsName);
            CacheInfo cacheInfo = CacheUtility.findCacheInfo(cls);
            // true is returned whenever the class loads, whether or not it has a cache.
            if (cacheInfo != null) {
                cacheInfo.getCache().purge();
            }

            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Clear (remove entries) objects cached for all classes.
     * @param gcRequired a flag to have garbage collector run after cache
     * been cleared.
     * @return report string with count of cached objects before clear.
     */
    @Override
    public String clearAll(boolean gcRequired) {
        Runtime rt = Runtime.getRuntime();
        long startTm = System.currentTimeMillis();
        int sz = 0;

        try {
            Set objCaches = CacheUtility.getObjectCaches().keySet();
            Iterator it = objCaches.iterator();
            while(it.hasNext()) {
                ObjectCache objCache = (ObjectCache) it.next();
                // Size is read before clear() because clear removes the entries. The report passes
                // this count together with a fixed "0".
                if(objCache instanceof CacheHandler) {
                    Map internalCache = ((CacheHandler)objCache).getCacheMap();
                    sz += internalCache.size();
                }
                objCache.clear();
            }
        } catch (ConcurrentModificationException ignored) {
            return ignored.getMessage();
        }

        if (gcRequired) {
            rt.gc(); 
        }
        return Msg.def.get(Msg.infoCachePurgeCN, (""+sz), ("0"),
                               (""+rt.totalMemory()), (""+rt.freeMemory()),
                               ("" + (System.currentTimeMillis() - startTm)));
    }

    /**
     * @param purgeCache <code>true</code> request Cache classes purge any stale entries.
     * @param showClasses request to show all the classes in the cache.
     * (Applicable in <code>detailedStatistics</code> mode only.)
     * @return statistics about class caching activity.
     */
    @Override
    public synchronized String statistics(boolean purgeCache, boolean showClasses) {
        // The timestamp is Date.toString, unlike addStatistics, which uses the context's date
        // format.
        return statistics(purgeCache, showClasses, (new Date()).toString());
    }

    /**
     * @param purgeCache <code>true</code> request Cache classes purge any stale entries.
     * @param showClasses request to show all the classes in the cache.
     * (Applicable in <code>detailedStatistics</code> mode only.)
     * @return statistics about class caching activity.
     */
    public synchronized String statistics(boolean purgeCache, boolean showClasses, String dateStr) {
        long tm = System.currentTimeMillis();
        int removedObjs = 0;
        int cachedObjs = 0;
        int emptyEntries = 0;
        int newEntries = 0;
        int counter = 0;
        String dateClassCache = formatStat(dateStr, maxDateLengthCN);

        StringBuffer cacheStat = new StringBuffer();

        StringBuffer clsStat = null;
        StringBuffer clsInCacheBuf = null;

        // clsStat exists only in detailed mode; the report below tests clsStat, not the flag, which
        // another thread may switch meanwhile.
        if (CacheUtility.detailedStatistics) {
            clsStat = new StringBuffer();
        }

        if (showClasses) {
            clsInCacheBuf = new StringBuffer();
        }

        Set allCaches = CacheUtility.getObjectCaches().entrySet();

        try {
            Iterator it = allCaches.iterator();
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                ObjectCache objCache = (ObjectCache)entry.getKey();
                Collection cachedCls = (Collection) entry.getValue();

                // Caches are numbered from 1 in iteration order. The same number labels the cache
                // in the per-cache, per-class and class-list sections.
                counter++;
                String counterStr = formatStat(String.valueOf(counter));

                int removedCount = 0;
                int cachedCount = 0;
                
                // A cache with no class collection still takes a number but adds no row and no
                // totals.
                if(cachedCls != null) {
                    Map cacheMap = null;
                    if(objCache instanceof CacheHandler) {
                        cacheMap = ((CacheHandler)objCache).getCacheMap();
                    }

                    // Purging happens before counting, so counts describe the state after the
                    // purge.
                    if (purgeCache) {
                        objCache.purge();
                    }

                    if (clsStat != null && cacheMap != null) {
                        int emptyCount = 0;
                        int newCount = 0;

                        HashMap objPerClass = new HashMap();

                        // Values are walked while holding the map's monitor, so code that locks
                        // the same map waits until counting ends.
                        synchronized (cacheMap) {
                            Collection objs = cacheMap.values();

                            Iterator objIt = objs.iterator();

                            while (objIt.hasNext()) {
                                Object obj = objIt.next();
                                // A null value is counted as a new entry, and a cleared Reference
                                // as an empty entry. Neither is counted as cached.
                                if(obj == null) {
                                    newCount++; // new entry
                                    continue;
                                }
                                if(obj instanceof Reference) {
                                    obj = ((Reference)obj).get();
                                    if(obj == null) {
                                        emptyCount++; // empty entry
                                        continue;
                                    }
                                }
                                
                                Class cls = obj.getClass();
                                MutableInteger objCounter = (MutableInteger) objPerClass.get(cls);

                                if (objCounter == null) {
                                    objCounter = new MutableInteger();
                                    objPerClass.put(cls, objCounter);
                                }

                                objCounter.inc();
                                cachedCount++;
                            }

                            // The removed count is read under the same lock as the value scan.
                            removedCount = objCache.getTotalRemovedObject();
                        }

                        if (!objPerClass.isEmpty()) {
                            Iterator classIt = objPerClass.entrySet()
                                                          .iterator();

                            while (classIt.hasNext()) {
                                Map.Entry classEntry = (Map.Entry) classIt.next();
                                Class objCls = (Class) classEntry.getKey();
                                MutableInteger objCounter = (MutableInteger) classEntry.getValue();
                                
                                int invC = CacheUtility.getInvalidationStatistics(objCls, true);
                                int absentC = CacheUtility.getInvalidationStatistics(objCls, false);

                                clsStat.append(Msg.def.get(Msg.classCacheStatRowCN, dateClassCache,
                                          formatStat(objCounter.toString()),
                                          formatStat(String.valueOf(invC)), formatStat(String.valueOf(absentC)), counterStr,
                                          objCls.getName()));
                            }
                        }

                        cacheStat.append(Msg.def.get(Msg.objectCacheStatRowCN,
                                counterStr,
                                formatStat(String.valueOf(cachedCount)),
                                formatStat(String.valueOf(emptyCount)),
                                formatStat(String.valueOf(newCount)),
                                formatStat(String.valueOf(removedCount))));
                        emptyEntries += emptyCount;
                        newEntries += newCount;
                    } else {
                        // Without detailed mode cachedCount is the raw map size, which includes
                        // new and empty entries; those two columns show N/A. Example: 5 live
                        // objects, 2 null values and 1 cleared Reference report 8 cached.
                        if(cacheMap != null) {
                            cachedCount = cacheMap.size();
                        }
                        removedCount = objCache.getTotalRemovedObject();
        
                        cacheStat
                            .append(Msg.def.get(Msg.objectCacheStatRowCN,
                                        counterStr, 
                                        formatStat(String.valueOf(cachedCount)), 
                                        naStatCN, naStatCN, formatStat(String.valueOf(removedCount))));
                    }

                    if (showClasses) {

                        clsInCacheBuf.append(Msg.def.get(Msg.cachedClassInfoHeaderCN, ""+ counter));

                        Iterator cachedIt = cachedCls.iterator();

                        while (cachedIt.hasNext()) {
                            Class cls = (Class) cachedIt.next();
                            // Null classes in the collection are skipped.
                            if(cls != null) {
                                clsInCacheBuf.append(Msg.def.get(Msg.cachedClassInfoRowCN, cls.getName()));
                            }
                        }
                    }
                    
                    removedObjs += removedCount;
                    cachedObjs += cachedCount;
                }
            }
        } catch (Throwable ignored) {
            if (log.canLogError()) {
                log.error(String.valueOf(ignored), ignored);
            }
        }

        String eeStr, noStr;
        // Totals use the unpadded N/A text; per-cache rows use the padded naStatCN.
        if(clsStat != null) {
            eeStr = String.valueOf(emptyEntries);
            noStr = String.valueOf(newEntries);
        } else {
            eeStr = origNACN;
            noStr = origNACN;
        }

        StringBuffer result = new StringBuffer();

        // Elapsed time is measured from the start of this method, so it includes any purge.
        result.append(Msg.def.get(Msg.globalCacheStatHeaderCN, (""+(System.currentTimeMillis() - tm))));
        result.append(Msg.def.get(Msg.globalCacheStatRowCN,
                         dateStr, ""+cachedObjs, eeStr, noStr, ""+removedObjs, ""+counter));

        result.append(Msg.def.get(Msg.objectCacheStatHeaderCN));
        result.append(cacheStat.toString());

        if (clsStat != null) {
            result.append(classCacheStatHeaderCN);
            result.append(clsStat.toString());
        }

        if (showClasses) {
            result.append(classInCacheHeaderCN);
            result.append(clsInCacheBuf.toString());
        }
        return result.toString();
    }

    /**
     * Clear (remove entries) objects cached for given class.
     * @param clsName full name of the cached class. If not found in cache
     * unchanged.
     * @return <code>true</code> if class found and cleared from cached objects.
     */
    @Override
    public boolean clearClass(String clsName) {
        try {
            Class cls = Class.forName(clsName);
            CacheInfo cacheInfo = CacheUtility.findCacheInfo(cls);
            if (cacheInfo != null) {
                cacheInfo.getCache().clear();
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Get cached objects string representation for given class.
     * @param clsName full name of the cached object class.
     * @return string representation of objects that match class name.
     * If class not found or no objects cached returns an explanatory
     * message or an empty array.
     */
    @Override
    public String[] getClassObjects(String clsName) {
        try {
            Class cls = Class.forName(clsName);
            List objects = new ArrayList();
            CacheUtility.getClassObjects(cls, objects);

            // An existing cache that returned no objects gets an explanatory line; an unknown
            // cache gets an empty array.
            if (objects == null || objects.size() == 0) {
                CacheInfo cacheInfo = CacheUtility.findCacheInfo(cls);
                if (cacheInfo != null) {
                    return new String[] {
                            "Object cache class '"
                            + cacheInfo.getCache().getClass().getName()
                            + "' returned 0 cached objects." };
                }

                return new String[0];
            }

            int n = objects.size();

            // Each element is replaced by its toString so the list can be copied into a String
            // array. A null element throws NullPointerException.
            for (int i = 0; i < n; i++) {
                Object obj = objects.get(i);
                objects.set(i, obj.toString());
            }

            return (String[]) objects.toArray(new String[objects.size()]);
        } catch (ClassNotFoundException e) {
            return new String[] {"ClassNotFoundException: " + clsName};
        }
    }

    /**
     * Refresh (populate from external resource) given class cache.
     * <p>Cache refresh works as "thread-safe" process.
     * One thread (caller) refresh cache, the other threads access
     * cached objects during refresh process being blocked: the system
     * acts as if was "multithread-safe" with internal transactivity.
     * @param clsName full name of the cached object class.
     * @return <code>true</code> if cache found and [re]populated.
     */
    @Override
    public boolean refreshClass(String clsName) {
        try {
            return CacheRefreshUtil.refresh(Class.forName(clsName));
        } catch (ClassNotFoundException ex) {
            if (log.canLogError()) {
                log.error(ex.getMessage(), ex);
            }

            return false;
        }
    }

    /**
     * Refresh (populate from external resource) all cached classes.
     */
    @Override
    public void refreshAll() {
        CacheRefreshUtil.refreshAll();
    }

    /**
     * Invalidate given class cache. Invalidation is process of marking
     * all cached objects for refresh from external resource upon
     * subsequent access. (May be used to implement expiration (soft validity time) policy.)
     * Cached objects refreshed on per object basis as they accessed.
     * Marked objects are refreshed from external resource in thread-safe manner.
     * (Any thread can refresh cached object, synchronization (locking) is used
     * within cache handlers.)
     * @param clsName full name of the cached object class.
     * @return count of invalidated cached objects, or <code>-1</code>
     * if such class is not found in cache.
     */
    @Override
    public int invalidateClass(String clsName, long invalidationTime) {
        try {
            // A time of zero or less selects the overload without a time.
            if (invalidationTime <= 0) {
                return CacheRefreshUtil.invalidate(Class.forName(clsName));
            } else {
                return CacheRefreshUtil.invalidate(Class.forName(clsName), invalidationTime);
            }
        } catch (ClassNotFoundException ex) {
            if (log.canLogError()) {
                log.error(ex.getMessage(), ex);
            }

            // An unknown class name returns 0 after logging.
            return 0;
        }
    }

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
    @Override
    public int invalidateAll(long invalidationTime) {
        if (invalidationTime <= 0) {
            return CacheRefreshUtil.invalidateAll();
        } else {
            return CacheRefreshUtil.invalidateAll(invalidationTime);
        }
    }

    /**
     * Executes the scheduled task.
     */
   @Override
   protected void doSerialScheduledTask()
   {
      // Runs before the cache purge on every scheduled run. Debug logging builds the full purgeAll
      // report; otherwise caches are only purged, and a concurrent change ends this run silently.
      OptimizedMemoryHelper.purge();
      if (log.canLogDebug()) {
          log.debug(purgeAll(false));
      } else {
          try {
              Set objCaches = CacheUtility.getObjectCaches().keySet();
              Iterator it = objCaches.iterator();
              while(it.hasNext()) {
                  ObjectCache cache = (ObjectCache) it.next();
                  cache.purge();
              }
          } catch (ConcurrentModificationException ignored) {}
      }
   }

    // format string to fixed pattern statistic
    private static String formatStat(String inData) {
        // Pads with trailing spaces up to cellLengthCN. Longer input is returned whole, never
        // truncated. With a width of 8, "42" becomes "42" followed by 6 spaces.
        int diff = cellLengthCN - inData.length();
        if(diff > 0) {
            utilBuf.setLength(0);
            utilBuf.append(inData);
            for(int i = 0; i < diff; i++) {
                utilBuf.append(' ');
            }
            return utilBuf.toString();
        }
        return inData;
    }

    // format string to fixed pattern statistic
    private static String formatStat(String inData, int maxLen) {
        // Same padding as above, but to the given width.
        int diff = maxLen - inData.length();
        if(diff > 0) {
            utilBuf.setLength(0);
            utilBuf.append(inData);
            for(int i = 0; i < diff; i++) {
                utilBuf.append(' ');
            }
            return utilBuf.toString();
        }
        return inData;
    }

    /**
     * Timer task run at m_storePeriod intervals that purges not-found keys.
     */
    static class CacheCleanupTask extends TimerTask {

        @Override
        public void run() {
            CacheUtility.purgeNotFoundKeys();
        }
    }

}
