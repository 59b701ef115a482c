package mellano.epi.net;

import mellano.epi.management.Serviceable;

/**
 * MBean for the socket manager.
 */
public interface SocketManagerClsMBean extends Serviceable
{

    /** Display the configurations for sockets and parameters. */
    String displaySocketConfig();

    /** Display the configuration for multicast datagram sockets and parameters. */
    String displayMulticastSocketConfig();


}
