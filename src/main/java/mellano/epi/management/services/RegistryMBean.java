/*
 * Management interface adding balancer queries, destination enabling and host-name lookup to the
 * methods of RegistryRedirectorMBean.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;

/**
 * MBean interface definition
 *
 */
public interface RegistryMBean extends RegistryRedirectorMBean {
	public String displayBalancableServices();
	public String getBalancerDestination(String handle) throws ManagementException;
	public boolean ___EPI___enableDestination(boolean status, String hostName);

	public String getHostName();
}
