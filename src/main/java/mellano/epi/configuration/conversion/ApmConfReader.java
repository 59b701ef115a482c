package mellano.epi.configuration.conversion;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.management.ConfReader_2_0;
import mellano.epi.management.ManagementException;
import mellano.epi.management.intermediate.AppServer;
import mellano.epi.management.intermediate.Deployment;
import mellano.epi.management.intermediate.EpiApplication;
import mellano.epi.management.intermediate.Node;
import mellano.epi.xml.EpiInternalGrammarManagerFactory;

import java.util.Map;

/**
 * This reader adds typed getters over ConfReader_2_0 and skips global setup that is already in
 * place.
 */
class ApmConfReader
extends ConfReader_2_0
{
    /**
     * Each getter casts the untyped base result, so a different stored type fails here with
     * ClassCastException.
     */
    public EpiApplication getEpiApplication() { return (EpiApplication)getRootConfigObject(); }
    public Deployment getDeployment() { return (Deployment)getApmDeployment(); }
    public Node getNode() { return (Node)getApmNode(); }
    public AppServer getAppServer() { return (AppServer)getApmAppServer(); }

    /**
     * Initializes the environment only if it has not been set up externally already.
     */
    @Override
    public void initializeEnvironment()
    throws ManagementException
    {
        // if the grammar manager is already set up, don't bother.
        if (!EpiInternalGrammarManagerFactory.isSet())
        {
            // Only the first initialization sets up the shared grammar manager; later readers
            // reuse the existing one.
            super.initializeEnvironment();
        }
    }

    @Override
    protected void initializeAppServerInfoClass( Map settings )
    throws ManagementException
    {
        // if the appserver info class is already set up, don't bother.
        if (!AppServerInfoFactory.isSet())
        {
            // The same rule applies to the app server info class: it is set up once and reused
            // after that.
            super.initializeAppServerInfoClass( settings );
        }
    }
}
