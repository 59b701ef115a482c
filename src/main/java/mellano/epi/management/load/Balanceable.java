package mellano.epi.management.load;

import mellano.epi.management.Serviceable;

/**
 * This is the common interface to be implemented among all wrapping objects of 
 * balanceable services.
 * 
 */
public interface Balanceable extends Serviceable {
	
	/**
	 * Gets the balance target of this service
	 * 
	 * @return the balance target
	 */
	public abstract BalanceTarget getTarget();
	
	/**
	 * Get the class type of the LoadBalancer that we need to use
	 * 
	 * @return the load balancer class
	 */
	public abstract Class getLoadBalancer();

	/**
	 * Gets the refreshinterval 
	 * 
	 * @return the refresh interval
	 */
	public abstract int getRefreshInterval();

	/**
	 * Sets refreshinterval
	 * 
	 * @param refreshInterval
	 */
    public abstract void setRefreshInterval(int refreshInterval);

	
	
}
