/*
 * Management view of the distributed lock manager, adding to connection settings and statistics
 * reporting read access to socket pool counts, cache invalidation, modifier ids and a heartbeat
 * counter, plus setters for the deadlock-detection wait and macro lock verification.
 */
package mellano.epi.lock;

import mellano.epi.lock.util.ConnectionConfiguration;
import mellano.epi.management.StatisticsReporterMBean;

public interface DistributedLockManagerMBean extends ConnectionConfiguration, StatisticsReporterMBean {

	int getWaitWithoutDeadlockDetection();
	void setWaitWithoutDeadlockDetection(int msecs);
	short getPooledNormalSockets();
	short getPooledCacheInvSockets();
		
	int getUnfairLockTimes();
 
 	boolean getUseCacheInvalidation();
	
	CacheInvalidationType getCacheInvalidationType();
	
	MacroLockVerification getMacroLockVerification();
	void setMacroLockVerification(MacroLockVerification value);
	short getCompletedMessageRange();
	String displayCIMAgent();
 
    
       public String getLocalModifierId();
       public String getModifierIdFactory();
		public int getDBHeartbeatCounter();
			
}
