package mellano.epi.management.load;

import java.io.Serializable;

/**
 * Keeps the balance data of a service: its name, load balancer class, refresh interval and balance target.
 */
public class BalanceData implements Serializable {
	
	/**
	 * Fixed serial version so that serialized balance data stays readable when this class is
	 * recompiled.
	 */
	static final long serialVersionUID = -5092458121249055713L;
	
	
	/**
	 * Holds the service name.
	 */
	public String svcName;

	/**
	 * Holds the class which implements the LoadBalancer interface.
	 */
	public Class loadBalancerClass;

	/**
	 * Holds the load balancer's refresh interval in msec.
	 */
	public int  refreshInterval;

	/**
	 * Holds the balance target of this service.
	 */
	public BalanceTarget balanceTarget;

}
