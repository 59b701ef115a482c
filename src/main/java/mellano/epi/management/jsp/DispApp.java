package mellano.epi.management.jsp;

import mellano.epi.error.SingletonNotSetException;
import mellano.epi.management.ManagementException;
import mellano.epi.management.services.ApplicationContext;
import mellano.epi.management.services.Msg;
import mellano.epi.management.services.Registry;
import mellano.epi.management.services.RegistryFactory;
import mellano.epi.management.services.RegistrySecurity;
import mellano.epi.security.AuthenticationData;

import javax.servlet.http.HttpServletRequest;

public class DispApp
{
    private String appId = null;
    private ApplicationContext appCtx= null;
    private StringBuffer nodeUrl = new StringBuffer();
    private HttpServletRequest theRequest = null;
    private Registry registry = null;
    private RegistrySecurity registrySec = null;

    //----------------------------------------------------------------------------------
    /**
     * Called before displaing the page. Performs all the constructor job plus:
     * 1.Prepare the start of the URL to the application as string buffer.
     * 2. Set the registry object if not already set.
     * @throws JspManagementException
     */
    public void init(JspHelper jspHelper, HttpServletRequest request) throws JspManagementException
    {
        this.theRequest = request;
        //1st get the parameters
        this.appId = request.getParameter("App");
        //resolve the application context from the parameters.
        this.appCtx = jspHelper.getApplication(this.appId);
        // prepare the object URL, at this point without agent name.
        //this will be the URL to get the details
        this.nodeUrl.append("?App=");
        this.nodeUrl.append(this.appId);
        //set the registry object if not already set.
        if(registry == null && RegistryFactory.isActive())
        {
            try
            {
                this.registry = RegistryFactory.get();
                this.registrySec = this.registry.getRegistrySecurity();
            }
            catch(SingletonNotSetException e)
            {
                throw new JspManagementException(Msg.def.get(Msg.expNoRegistrySvcCN), e,null);
            }
        }
    }

    //----------------------------------------------------------------------------------
    /**
     * get the string buffer containing the start of the application URL. The URL is build by the caller.
     * @return StringBuffer
     */
    public StringBuffer getNodeUrl() {
        return this.nodeUrl;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the application id used on this object
     * @return String
     */
    public String getAppId()
    {
        return appId;
    }

    //----------------------------------------------------------------------------------
    public String getAppName()
    {
        return appCtx.getAppName();
    }

    //----------------------------------------------------------------------------------
    /**
     * shutdown the application
     * @param ad AuthenticationData
     * @return String
     * @exception JspManagementException
     */
    public String shutdown(AuthenticationData ad) throws JspManagementException
    {
        this.checkRegistry(ad);
        String methodName;
        int shutdownType = Integer.parseInt(this.theRequest.getParameter("shutdownType"));
        if (shutdownType == 0){
            methodName = "gracefulShutdown";
        }
        else {
            methodName = "forceShutdown";
        }

        if (!JspHelper.checkMethodPermissions(registrySec, ad, "Registry", methodName)){
            String user = ad==null ? "unknown" : ad.getLoginData().getUserName();
            throw new JspManagementException(Msg.def.get(Msg.expNoAccessMethodCN,
                    user, "Registry", methodName), ad);
        }
        if(RegistrySecurity.log.canLogInfo()){
            String msg = Msg.def.get(Msg.infoInvokeMethodCN, "Registry", methodName);
            RegistrySecurity.logInfo(msg, ad);
        }

        try {
            if (shutdownType == 0) {
                int timeout = Integer.parseInt(this.theRequest.getParameter("timeout"));
                registry.gracefulShutdown(this.appCtx, timeout);
            }
            else {
                registry.forceShutdown(this.appCtx);
            }
        }
        catch (ManagementException e) {
            return e.getLocalizedMessage();
        }
        return Msg.def.get(Msg.strShutdownAppCN, this.getAppName());
    }

    //----------------------------------------------------------------------------------
    /**
     * Check the right to shutdown the application.
     * @param ad AuthenticationData
     * @throws JspManagementException
     * @return boolean
     */
    public boolean canShutdownApplication(AuthenticationData ad) throws JspManagementException
    {
        this.checkRegistry(ad);
        return this.registrySec.canShutdownApplication(ad);
    }

    //----------------------------------------------------------------------------------
    /**
     * throw exception if registry is not set. Called by the object
     * before calling the management method.
     * @throws JspManagementException
     */
    private void checkRegistry(AuthenticationData ad) throws JspManagementException
    {
        if(this.registry == null)
        {
            throw new JspManagementException(Msg.def.get(Msg.expNoRegistrySvcCN), ad);
        }
    }
}
