package mellano.epi.management.jsp;

import mellano.epi.management.services.AgentContext;
import mellano.epi.management.services.ApplicationContext;

import javax.servlet.http.HttpServletRequest;

public class DispNode
{
    private String appId, agentId;
    private ApplicationContext appCtx;
    private AgentContext agentCtx;
    private StringBuffer nodeUrl = new StringBuffer();

    //----------------------------------------------------------------------------------
    /**
     * Called before displaing the page. Performs all the constructor job plus:
     * 1.Prepare the start of the URL to the agent as string buffer.
     * @throws JspManagementException
     */
    public void init(JspHelper jspHelper, HttpServletRequest request) throws JspManagementException
    {
        //1st get the parameters
        this.appId = request.getParameter("App");
        this.agentId = request.getParameter("Agent");
        //resolve the contexts from the parameters.
        this.appCtx = jspHelper.getApplication(this.appId);
        this.agentCtx = jspHelper.getAgent(this.agentId);
        // prepare the object URL.
        //this will be the URL to get the details
        this.nodeUrl.append("?App=");
        this.nodeUrl.append(this.appId);
        this.nodeUrl.append("&Agent=");
        this.nodeUrl.append(this.agentId);
    }

    //----------------------------------------------------------------------------------
    /**
     * get the string buffer containing the start of the agent URL. The URL is build by the caller.
     * @return StringBuffer
     */
    public StringBuffer getNodeUrl() {
        return this.nodeUrl;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the application name.
     * @return String
     */
    public String getAppName()
    {
        return appCtx.getAppName();
    }

    //----------------------------------------------------------------------------------
    /**
     * Get the agent name
     * @return String
     */
    public String getNodeName()
    {
        return agentCtx.getName();
    }

    //----------------------------------------------------------------------------------
    /**
     * get startup time of the application.
     * @return String
     */
    public String getAppStartupTime()
    {
        return agentCtx.getStarupDate().toString();
    }

    //----------------------------------------------------------------------------------
    /**
     * Get the name of the server machine.
     * @return String
     */
    public String getServerName()
    {
        return agentCtx.getAgentHostNameByString();
    }

    //----------------------------------------------------------------------------------
    /**
     * Return the application sevrer name
     * @return String
     * @throws JspManagementException
     */
    public String getAppserver() throws JspManagementException
    {
        return this.agentCtx.getAppserverName();
    }
}
