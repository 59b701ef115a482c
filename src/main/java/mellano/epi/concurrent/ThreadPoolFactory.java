package mellano.epi.concurrent;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * This object allows access to a concrete implementation of the ThreadPool
 * interface.
 */
public class ThreadPoolFactory {

	/**
	 * Holds the single registered pool. set fails while one is held, and setNull clears it so a
	 * new one can be set.
	 */
	private static ThreadPool threadPool;

	/**
	 * returns the current ThreadPool.
	 * @return current ThreadPool
	 */
	public static ThreadPool get() {
		// Throws rather than returning null, so callers never see a missing pool as null.
		if (threadPool == null) {
			throw new SingletonNotSetException(Msg.def.get(3, ThreadPool.class.getName()));
		}
		return threadPool;
	}

	/**
	 * allows the EPI to set a ThreadPool as current
	 * @param threadPool a ThreadPool object created by EPI that is now current
	 * @throws SingletonAlreadySetException if the ThreadPool has already been set
	 * 
	 */
	public static void set(ThreadPool threadPool) throws SingletonAlreadySetException {
		if (ThreadPoolFactory.threadPool != null) {
			throw new SingletonAlreadySetException(Msg.def.get(2));
		}
		ThreadPoolFactory.threadPool = threadPool;
	}
	/**
	* allows the EPI to free the current ThreadPool. this will allow a new one to be set.
	* 
	 */
	public static void setNull() {
		ThreadPoolFactory.threadPool = null;
	}
}
