/*
 * Holds one snapshot of the intermediate model's application, deployment, node and application
 * server. All four are set once through the package-private constructor and are then only read
 * through getters. The constructor stores the references as given without copying them. toString
 * builds a diagnostic line from whichever parts are non-null.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.management.intermediate.AppServer;
import mellano.epi.management.intermediate.Deployment;
import mellano.epi.management.intermediate.EpiApplication;
import mellano.epi.management.intermediate.Node;

class ApmConfiguration
{
    //================================================================================
    // Private & protected fields
    //================================================================================
    private EpiApplication m_epiApplication = null;
    private AppServer m_ApmAppServer;
    private Node m_ApmNode;
    private Deployment m_ApmDeployment;

    /**
     * No argument is checked, so any of the four may be null; the getters return them as given and
     * toString skips the null parts.
     */
    ApmConfiguration(EpiApplication app, Deployment dep, Node node, AppServer appServer)
    {
        m_epiApplication = app;
        m_ApmDeployment = dep;
        m_ApmNode = node;
        m_ApmAppServer = appServer;
    }

    //================================================================================
    // publicly visible methods
    //================================================================================

    /**
     *  @return The current apm intermediatemodel's application server.
     */
    public AppServer getAppServer() { return m_ApmAppServer; }

    /**
      *  @return The current apm intermediatemodel's deployment.
     */

    public Deployment getDeployment() { return m_ApmDeployment; }

    /**
     *  @return The current apm intermediatemodel's Node.
     */
    public Node getNode() { return m_ApmNode; }

    /**
     *  @return The current apm intermediatemodel's EpiApplication.
     */
    public EpiApplication getEpiApplication ()
    {
        return m_epiApplication;
    }

    //================================================================================
    // utility methods
    //================================================================================
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Each non-null part adds a label, its quoted name and "; ". For example, title "Demo" and
        // node "n1" with the rest null give "EpiApplication = 'Demo'; Node = 'n1'; ", and all
        // nulls give an empty string. A null title or name is appended as the text null.
        if (m_epiApplication != null)
        {
            buf.append ("EpiApplication = '");
            buf.append (m_epiApplication.getTitle());
            buf.append ("'; ");
        }
        if (m_ApmDeployment != null)
        {
            buf.append ("Deployment = '");
            buf.append (m_ApmDeployment.getName());
            buf.append ("'; ");
        }
        if (m_ApmNode != null)
        {
            buf.append ("Node = '");
            buf.append (m_ApmNode.getName());
            buf.append ("'; ");
        }
        if (m_ApmAppServer != null)
        {
            buf.append ("AppServer = '");
            buf.append (m_ApmAppServer.getName());
            buf.append ("'; ");
        }
        return buf.toString();
    }
}
