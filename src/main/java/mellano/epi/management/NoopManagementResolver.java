/*
 * Handles startup failures and stop requests with the least action. A failing service that its
 * settings do not mark mandatory is logged as an error and gets the none shutdown type. Any other
 * failure is logged as fatal and gets the noop type. Stopping is handed to the given app server
 * info with the noop type, or answered false when there is none.
 */
package mellano.epi.management;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.HashMap;

/** Noop (null) ManagementResolver interface implementation.
  */

public class NoopManagementResolver extends ManagementResolver {

    static final long           serialVersionUID = 1L;
    private static final Log    log = LogManagerFactory.get().find(NoopManagementResolver.class);

    public NoopManagementResolver() { super(null, null); }

    public ShutdownType onStartupFailure(
     String aName, HashMap aMainSettings, Throwable t) {

        // A null name or null settings skips the optional check, so such a failure always takes
        // the fatal path below.
        if (aName != null && aMainSettings != null && !ConfigurableCls.isMandatory(aMainSettings)) {
            if (log.canLogError())
                log.error(Msg.def.get(Msg.expStartSvcCN, aName), t);
            return ShutdownType.noneCN;
        } 

        if (log.canLogFatal())
            if( aName == null )
                log.fatal( t.getLocalizedMessage(), t );
            else
                log.fatal(Msg.def.get(Msg.expStartSvcCN, aName), t);

        return ShutdownType.noopCN;
    }

    public boolean stopServer( String action, ShutdownType type, AppServerInfo appSrvInfo)
    {
        if( appSrvInfo != null ) {
            // The type argument is not passed on; noopCN is sent in its place, with null for the
            // last two arguments.
            return appSrvInfo.stopServer( action, ShutdownType.noopCN, null, null );
        } 
        else return false;
    }
}
