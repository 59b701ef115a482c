package mellano.epi.lock;

import mellano.epi.management.Configurable;

/** 
  * The LocalLockManagerMBean is the interface for JMX.
  */
public interface LocalLockManagerMBean extends Configurable {
	/** 
	 * @see LocalLock#waitWithoutDeadlockDetection
	 */ 
     int getWaitWithoutDeadlockDetection();

	/** 
	 * @see LocalLock#waitWithoutDeadlockDetection
	 */ 
     void setWaitWithoutDeadlockDetection(int tm);

    /**
     * @see LocalLockManager#displayAllLocks
     */

    String displayAllLocks();
}
