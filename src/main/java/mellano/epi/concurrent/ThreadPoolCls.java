package mellano.epi.concurrent;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogException;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.ServiceableCls;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.StatisticsReporter;
import mellano.epi.management.Unregisterable;
import mellano.epi.session.EpiRunnable;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.ServerStatistics;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is the default ThreadPool implementation.  It is built upon the 
 * concurrent library.
 */
public class ThreadPoolCls  extends ServiceableCls implements ThreadPool, ThreadPoolClsMBean, Registerable, Unregisterable, StatisticsReporter {

	private static final Log log = LogManagerCls.findLog(ThreadPoolCls.class);
	/**
	 * Runnables waiting to be run by id. Each is removed when executed, so an id runs at most
	 * once. The removal happens under the lock on this.
	 */
	private HashMap runnableMap = new HashMap();
    private boolean bAppserverThreadPool;
    /**
     * Keyed by pool name. The TreeMap keeps pools in name order, both for reports and for the
     * array handed to the appserver. A repeated name replaces the earlier entry.
     */
    private Map pools = new TreeMap();
    /**
     * Never null once the constructor returns normally. A null pool name resolves to this pool.
     */
    private ThreadPoolItem defaultThreadPool;
    
    public static final String defaultThreadPoolNameCN = "default";
    public static final String defaultThreadPoolJndiNameCN = "java:comp/env/wm/default";
    
	public static final String threadPoolsTagCN = "threadPools"; 
	public static final String clientThreadPoolsTagCN = "clientThreadPools"; 
	public static final String detailedStatsTagCN = "DetailedStatistics";
    public static final String defaultAppThreadPoolJndiNameCN = "WorkManager";
    public static final String threadPoolJndiNameTagCN = "jndiName";
    
    // By default, pooled threads are kept alive for 5 minutes
    private static int keepAliveSecondsCN = 300;

    /**
     * Starts at none and is raised to the highest level of any configured pool. addStatistics
     * therefore reports whenever at least one pool asks for statistics.
     */
    private StatisticsLevel allPoolStats = StatisticsLevel.noneCN;
    
	/**
	 * Constructor - takes initialSettings as the only parameter. 
     * <p>
     * allPoolStats will be initialized to the 'highest' stats value defined.
     * </p>
	 *
	 * @param initialSettings hashmap of the initial property settings
	 * 
	 * @throws ManagementException
	 */
	public ThreadPoolCls(HashMap initialSettings) throws ManagementException {
		
		super(initialSettings);
		AppServerInfo appserver = AppServerInfoFactory.get();
		bAppserverThreadPool = appserver.useAppserverThreadPool();

		// Appserver mode takes pools from threadPools; otherwise clientThreadPools or the flat
		// settings are used. Each path ends with a default pool set, or it throws.
		if (bAppserverThreadPool) {
			// Attempt to look up custom thread pool settings.
			Object rawData = initialSettings.get(threadPoolsTagCN);
	
			if (rawData != null) {
				if (!(rawData.getClass().isArray())) {
					throw new LogException(Msg.def.get(8, threadPoolsTagCN));					
				}	
	
				Object[] threadPoolData = (Object[])rawData;
				for (int i = 0; i < threadPoolData.length; i ++) {
					// Each entry must be a ComplexObj; any other type fails the cast.
					Object[] valArray = ((ComplexObj)threadPoolData[i]).getObjAr();
					
					// Parse thread pool attributes.
					// 0: name
					// 1: JNDI name
					// 2: default thread pool?
					// 3: statistics level - optional
					
					String poolName = (String)valArray[0];
					
					if ((valArray.length != 3) && (valArray.length != 4)) {
						throw new ManagementException(
								Msg.def.get(4, poolName, String.valueOf(valArray.length))); 
					}
					
					String poolJndiName = (String)valArray[1];
					
					boolean bDefaultPool = ((Boolean)valArray[2]).booleanValue();
					
					// The fourth element is optional. A non-String value there is ignored and
					// basic is kept.
					StatisticsLevel statsLevel = StatisticsLevel.basicCN;
					if (valArray.length == 4) {
						Object val = valArray[3];
						if (val instanceof String) {
							String strValue = (String)valArray[3];
							if (strValue != null) {
								statsLevel = StatisticsLevel.valueOf(strValue);
							}
						}
					}
					// Example: pools at basic and at all leave allPoolStats at all.
					if (statsLevel.getValue() > allPoolStats.getValue()) {
						allPoolStats = statsLevel;
					}
					
					// Define new, non-client thread pool.
					ThreadPoolItem pool = new ThreadPoolItem(poolName, poolJndiName, statsLevel);
					pools.put(poolName, pool);
	
					// Make this the default thread pool, if marked as such
					if (defaultThreadPool == null && bDefaultPool) {
						defaultThreadPool = pool;
					}
				}
				
				// Also thrown for an empty array, since no entry could be flagged as default.
				if (defaultThreadPool == null) {
					// Configuration setting error:  no default thread pool defined.
					throw new ManagementException(Msg.def.get(9));
				}
			}  else {
				// No thread pool settings defined by user - create a default thread pool with default settings. 
				allPoolStats  = StatisticsLevel.basicCN;
				// The JNDI name is null here; the report shows a placeholder text for it.
				defaultThreadPool = new ThreadPoolItem(defaultThreadPoolNameCN, null, allPoolStats);				
				pools.put(defaultThreadPoolNameCN, defaultThreadPool);
			}
		} else {
			
			Object rawData = initialSettings.get(clientThreadPoolsTagCN);	
			
			if (rawData != null) {
	
				if (!(rawData.getClass().isArray())) {
					throw new LogException(Msg.def.get(8, clientThreadPoolsTagCN));					
				}	
	
				Object[] clientThreadPoolData = (Object[])rawData;
				for (int i = 0; i < clientThreadPoolData.length; i ++) {
					// Entries need at least seven elements holding Integer and Boolean values as
					// listed; wrong types fail the cast.
					Object[] valArray = ((ComplexObj)clientThreadPoolData[i]).getObjAr();
					
					// Parse thread pool attributes.
					// 0: name
					// 1: maximum job queue size
					// 2: maximum threads
					// 3: minimum threads
					// 4: initial threads
					// 5: default thread pool?
					// 6: thread keep-alive time (in seconds)
					// 7: statistics level - optional
					
					String poolName = (String)valArray[0];
					
					int maxQueueEntries = ((Integer)valArray[1]).intValue();
					int maxThreads = ((Integer)valArray[2]).intValue();
					int minThreads = ((Integer)valArray[3]).intValue();
					int initialThreads = ((Integer)valArray[4]).intValue();
					boolean bDefaultPool = ((Boolean)valArray[5]).booleanValue();
					int keepAliveSeconds = ((Integer)valArray[6]).intValue();
					StatisticsLevel statsLevel = StatisticsLevel.basicCN;
					// An eighth element must be a String or null; null keeps basic.
					if (valArray.length > 7) {
						String strValue = (String)valArray[7];
						if (strValue != null) {
							statsLevel = StatisticsLevel.valueOf(strValue);
						}
					}
					if (statsLevel.getValue() > allPoolStats.getValue()) {
						allPoolStats = statsLevel;
					}
					
					// Define new client thread pool.
					ThreadPoolItem pool = new ThreadPoolItem(poolName, maxQueueEntries, maxThreads, minThreads, initialThreads, keepAliveSeconds, statsLevel);
					pools.put(poolName, pool);
	
					if (defaultThreadPool == null && bDefaultPool) {
						defaultThreadPool = pool;
					}
				}

				if (defaultThreadPool == null) {
					// Configuration setting error:  no default client thread pool defined.
					throw new ManagementException(Msg.def.get(9));
				}
			} else {
				// No thread pool settings defined by user - create a default thread pool with default settings. 

				int maxQueueEntries = getIntSetting(initialSettings, "MaxQueueEntries");				
		
				int maxThreads = getIntSetting(initialSettings, "MaxThreads");
				int minThreads = getIntSetting(initialSettings, "MinThreads");
		
				int initialThreads = getIntSetting(initialSettings, "InitialThreads");
		
				// Fix problem settings.
				if (minThreads < 1) minThreads = 1;
				// maxThreads is fixed before the min and initial clamps, so they compare against
				// its final value. Example: min 0, max 0, initial 5 gives min 1, max
				// Integer.MAX_VALUE, initial 5. Min 8, max 4, initial -2 gives min 4, max 4,
				// initial 0.
				if (maxThreads < 1) maxThreads = Integer.MAX_VALUE;
				if (minThreads > maxThreads) minThreads = maxThreads;
		
				if (initialThreads > maxThreads) initialThreads = maxThreads;
				if (initialThreads < 0) initialThreads = 0;				
		
				allPoolStats  = StatisticsLevel.basicCN;
				// Keep-alive here is always the 300-second class default; no setting is read for
				// it.
				defaultThreadPool = new ThreadPoolItem(defaultThreadPoolNameCN, maxQueueEntries, maxThreads, minThreads, initialThreads, keepAliveSecondsCN, allPoolStats);	
		
				pools.put(defaultThreadPoolNameCN, defaultThreadPool);
			}
		}
		
		// Now that each pool is defined, perform any additional appserver pool initialization
		appserver.initThreadPool((ThreadPoolItem[])pools.values().toArray(new ThreadPoolItem[0]));
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.Registerable#register()
	 */
	public void register() throws ManagementException {
		try {
			// Only one instance can be registered at a time; a second register fails until
			// unregister runs.
			ThreadPoolFactory.set(this);
		} catch (SingletonAlreadySetException sase) {
			throw new ManagementException (Msg.def.get(2),sase);
		}
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.Unregisterable#unregister()
	 */
	public void unregister() {
		// Clears the factory whatever instance it currently holds.
		ThreadPoolFactory.setNull();
	}

    /* (non-Javadoc)
     * @see mellano.epi.concurrent.ThreadPool#execute(Runnable)
     */
    public void execute (Runnable command) throws InterruptedException {
    	// Runs on the default pool. command must be an EpiRunnable or the cast fails.
    	execute(null, (EpiRunnable)command);
    }
    
    /* (non-Javadoc)
     * @see mellano.epi.concurrent.ThreadPool#execute(String, EpiRunnable)
     */
    public void execute (String poolName, EpiRunnable command) throws InterruptedException {

        ThreadPoolItem pool;
    	if (log.canLogDebug()) {
    		log.debug("ThreadPoolCls.execute() called for pool: " + poolName);    		
    	}

    	if (poolName == null) {
    		// NB - a default pool name will always be defined.
    		pool = defaultThreadPool;
    	} else {
        	// An unknown name throws rather than falling back to the default pool.
        	pool = (ThreadPoolItem)pools.get(poolName);
        	if (pool == null) {
	            throw new EpiIllegalArgumentException(Msg.def.get(0, poolName));
        	}   		
    	}
    	
    	// Set before dispatch, so the runnable already knows its pool when it starts.
    	command.setThreadPool(pool);

    	if (bAppserverThreadPool) {
    		AppServerInfoFactory.get().execute(pool, command);
    	} else {
    		// Client pools dispatch through their own PooledExecutor; appserver pools go through
    		// the appserver instead.
    		pool.getThreadPool().execute(command);
    	}
    }
    
    /* (non-Javadoc)
     * @see ThreadPool#execute(int, EpiSessionContext)
     */
    public void execute(int runnableId, EpiSessionContext defSession)
    {
        EpiRunnable epiRunnable;
        synchronized (this) {
            // Removed under the lock so two callers with the same id cannot both obtain it. The
            // run itself happens outside the lock, on the calling thread.
            epiRunnable = (EpiRunnable) runnableMap.remove(JdkCompatibilityHelperFactory.get().makeInteger(runnableId));
        }
        if (epiRunnable != null) {
            EpiSessionContext sessCtx = epiRunnable.getSession();
            // A session already attached to the runnable takes precedence over defSession.
            if (sessCtx == null) {
                epiRunnable.setSession(defSession);
            }
            epiRunnable.run(null);
        } else if (log.canLogWarning()) {
            log.warning("nothing to execute!  runId " + runnableId + " is invalid");
        }
    }
    
	/* (non-Javadoc)
	 * @see mellano.epi.management.ServiceableCls#shutdown()
	 */
	protected void shutdown() {
		
		// Shutdown all previously-defined thread pools.
		Iterator iterator = pools.values().iterator();
		while (iterator.hasNext()) {
			ThreadPoolItem pool = (ThreadPoolItem)iterator.next();
		    PooledExecutor executor = pool.getThreadPool();
		    // A pool item may have no executor, so null is skipped.
		    if (executor != null) {
		         executor.shutdownNow();
		    }
		}
		// After this, lookups by name fail, but defaultThreadPool still references its item.
		pools.clear();
	}

	// Returns a setting by the key name; throws management exception on error.
	private int getIntSetting(HashMap initialSettings, String keyName) throws ManagementException {
		
		Object intObj = initialSettings.get(keyName);
		
		// A missing key gives null, which also fails this test.
		if (!(intObj instanceof Integer)) {
			String errMsg = Msg.def.get(1, keyName);
			throw new ManagementException(errMsg);	
		}
	
		return ((Integer)intObj).intValue();
	}

	/**
	 * Returns a formatted string containing details for each thread pool.
	 * 
	 * @return a formatted string containing details for each thread pool.
	 */
    public String displayAllPools() {
    	return displayAllPoolsIntern(new StatisticsContext(), null, false);
    }

	/**
	 * Returns a formatted string containing details for the specified pool.
	 * 
	 * @param poolName			thread pool name
	 *  
	 * @return a formatted string containing details for a specific thread pool.
	 */
    public String displayPool(String poolName) {
    	return displayAllPoolsIntern(new StatisticsContext(), poolName, false);
    }

    /**
     * Builds both the plain display and the stats report. A null poolName means all pools plus a
     * summary line. isStatsReport adds job rows and leaves out pools at none.
     */
    private String displayAllPoolsIntern(StatisticsContext reportCtx, String poolName, boolean isStatsReport) {
    	
    	long globalCurrentQueuedCount = 0;
        long globalHistoricalJobCount = 0;

    	StringBuffer buf = new StringBuffer();
    	if (bAppserverThreadPool) {
    		buf.append(Msg.def.get(11));
    	} else {
    		buf.append(Msg.def.get(5));    		
    	}

    	StringBuffer jobBuf = new StringBuffer();
    	
    	int totalThreads = 0;
    	Iterator iter = pools.values().iterator();
    	while (iter.hasNext()) {
    		ThreadPoolItem tpItem = (ThreadPoolItem)iter.next();
    		
    		StatisticsLevel tpStatsLvl = tpItem.getStatisticsLevel();
    		
    		// If not a target for report stats, continue.
			if ((tpStatsLvl == StatisticsLevel.noneCN) && isStatsReport) {
				continue;
			}
    		
    		String name = tpItem.getName();
    		// If not a target pool, continue.
    		if ((poolName != null) && !poolName.equals(name)) {
    			continue;
    		}
    		
    		int actThreads = tpItem.getActiveThreads();
    		totalThreads += actThreads;
    		long[] jobsStats = tpItem.getJobStatistics();

	        ServerStatistics.printField(buf, name, 3);
	        ServerStatistics.printField(buf, tpStatsLvl.toString(), 3);
	        
	        // Appserver pools carry no queue data, so only the max threads, active threads and
	        // JNDI name are printed.
	        if (!tpItem.isClientThread()) {
	        	
	        	// Perform a limited number of attributes for appserver pools.
	        	
	        	String jndiName = tpItem.getJndiName();
	        	if (jndiName == null || "".equals(jndiName)) {
	        		jndiName = Msg.def.get(10);
	        	}
	        	
		        ServerStatistics.printField(buf, String.valueOf(tpItem.getMaxThreads()), 2);
		        ServerStatistics.printField(buf, String.valueOf(actThreads), 2);
		        ServerStatistics.printField(buf, jndiName, -1);		        
	        } else {	        
		        
		        // Print out queue statistics.
		        int qDepthNum = tpItem.getQueueDepth();
		        String qDepth = String.valueOf(qDepthNum);
		        // -1 marks an undefined value. It is shown as text and left out of the global
		        // totals.
		        if (qDepthNum == -1) {
		        	qDepth = Msg.def.get(15);
		        } else {
		        	// Only count defined queue depth values in overall total.
		        	globalCurrentQueuedCount += qDepthNum;		        	
		        }
		        ServerStatistics.printField(buf, qDepth, 2);		        
		        long qTotalJobsNum = tpItem.getNumJobsProcessed();
		        String qTotalJobs = String.valueOf(qTotalJobsNum);
		        if (qTotalJobsNum == -1) {
		        	qTotalJobs = Msg.def.get(15);
		        } else {
		        	// Only count defined queue values in overall total.
		        	globalHistoricalJobCount += qTotalJobsNum;	
		        }
		        ServerStatistics.printField(buf, qTotalJobs, 2);		        
		        int maxEntriesNum = tpItem.getMaxQueueEntries();
		        String maxEntries = String.valueOf(maxEntriesNum);
		        if (maxEntriesNum == -1) {
		            maxEntries = Msg.def.get(16);		                   
		        }
		        ServerStatistics.printField(buf, maxEntries, 2);	
		        
		        // Print out thread pool utilization statistics.
		        ServerStatistics.printField(buf, String.valueOf(tpItem.getMaxThreads()), 2);
		        ServerStatistics.printField(buf, String.valueOf(tpItem.getMinThreads()), 2);
		        ServerStatistics.printField(buf, String.valueOf(tpItem.getInitialThreads()), 2);
		        ServerStatistics.printField(buf, String.valueOf(actThreads), 2);
		        ServerStatistics.printField(buf, String.valueOf(tpItem.getNumWaitingThreads()), 2);     
		        int keepAliveNum = tpItem.getKeepAliveSeconds();
		        String keepAlive = String.valueOf(keepAliveNum);
		        if (keepAliveNum < 0) {
		            keepAlive = Msg.def.get(7);   		        	
		        }
		        ServerStatistics.printField(buf, keepAlive, -1);
        	}

	        // Per-job rows appear only in stats reports, and only for pools above basic.
	        if (isStatsReport && (tpStatsLvl != StatisticsLevel.basicCN)) {
	
	        	ServerStatistics.printField(jobBuf, name, 3);
	        	ServerStatistics.printField(jobBuf, String.valueOf(jobsStats[0]), 2);
	        	ServerStatistics.printField(jobBuf, String.valueOf(actThreads), 3);	        	
	        	ServerStatistics.printField(jobBuf, String.valueOf(jobsStats[3]), 3);
	        	ServerStatistics.printField(jobBuf, String.valueOf(jobsStats[4]), 3);
	        	ServerStatistics.printField(jobBuf, String.valueOf(jobsStats[2]), 3);
	        	ServerStatistics.printField(jobBuf, String.valueOf(jobsStats[1]), 3);	        	
	        	
	        	long avgTm = 0;
	        	// Guards against division by zero. Example: jobsStats[1] 900 and jobsStats[5] 3
	        	// give 300; integer division truncates.
	        	if (jobsStats[5] > 0 && jobsStats[1] > 0) {
	        		avgTm = jobsStats[1]/jobsStats[5];
	        	}
	        	ServerStatistics.printField(jobBuf, String.valueOf(avgTm), -1);
	        }
    	}
    	    
    	if (poolName == null) {
    		if (bAppserverThreadPool) {
    	        buf.append("\n");
    	        buf.append(Msg.def.get(14, getName()));
    	        buf.append("\t" + reportCtx.getDateFormat().format(new Date()));
    	        buf.append("\t" + totalThreads);
    	        buf.append("\n");    			
    		} else {
    	        buf.append("\n");
    	        buf.append(Msg.def.get(6, getName()));
    	        buf.append("\t" + reportCtx.getDateFormat().format(new Date()));
    	        buf.append("\t" + globalCurrentQueuedCount);
    	        buf.append("\t" + globalHistoricalJobCount);    	        
    	        buf.append("\t" + totalThreads);
    	        buf.append("\n");    			
    		}
    	}
    	
    	buf.append("\n");

    	if (jobBuf.length() > 0) {
    		buf.append(Msg.def.get(13));
    		buf.append(jobBuf.toString());
    	}    	

        // The job stats map comes from a static ThreadPoolItem method, so it is not per pool. It
        // is printed only when the overall level is all.
        if (isStatsReport && (allPoolStats == StatisticsLevel.allCN)) {
        	
        	buf.append("\n");
    		buf.append(Msg.def.get(12));
            
            Map<String,long[]> jobStatsMap = ThreadPoolItem.getJobStats();
            
            // Sort the keys and use a for loop, so output is in alphabetical order by key.
            ArrayList<String> sortedKeys = new ArrayList(jobStatsMap.keySet());
            // Sorting the keys gives alphabetical output whatever order the map keeps.
            Collections.sort(sortedKeys);
            
        	int n = sortedKeys.size();
            for (int i = 0; i < n; i ++) {
            	String key = sortedKeys.get(i);
            	long[]value = jobStatsMap.get(key);
            	
	        	ServerStatistics.printField(buf, String.valueOf(value[0]), 2);	      
	        	ServerStatistics.printField(buf, String.valueOf(value[1]), 2);
	        	ServerStatistics.printField(buf, String.valueOf(value[2]), 2);
	        	ServerStatistics.printField(buf, String.valueOf(value[4]), 3);
	        	ServerStatistics.printField(buf, String.valueOf(value[3]), 2);	 
	        	
	        	// Example: value[1] 3, value[2] 2 and value[3] 1000 give 1000/5 = 200. A zero sum
	        	// or a zero value[3] prints 0.
	        	long avgTm = value[1] + value[2];
	        	if ((avgTm > 0)&& (value[3] > 0)) {
	        		avgTm = value[3]/avgTm;
	        	} else {
	        		avgTm = 0;
	        	}
	        	ServerStatistics.printField(buf, String.valueOf(avgTm), 3);	 
	        	
	        	buf.append(key).append('\n');
            }
        }

    	return buf.toString();
    }
    
    
    // Return values used in error conditions where the configured value may be zero.
    private static final int unknownIntSettingCN = -999;
    private static final long unknownLongSettingCN = -999L;
    
	/**
     * Gets the minimum number of threads used in the thread pool.  
     * Useful for ascertaining whether the full specified spread of threads has been used.
     * 
     * @param poolName			name of the thread pool
     * 
     * @return Minimum number of threads
     */
    public int getMinThreads(String poolName) {
    	// A null name means the default pool. An unknown name is logged and -999 is returned,
    	// which cannot be mistaken for a configured 0.
    	int retval = unknownIntSettingCN;
    	if (poolName == null) {
    		retval = defaultThreadPool.getThreadPool().getMinimumPoolSize();
    	} else {
        	ThreadPoolItem pool = (ThreadPoolItem)pools.get(poolName);
	        if (pool != null) {
	        	retval = pool.getThreadPool().getMinimumPoolSize();
        	}  else if (log.canLogError()) {
	            log.error(Msg.def.get(0, poolName));
        	}		
    	}
    	return retval;
    }

	/**
	 * Gets the maximum number of threads used in the thread pool. You can use
	 * this property in combination with {@link #getActiveThreads(String)}.
	 * 
	 * @param poolName
	 *                name of the thread pool
	 * 
	 * @return maximum number of active threads in the thread pool.
	 */
    public int getMaxThreads(String poolName) {
    	int retval = unknownIntSettingCN;
    	if (poolName == null) {
    		retval = defaultThreadPool.getThreadPool().getMaximumPoolSize();
    	} else {
        	ThreadPoolItem pool = (ThreadPoolItem)pools.get(poolName);
	        if (pool != null) {
	        	retval = pool.getThreadPool().getMaximumPoolSize();
        	}  else if (log.canLogError()) {
	            log.error(Msg.def.get(0, poolName));
        	}		
    	}
    	return retval;
    }

	/**
	 * Gets the maximum number of jobs that are allowed in the thread pool queue.
	 * 
	 * @param poolName
	 *                name of the thread pool
	 * 
	 * @return maximum number of jobs that are allowed in the thread pool
	 *         queue.
	 */
    public int getMaxQueueEntries(String poolName) {
    	int retval = unknownIntSettingCN;
    	if (poolName == null) {
    		// Queue limit and initial threads come from the item's stored settings, not from the
    		// executor.
    		retval = defaultThreadPool.getMaxQueueEntries();
    	} else {
        	ThreadPoolItem pool = (ThreadPoolItem)pools.get(poolName);
	        if (pool != null) {
	        	retval = pool.getMaxQueueEntries();
        	}  else if (log.canLogError()) {
	            log.error(Msg.def.get(0, poolName));
        	}		
    	}
    	return retval;
    }

	/**
	 * Gets the number of threads created inside the thread pool at startup.
	 * 
	 * @param poolName
	 *                name of the thread pool
	 * 
	 * @return the number of threads created inside the thread pool at startup.
	 */
    public int getInitialThreads(String poolName) {
    	int retval = unknownIntSettingCN;
    	if (poolName == null) {
    		retval = defaultThreadPool.getInitialThreads();
    	} else {
        	ThreadPoolItem pool = (ThreadPoolItem)pools.get(poolName);
	        if (pool != null) {
	        	retval = pool.getInitialThreads();
        	}  else if (log.canLogError()) {
	            log.error(Msg.def.get(0, poolName));
        	}		
    	}
    	return retval;
    }

	/**
	 * Gets the maximum time a pooled thread remains active before it times out.
	 * 
	 * @param poolName
	 *                name of the thread pool
	 * 
	 * @return the thread keep-alive time.
	 */
    public long getKeepAliveTime(String poolName) {
    	// Taken from the executor as stored there, not from the configured keepAliveSeconds.
    	long retval = unknownLongSettingCN;
    	if (poolName == null) {
    		retval = defaultThreadPool.getThreadPool().getKeepAliveTime();
    	} else {
        	ThreadPoolItem pool = (ThreadPoolItem)pools.get(poolName);
	        if (pool != null) {
	        	retval = pool.getThreadPool().getKeepAliveTime();
        	}  else if (log.canLogError()) {
	            log.error(Msg.def.get(0, poolName));
        	}		
    	}
    	return retval;
    }

	/**
     * Gets the number of active threads in the thread pool.
     * 
     * @param poolName			name of the thread pool
     * 
     * @return the number of active threads associated with a thread pool.
     */
    public int getActiveThreads(String poolName) {
    	int retval = unknownIntSettingCN;
    	if (poolName == null) {
    		retval = defaultThreadPool.getActiveThreads();
    	} else {
        	ThreadPoolItem pool = (ThreadPoolItem)pools.get(poolName);
	        if (pool != null) {
	        	retval = pool.getActiveThreads();
        	}  else if (log.canLogError()) {
	            log.error(Msg.def.get(0, poolName));
        	}		
    	}
    	return retval;
    }

	/**
	 * Returns true if the current appserver supports native thread
	 * pooling.
	 * @return true if the current appserver supports native thread
	 * pooling, false if not.
	 */
    public boolean isAppServerThreadPool() {
    	return bAppserverThreadPool;
    }

    /**
     * Throw exception if thread pool not known to system.
     *  
     */
    public void validateThreadPool(String poolName)	{
    	// Null is accepted and means the default pool.
    	if ((poolName != null) && (pools.get(poolName) == null)) {
            throw new EpiIllegalArgumentException(Msg.def.get(0, poolName));
    	}
    }

	/**
	 * Includes thread pool statistics in response to a 'stats' command.
	 * 
	 * @param reportStream		stream containing full combined report
	 * 
	 * @param context			statistics timer context
	 * 
	 */
	public void addStatistics(PrintStream reportStream, StatisticsContext context) {
		// Nothing is written when the overall level is none, whether from startup or from
		// setStatisticsLevel.
		if (allPoolStats != StatisticsLevel.noneCN) {
			reportStream.println(displayAllPoolsIntern(context, null, true));
		}
	}

	/**
	 * Returns the configured statistic level for this object.
	 * 
	 * @return	the statistic level for this object.
	 * 
	 * @see mellano.epi.management.StatisticsReporter#getStatisticsLevel 
	 */
	public StatisticsLevel getStatisticsLevel() {
		return allPoolStats;
	}
	
	/**
	 * Set the configured statistic level for this object.
	 * 
	 * @param level		selected statistic level
	 * 
	 * @see mellano.epi.management.StatisticsReporter#setStatisticsLevel 
	 */
	public void setStatisticsLevel(StatisticsLevel level) {
		
		// Overrides every pool's own level with this one, so per-pool levels set at startup are
		// lost.
		allPoolStats = level;
		
    	Iterator iterator = pools.values().iterator();
    	while (iterator.hasNext()) {
    		ThreadPoolItem pool = (ThreadPoolItem)iterator.next();
    		pool.setStatisticsLevel(allPoolStats);
    	}
	}
	
	/**
	 * Gets the statistics snapshot.
	 * 
	 * @param	reset		not used; the statistics are not reset.
	 * @return	statistics snapshot, string representation.
	 */
	public String getStatistics(boolean reset) {
		// reset is ignored. The message comes from the management package catalog, not this
		// package's.
		if (getStatisticsLevel() == StatisticsLevel.noneCN) {
			return mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.emptyStatisticsCN);
		} else {
			StatisticsContext context = new StatisticsContext();
			return displayAllPoolsIntern(context, null, true);
		}
	}
}
