package mellano.epi.concurrent;

import mellano.epi.management.Serviceable;
import mellano.epi.management.StatisticsReporterMBean;

/**
 * Management interface for this service. It adds only the pool listing and the appserver-mode flag
 * to the inherited service and statistics operations.
 */
public interface ThreadPoolClsMBean extends Serviceable, StatisticsReporterMBean 
{
	/**
	 * Returns a formatted string containing details for each thread pool.
	 * 
	 * @return a formatted string containing details for each thread pool.
	 */
    public String displayAllPools();

//	 --------------- Property accessors ---------------

	/**
	 *  Gets an indicator on whether the current appserver supports native thread pool
	 * 
	 * @return true if it is appserver thread pool; false if it is epi thread pool.
	 */
    public boolean isAppServerThreadPool();

}
