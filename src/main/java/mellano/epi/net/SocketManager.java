package mellano.epi.net;

import mellano.epi.management.Serviceable;

/**
 * Serviceable that provides socket and multicast socket configurations.
 **/

public interface SocketManager extends Serviceable
{

	static final String netConfigCN = "NetConfig";

	
	/**
	 * Returns the socket configuration registered under the given id.
	 */
	SocketConfig getSocketConfig(String id);

	MulticastSocketConfig getMulticastSocketConfig(String id);
	
}
