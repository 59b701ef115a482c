/*
 * Abstract base holding the settings of a distributed lock service, taken from the startup
 * parameter map given to the constructor. The constructor rejects serial scheduling, assigns a
 * generated unique id and display name, and keeps a read-only view of the parameters. start()
 * later reads that view into the fields, overriding a default only when its key is present, and
 * calls the subclass hooks for class-id management and messenger setup in a fixed order. The
 * statistics level sets static flags on several messaging and lock classes, so the choice is
 * shared by every user of those classes.
 */
package mellano.epi.lock;

import mellano.epi.concurrent.ThreadPoolFactory;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.lock.message.CacheInvMessage;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.lock.util.ConnectionConfiguration;
import mellano.epi.lock.util.SocketReceiver;
import mellano.epi.lock.util.TaskQueue;
import mellano.epi.lock.util.TaskQueueType;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ManagementRuntimeException;
import mellano.epi.management.SchedulableCls;
import mellano.epi.management.SerialSchedulableCls;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.StatisticsReporter;
import mellano.epi.net.SocketConfig;
import mellano.epi.net.SocketManagerFactory;
import mellano.epi.util.IdGen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class DistributedLockConfiguration
	extends SchedulableCls
	implements ConnectionConfiguration, StatisticsReporter {
	private static final Log log = LogManagerFactory.get().find(DistributedLockConfiguration.class);
	protected String uniqueId;
	/**
	 * Read-only view of the constructor's map; it is read only by start(), so values put into the
	 * original map before start() still take effect.
	 */
	protected final Map startupMap;
	protected String distName;
	protected String lockableClsFileName = "/lockableClasses.properties";
	
	protected String recoveryDataSourceName = null;

	protected int initNormalMessengers  = 10;
	protected int initNormalMessageSize = 1000;
	
	protected int initCacheInvMessengers  = 10;
	protected int initCacheInvMessageSize = 1000;
	
	/*
	* Config for messaging thread pool
	*/
	protected short  minWorkers = 10;
    /**
     * These limits and the two values below keep their defaults, with -1 for capacity and
     * keep-alive, unless a WorkerPool entry of at least three items overrides them.
     */
    protected short  maxWorkers = 30;
    protected int    queueCapacity = -1;
	protected long   keepAlive     = -1;
	protected boolean useThreadPool=false; 
	protected boolean isGlobalQueue = true;
	protected boolean useLockRecovery = true;

	private SocketConfig netConfig=null;
	protected int socketHandshakeTimeout=60000;
	protected int threadInit=120000;
	
	private String threadPool=null;
	
	/**
	 * Stays -1 unless LockRecoveryDelay is supplied.
	 */
	private long recoveryDelayTm=-1;
	private StatisticsLevel statsLevel = StatisticsLevel.basicCN;
	/**
	 * Default wait of 30 000 ms, replaced by MsgResponseWaitMsecs when that key is present.
	 */
	private int msgResponseWaitMsecs=30*1000;
	
	// Default is indirect task processing
	protected TaskQueueType poolType=TaskQueueType.indirectCN;
	
    public DistributedLockConfiguration(HashMap params) throws ManagementException {
		super(params);
		// The check runs before any id is assigned, so a subclass that is also a
		// SerialSchedulableCls fails construction with no half-built state.
		if ((Object) this instanceof SerialSchedulableCls)
			throw new ManagementException(Msg.def.get(Msg.expSerialSchedulableCN, super.getName()));
		// The name built from the scheduler name and this id is what toString() returns and what
		// start() puts into its wrapped error messages.
		uniqueId = IdGen.uniqueId();
		distName = Msg.def.get(Msg.distributedProcessNameCN, super.getName(), ""+uniqueId);
		startupMap = Collections.unmodifiableMap(params);
	}
	
	public String toString(){
		return distName;
	}

	
	public String getUniqueId(){
		return uniqueId;
	}

	public short getMinWorkers(){
		return minWorkers;
	}

	public short getMaxWorkers(){
		return maxWorkers;
	}

	public int getQueueCapacity(){
		return queueCapacity;
	}

	public long getKeepAliveTime(){
		return keepAlive;
	}
       
	public String getLockableClassesFilename(){
		return lockableClsFileName;
	}

	public String  getRecoveryDataSourceName() {
		return recoveryDataSourceName;  
	}

	public String getThreadPool() {
		return threadPool ;
	}
	
	/**
	 * Stores the level and sets the same static flags that start() sets; a level outside the four
	 * cases is stored but leaves the flags as they were.
	 */
	public void setStatisticsLevel(StatisticsLevel lvl) {
		statsLevel = lvl;
		switch (statsLevel.value) {
			case StatisticsLevel.noneEnumValCN:
				SocketReceiver.hasStatistics  = false;
				TaskQueue.hasStatistics       = false;
				MessageAgent.hasStatistics    = false;
				InnerLock.hasStatistics       = false;
				CacheInvMessage.hasStatistics = false;
				break;
	 
			case StatisticsLevel.basicEnumValCN:
				SocketReceiver.hasStatistics  = false;
				TaskQueue.hasStatistics       = false;
				MessageAgent.hasStatistics    = false;
				InnerLock.hasStatistics       = true;
				CacheInvMessage.hasStatistics = false;
				break;

			case StatisticsLevel.extendedEnumValCN:
				SocketReceiver.hasStatistics  = false;
				TaskQueue.hasStatistics       = true;
				MessageAgent.hasStatistics    = true;
				InnerLock.hasStatistics       = true;
				CacheInvMessage.hasStatistics = false;
				break;
	 
			case StatisticsLevel.allEnumValCN:
				SocketReceiver.hasStatistics  = true;
				TaskQueue.hasStatistics       = true;
				MessageAgent.hasStatistics    = true;
				InnerLock.hasStatistics       = true;
				CacheInvMessage.hasStatistics = true;
				break;
		}
	}
	
	public StatisticsLevel getStatisticsLevel() {
		return statsLevel;
	}
	
	public abstract boolean isShutdown();
	
	protected abstract void setIsShutdown(boolean flag);

	public int getInitNormalSocketMessageSize() {return initNormalMessageSize; }
	public int getMinNormalSocketMessengers()   {return initNormalMessengers; }
	
	public int getInitCacheInvSocketMessageSize()    {return initCacheInvMessageSize;  }
	public int getMinCacheInvSocketMessengers()      {return initCacheInvMessengers; }
	public abstract String getStatistics(boolean reset);

	public String getNetConfigId(){
		// Null until start() has resolved the NetConfig entry.
		return (netConfig==null ? null: netConfig.getId());  
	}

	
	public boolean isGlobalQueue() {
		return isGlobalQueue; 
	}
	
	/**
	This method only returns true if the poolType is set to
	TaskQueueType.systemPoolCN
	@see getTaskProcessing
	*/
	public boolean useThreadPool(){
		// Result depends only on poolType, so a true Boolean in the WorkerPool entry is what makes
		// this return true.
		return poolType== TaskQueueType.systemPoolCN; 
	}

	public TaskQueueType getTaskProcessing(){
		return poolType; 
	}
	
	public boolean useLockRecovery(){
		return useLockRecovery; 
	}

	public int getSocketHandshakeTimeout() {
		return socketHandshakeTimeout;
	}

	public int getThreadInitWaitTime() {
		return threadInit;
	}


	public SocketConfig getSocketConfig(){
		return netConfig; 
	}


	public long getLockRecoveryDelay(){ 
		return recoveryDelayTm; 
	}

	public int getMsgResponseWaitMsecs() {
		return msgResponseWaitMsecs;
	}

	public Map getStartupMap() {
		return startupMap; 
	}

	public abstract void sendErrorMessage(String msg);

	
	protected void start(){
		// The shutdown flag is cleared before parsing, so it stays cleared even if start() fails
		// with an exception.
		setIsShutdown(false);

	
		Object attrObj = null;
		Object[] attrRaws=null;
		Object[] raw=null;
		Short shortObj = null;
		Integer intObj = null;
		Boolean boolObj = null;
		int i;
		
		Long longObj = null;
		String strObj = null;
		try {
			attrObj = startupMap.get("WorkerPool");
			raw = getConfigArray(attrObj);
			// Arrays with fewer than three items are ignored and all defaults kept. Example:
			// entries [5, 20, 100, 60000L] give min 5, max 20, capacity 100, keep-alive 60000. A
			// null item keeps that default, while an item of the wrong wrapper type causes a
			// ClassCastException that is wrapped below.
			if (raw!=null && raw.length>=3) {
				shortObj = (Short)raw[0];
				if (shortObj!=null)  minWorkers = shortObj.shortValue();
				
				shortObj = (Short)raw[1];
				if (shortObj!=null)  maxWorkers = shortObj.shortValue();
				
				intObj = (Integer)raw[2];
				if (intObj!=null)  queueCapacity = intObj.intValue();
 				
				// Items after the third are matched by type, not by position. A later Long
				// replaces an earlier one. A String after a true Boolean is ignored, and a true
				// Boolean after a String overrides the type that the String selected.
				for (i=3;i<raw.length;i++) {
					Object anyObj=raw[i];
					if (anyObj instanceof Long) {
						keepAlive = ((Long)anyObj).longValue();
					}else if (anyObj instanceof Boolean) {
					/*
					* A true flag selects the system thread pool.
					*/
						boolean useThreadPool = ((Boolean)anyObj).booleanValue(); 
							
						if (useThreadPool) {
							poolType = TaskQueueType.systemPoolCN;
						}
					}else if (anyObj instanceof String) {
					/*
					* A task processing type is ignored once the system thread pool was selected.
					*/
						if (poolType != TaskQueueType.systemPoolCN) {
							String msgProcessingType = ((String)anyObj).trim();	
							poolType = TaskQueueType.valueOf(msgProcessingType);
						}
					}
				}	
 			}
            
			/*
			* Deal with IsGlobalQueue
			*/
			if (poolType == TaskQueueType.systemPoolCN) {
				// With the system pool selected, IsGlobalQueue is not read at all and the queue is
				// always global.
				isGlobalQueue = true;
			}else{
				boolObj = (Boolean)startupMap.get("IsGlobalQueue");
                if (boolObj!=null) {
					isGlobalQueue = boolObj.booleanValue();
                }
			}
		
 			
 
			threadPool = (String)startupMap.get("ThreadPool");
	 		if (threadPool!=null) {
				 // Any exception from validating the named pool is wrapped by the catch below.
				 ThreadPoolFactory.get().validateThreadPool(threadPool);
			}
	 			
			/*
			* locking manager class helper
			*/
			strObj = (String)startupMap.get("LockableClassesFilename");
			if (strObj!=null) lockableClsFileName = strObj;
			// Called after the file-name override, so the hook sees the configured name; its
			// returned manager is not kept here.
			initClassIdManager();
 			
			recoveryDataSourceName = (String)startupMap.get("RecoveryDataSourceName");
			if (recoveryDataSourceName==null) {
				// Required key: failing here stops start() before NetConfig and the later keys are
				// read, so those fields keep their defaults.
				throw new ManagementRuntimeException(Msg.def.get(Msg.expNullArgCN,"RecoveryDataSourceName")); 
			}

			String netConfigName = (String)startupMap.get("NetConfig");
			netConfig = SocketManagerFactory.get().getSocketConfig(netConfigName);
			
			// Runs after netConfig is set, so the hook can already read getSocketConfig().
			setMessengerConfigurator();
	
 			
			boolObj = (Boolean)startupMap.get("UseLockRecovery");
			if (boolObj!=null) {
				useLockRecovery = boolObj.booleanValue();
			}
			
			intObj = (Integer)startupMap.get("SocketHandshakeTimeout");
			if (intObj!=null) {
				socketHandshakeTimeout = intObj.intValue();
			}
			intObj = (Integer)startupMap.get("ThreadInitWaitTime");
			if (intObj!=null) {
				threadInit = intObj.intValue();
			}
			
			longObj = (Long)startupMap.get("LockRecoveryDelay");
			if (longObj!=null) {
				recoveryDelayTm = longObj.longValue();
			}
 			
			Integer msgWaitTime = (Integer)startupMap.get("MsgResponseWaitMsecs");
			if (msgWaitTime!=null) {
				msgResponseWaitMsecs = msgWaitTime.intValue();
			}

			strObj = (String)startupMap.get("StatisticsLevel");
			// Without this key the level stays basic; the switch sets the same flags as
			// setStatisticsLevel().
			if (strObj != null) statsLevel = StatisticsLevel.valueOf(strObj);
			switch (statsLevel.value) {
				case StatisticsLevel.noneEnumValCN:
					SocketReceiver.hasStatistics  = false;
					TaskQueue.hasStatistics       = false;
					MessageAgent.hasStatistics    = false;
					InnerLock.hasStatistics       = false;
					CacheInvMessage.hasStatistics = false;
					break;

				case StatisticsLevel.basicEnumValCN:
					SocketReceiver.hasStatistics  = false;
					TaskQueue.hasStatistics       = false;
					MessageAgent.hasStatistics    = false;
					InnerLock.hasStatistics       = true;
					CacheInvMessage.hasStatistics = false;
					break;

				case StatisticsLevel.extendedEnumValCN:
					SocketReceiver.hasStatistics  = false;
					TaskQueue.hasStatistics       = true;
					MessageAgent.hasStatistics    = true;
					InnerLock.hasStatistics       = true;
					CacheInvMessage.hasStatistics = false;
					break;

				case StatisticsLevel.allEnumValCN:
					SocketReceiver.hasStatistics  = true;
					TaskQueue.hasStatistics       = true;
					MessageAgent.hasStatistics    = true;
					InnerLock.hasStatistics       = true;
					CacheInvMessage.hasStatistics = true;
					break;
			}

		}catch(Exception e) {
			// A ManagementRuntimeException is rethrown unchanged to keep its message; any other
			// exception, such as a ClassCastException from a value of the wrong type, is wrapped
			// with a service-init message naming this configuration.
			if (e instanceof ManagementRuntimeException) throw (ManagementRuntimeException)e;
  			else                                         throw new ManagementRuntimeException(Msg.def.get(Msg.expServiceInitCN,toString()), e);
		}
	}
	

	abstract protected void initTaskQueue() throws LockException, SingletonAlreadySetException;
	
	abstract public void setMaxWorkers(short maxWorkers);
	abstract public void setQueueCapacity(int queueCapacity);
	abstract public void setKeepAliveTime(long keepAliveTime);

	void setUniqueId(String uniqueId) { 
		this.uniqueId = uniqueId;
		// distName is rebuilt so toString() reflects the new id.
		distName = Msg.def.get(Msg.distributedProcessNameCN, super.getName(), ""+uniqueId);
	}
	abstract protected ClassIdManager initClassIdManager() throws LockException, SingletonAlreadySetException;
	abstract protected void setMessengerConfigurator();
}
