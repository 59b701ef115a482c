package mellano.epi.management.load;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.services.Registry;
import mellano.epi.management.services.RegistryFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * LoadBalancerConsole provides a means to search and enable/disable
 * available destinations for each service.
 */

public class LoadBalancerConsole extends ConfigurableCls implements Registerable, LoadBalancerConsoleMBean {
	/**
	 * <code>balancerList</code> is a list of all balancers
	 */
	private ArrayList balancerList = new ArrayList();
	/**
	 * <code>registry</code> is an instance of the registry
	 */
	private Registry registry = RegistryFactory.get();
	/** Holds the log instance. */
	private static final Log     log               = LogManagerCls.findLog(LoadBalancerConsole.class);
	
	/**
	 * Constructor. Receives a map of named objects that represent settings.
	 * Uses the map to extract configuration informaition.
	 * @param  initialSettings
	 * @throws ManagementException
	 */
	public LoadBalancerConsole(HashMap initialSettings)
	throws ManagementException{
		super(initialSettings);
	}

	/**
	 * Only one console can be registered. A second registration fails with a ManagementException
	 * that wraps SingletonAlreadySetException.
	 */
	public void register() throws ManagementException{
		try{
			LoadBalancerConsoleFactory.set(this);
		}catch(SingletonAlreadySetException sase){
			throw new ManagementException(sase.getLocalizedMessage(), sase);
		}
	}
	
	/**
	 * @see mellano.epi.management.load.LoadBalancerConsoleMBean#enableDestination(java.lang.String)
	 */
	public boolean enableDestination(String destination){
		// The registry is fetched again on use if it was null when this console was created. The
		// same applies to the two methods below.
		if (registry == null) {
			registry = RegistryFactory.get();
		}
		// Whether the call succeeds, and how destination names are matched, is decided by the
		// registry.
		return registry.enableDestination(destination);
	}
	
	/**
	 * @see mellano.epi.management.load.LoadBalancerConsoleMBean#disableDestination(java.lang.String)
	 */
	public boolean disableDestination(String destination){
		if (registry == null) {
			registry = RegistryFactory.get();
		}
		return registry.disableDestination(destination);
	}
	
	/**
	 * @see mellano.epi.management.load.LoadBalancerConsoleMBean#listDestinations()
	 */
	public String listDestinations(){
		if (registry == null) {
			registry = RegistryFactory.get();
		}
		return registry.listDestinations();
	}
	
}
