/*
 * Builds a process identifier from the local host name, the bootstrap node name and the app name,
 * joined by underscores. getLocalHost failures propagate to the caller.
 */
package mellano.epi.lock;

import mellano.epi.management.Bootstrap;
import mellano.epi.management.BootstrapFactory;

import java.net.InetAddress;

public class ModifierIdFactory {


    public ModifierIdFactory() {
        super();
    }


    public String generateId() throws Exception {
        // default is hostName, node name and app name
        Bootstrap initSrv = BootstrapFactory.get();
        InetAddress inAddress = InetAddress.getLocalHost();
        String hostName = inAddress.getHostName();
        return hostName + "_" + initSrv.getNodeName() + "_" + initSrv.getAppName();
    }


}
