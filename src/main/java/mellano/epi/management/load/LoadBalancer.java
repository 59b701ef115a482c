package mellano.epi.management.load;

/**
 *	contract to implement load balancing.  
 * 
 */
public interface LoadBalancer  {
	/**
	 * EMPTY_ARRAY
	 */
	public static final LoadBalancer[]  EMPTY_ARRAY      = new LoadBalancer[0];

	/**
	 * getting next destination according to load balancing policy. The policy may
	 * be to run a round robin on a list of destinations, or it may try to choose 
	 * the destination that seems to have the smallest amount of requests from earlier
	 * invocations.
	 * 
	 * @return
	 */
	abstract public String getNextDestination();
	
	/**
	 * Replaces the current list of destinations
	 * 
	 * @param targets
	 */
	abstract public void updateTargets(BalanceTarget[]  targets);
	
	/**
	 * Sets current service name which we balancing target destinations. This name is the same name that is 
	 * given to these destinations, so that are part of one group.
	 *
	 * @param svcName
	 */
	abstract public void setServiceName(String  svcName);
	
	/**
	 * Gets current service name which we balancing target destinations. This name is the same name that is 
	 * given to these destinations, so that are part of one group.
	 * 
	 * @return
	 */
	abstract public String getServiceName();
	
	/**
	 * enable destination with specified destination address
	 * 
	 * @param destination destination string
	 * @return <tt>true</tt> in case enabled successfully, otherwise false
	 */
	abstract public boolean enableDestination(String destination);
	
	/**
	 * disable destination with specified destination address
	 * 
	 * @param destination disabled destination string
	 * @return <tt>true</tt> in case disabled successfully, otherwise false
	 */
	abstract public boolean disableDestination(String destination);
	
	/**
	 * get all available current destinations. Regardless of status of destinations (enabled or disabled),
	 * it return all of them.
	 *
	 * @return an array of all destinations
	 */
	abstract public BalanceTarget[] getAllTargets();
}
