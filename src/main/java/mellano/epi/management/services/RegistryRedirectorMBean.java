/*
 * Management view of the redirector's group port, local-mode flag and multicast group address.
 */
package mellano.epi.management.services;

import mellano.epi.management.Serviceable;
import mellano.epi.net.NetConsumer;

public interface RegistryRedirectorMBean extends Serviceable, NetConsumer {

    public int    getGroupPort();
    public boolean isLocalMode();
    public String getMulticastHost();

}
