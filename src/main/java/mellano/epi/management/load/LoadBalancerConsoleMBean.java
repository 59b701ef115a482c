package mellano.epi.management.load;

/**
 * LoadBalancerConsole provides a means to search and enable/disable
 * available destinations for each service.
 */

public interface LoadBalancerConsoleMBean {
	
	/**
	 * enable specified destination
	 * @param destination destination's address
	 * @return true - destione enabled successfully, otherwise false
	 */
	public boolean enableDestination(String destination);
	
	/**
	 * disable specified destination
	 * @param destination destination's address
	 * @return true - disable destination successfully, otherwise false
	 */
	public boolean disableDestination(String destination);
	
	/**
	 * list all destinatins
	 * 
	 * @return list of destinations
	 */
	public String listDestinations();
}
