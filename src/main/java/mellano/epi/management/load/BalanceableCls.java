package mellano.epi.management.load;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ServiceableCls;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.util.HashMap;

/**
 * Base class of balanceable services. Reads the load balancer class and the refresh interval from the settings.
 *
 * @see ServiceableCls
 */
public abstract class BalanceableCls extends ServiceableCls implements Balanceable{

	
	private static final Log log = LogManagerCls.findLog(BalanceableCls.class);

    private Class loadBalancer;

	private int         refreshInterval;

	private static final String REFRESHINTERVAL_ATR = "RefreshInterval";
	private static final int DEF_REFRESHINTERVAL = 60 * 1000;

	private static final String LB_CLASS_ATR = "lbClass";
     /**
	 * Constructor. Receives a map of named objects that represent settings. Uses the map to extract configuration
	 * informaition.
	 *
	 * @param initialSettings
	 * @throws ManagementException
	 */
	
	public BalanceableCls(HashMap initialSettings) throws ManagementException {
		super(initialSettings);

		// When no lbClass setting is given, LoadBalancerCls is used.
		String lbClassName = (String) initialSettings.get(LB_CLASS_ATR);
		if (lbClassName == null)
			lbClassName = LoadBalancerCls.class.getName();
		
		// The setting must be an Integer or this cast throws ClassCastException. A missing value
		// defaults to 60 * 1000 = 60000 ms, one minute.
		Integer tempInt = (Integer) initialSettings.get(REFRESHINTERVAL_ATR);
		if (tempInt == null)
			tempInt = JdkCompatibilityHelperFactory.get().makeInteger(DEF_REFRESHINTERVAL);

		// A class name that cannot be loaded fails construction with a ManagementException that
		// wraps the ClassNotFoundException.
		try {
			loadBalancer = Class.forName(lbClassName);
		} catch (ClassNotFoundException e) {
			throw new ManagementException(e.getMessage(), e);
		}
		// Auto-unboxed. tempInt cannot be null here because of the default above.
		refreshInterval = tempInt;
	}

    /**
     * Gets the balance target from subclasses.
     * @return
     */
    public abstract BalanceTarget getTarget();
    	
	/**
	 * @see mellano.epi.management.load.Balanceable#getLoadBalancer()
	 */
	public Class getLoadBalancer() {
		return loadBalancer;
	}


	/**
	 * @see mellano.epi.management.load.Balanceable#getRefreshInterval()
	 */
	public int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * @see mellano.epi.management.load.Balanceable#setRefreshInterval(int)
	 */
	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	
	protected int getServiceTypeInfo(){
		return 0;
	}

}
