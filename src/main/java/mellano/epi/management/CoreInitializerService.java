/*
 * Initializes the core while it is being constructed. The base class validates the settings, and
 * then the required CoreConfigXpath is resolved to a configuration node, either under this
 * service's own node or, when CoreConfigUrl is given, in configuration loaded from that URL. The
 * resulting accessor goes to initCore.
 */
package mellano.epi.management;

import mellano.core.CoreInitializer;
import mellano.core.config.CNodeAccessor;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.HashMap;

public class CoreInitializerService extends ConfigurableCls implements CoreInitializerServiceMBean
{
    private static final Log log = LogManagerFactory.get().find(
            CoreInitializerService.class);
    public static final String KEY_CORE_CONFIG_XPATH="CoreConfigXpath";
    public static final String KEY_CORE_CONFIG_URL="CoreConfigUrl";

    public CoreInitializerService(HashMap initialSettings)
            throws ManagementException
    {
        super(initialSettings);
        String xpath = (String)initialSettings.get(KEY_CORE_CONFIG_XPATH);
        String urlStr = (String)initialSettings.get(KEY_CORE_CONFIG_URL);
        // A blank or whitespace-only URL counts as absent, so "  " becomes null.
        if(urlStr != null && urlStr.trim().length() == 0) {
            urlStr = null;
        }
        if(xpath == null) {
            throw new ManagementException(Msg.def.get(Msg.expMissingConfigValCN, KEY_CORE_CONFIG_XPATH, getName()));
        }

        CNodeAccessor defaultAccessor = getCNodeAccessor();
        // With no URL, the node must come from this service's own configuration, so a missing
        // default accessor leaves nothing to resolve the xpath against.
        if( defaultAccessor == null && urlStr == null) {
            throw new ManagementException(Msg.def.get(Msg.expMissingConfigValCN, 
                    KEY_CORE_CONFIG_URL, getName()));
        }
        
        CNodeAccessor coreCNodeAccessor = getCNodeAccessor(xpath, urlStr);
        // This call runs inside the constructor, so a subclass override of initCore executes
        // before the subclass's field initializers and constructor body.
        initCore(coreCNodeAccessor);
    }

     /**
      * Initializes the core with the given accessor; subclasses may override it.
      * @param coreCNodeAccessor
      * @throws ManagementException
      */
     protected void initCore(CNodeAccessor coreCNodeAccessor) throws ManagementException
     {        
        try {
            CoreInitializer.initialize(coreCNodeAccessor);
        } catch (Throwable e) {
             throw new ManagementException(Msg.def.get(Msg.errServicesFailedCN, getName()),e);
        }
     }

}
