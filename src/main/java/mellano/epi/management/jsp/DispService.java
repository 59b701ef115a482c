package mellano.epi.management.jsp;

import mellano.epi.error.SingletonNotSetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.services.AgentContext;
import mellano.epi.management.services.ApplicationContext;
import mellano.epi.management.services.Msg;
import mellano.epi.management.services.Registry;
import mellano.epi.management.services.RegistryFactory;
import mellano.epi.management.services.RegistryRequest;
import mellano.epi.management.services.RegistrySecurity;
import mellano.epi.management.services.ServiceAttribute;
import mellano.epi.management.services.ServiceContext;
import mellano.epi.management.services.ServiceOperation;
import mellano.epi.security.AuthenticationData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class for the display service JSP.
 */
public class DispService
{
    private static Log log = LogManagerFactory.get().find(RegistrySecurity.class);
    private String appId = null;
    private String serviceId = null;
    private String agentId = null;
    private boolean showMethods;
    private ApplicationContext appCtx= null;
    private ServiceContext servCtx= null;
    private AgentContext agentCtx= null;
    private AgentContext[] agents= null;
    private StringBuffer svcUrl = new StringBuffer();
    private String svcUrlNoAgent = null;
    private String svcUrlNoMethod = null;
    private RegistryRequest.GetServiceInfoReply reply = null;
    private HttpServletRequest theRequest = null;
    private RegistrySecurity registrySec = null;

    // -----------------------------------------------------------------------
    /**
     * Called before displaing the page. Performs all the constructor job plus:
     * 1.Prepare the start of the URL to the service as string buffer.
     * 2. Set the registry security object if not already set.
     * @throws JspManagementException
     */
    public void init(JspHelper jspHelper, HttpServletRequest request) throws JspManagementException
    {
        this.theRequest = request;
        //1st get the parameters
        this.appId = request.getParameter("App");
        this.serviceId = request.getParameter("Service");
        this.agentId = request.getParameter("Agent");
        this.showMethods = request.getParameter("ShowMethods") != null;
		
        //resolve the contexts from the parameters.
        this.appCtx = jspHelper.getApplication(this.appId);
        this.servCtx = jspHelper.getService(this.appId,this.serviceId);
        this.agentCtx = jspHelper.getAgent(this.agentId);
        this.agents = this.servCtx.getAgents();
        this.reply = null;
        // prepare the object URL, at this point without agent name.
        //this will be the URL to get the details
        this.svcUrl.append("?App=");
        this.svcUrl.append(this.appId);
        this.svcUrl.append("&Service=");
        this.svcUrl.append(this.serviceId);
        this.svcUrlNoAgent = svcUrl.toString();
        this.svcUrl.append("&Agent=");
        this.svcUrl.append(this.agentId);
        this.svcUrlNoMethod = svcUrl.toString();
        if(this.showMethods)
        {
            this.svcUrl.append("&ShowMethods=1");
            this.svcUrlNoAgent += "&ShowMethods=1";
        }
        //set the registry security object if not already set.
        if(registrySec == null && RegistryFactory.isActive())
        {
            try
            {
                Registry registry = RegistryFactory.get();
                this.registrySec = registry.getRegistrySecurity();
            }
            catch(SingletonNotSetException e)
            {
                throw new JspManagementException(Msg.def.get(Msg.expNoRegistrySvcCN), e,null);
            }
        }
    }

    //----------------------------------------------------------------------------------
    /**
     * Send to the registry requests to get service's operation and attribute from the agent.
     * The function updates the reply field.
     * @throws JspManagementException
     */
    public void issueGetSvcInfo(AuthenticationData ad) throws JspManagementException
    {
        this.checkRegistry(ad);
        RegistryRequest.GetServiceInfoRequest regReq = new RegistryRequest.GetServiceInfoRequest();
        regReq.serviceName = this.servCtx.getServiceName();
        AgentContext tempAgent = null;
        try
        {
            tempAgent = new AgentContext(this.agentCtx);
            tempAgent.lock();
            tempAgent.send(regReq);
            this.reply = (RegistryRequest.GetServiceInfoReply)tempAgent.receive();
            if(this.reply.isFailed())
            {
                String msg = Msg.def.get(Msg.errReqReplyCN,
                              RegistryRequest.GetServiceInfoReply.class.toString());
                if (log.canLogError()){
                    log.error(msg, reply.getMgmtException());
                }
                throw new JspManagementException(msg, ad);
            }
            //keep only the operations the user is allowed to invoke.
            ArrayList allowedOperations = new ArrayList();
            String serviceName = this.getServiceName();
            for(int i=0;this.reply.serviceOperations != null && i<this.reply.serviceOperations.length;i++){
                if (JspHelper.checkMethodPermissions(registrySec, ad, serviceName,
                                                     this.reply.serviceOperations[i].getName())){
                    allowedOperations.add(this.reply.serviceOperations[i]);
                }
            }
            this.reply.serviceOperations = (ServiceOperation[])allowedOperations.toArray(new ServiceOperation[0]);
        }
        catch(Exception e)
        {
            throw new JspManagementException(e.getLocalizedMessage(), e, ad);
        }
        finally
        {
            if(tempAgent != null)
            {
                tempAgent.unlock();
                tempAgent.closeConnection();
            }
        }
    }

    //----------------------------------------------------------------------------------
    /**
     * look for all attributes in the request and apply their new value.
     * throws JspManagementException if new value is invalid or for other problems.
     * @throws JspManagementException
     */
    public void issueApplyAttrib(AuthenticationData ad) throws JspManagementException
    {
        String serviceName = this.getServiceName();
        if (!JspHelper.checkMethodPermissions(registrySec, ad, serviceName, "ApplyAll")){
            String user = ad==null ? "unknown" : ad.getLoginData().getUserName();
            throw new JspManagementException(Msg.def.get(Msg.expNoAccessMethodCN,
                    user, serviceName, "ApplyAll"), ad);
        }
        if(RegistrySecurity.log.canLogInfo()){
            String msg = Msg.def.get(Msg.infoApplyAttributeCN, serviceName);
            RegistrySecurity.logInfo(msg, ad);
        }
        int attribCount = Integer.parseInt(this.theRequest.getParameter("AttribCount"));
        String applyAllParam = this.theRequest.getParameter("ApplyAll");
        AgentContext[] agents;                  //the list of agents to apply the new values.
        if(applyAllParam != null && applyAllParam.compareTo("y")==0)
        {
            //apply to all agent
            agents = this.servCtx.getAgents();
        }
        else
        {
            //apply only to this agent
            agents = new AgentContext[1];
            agents[0] = this.agentCtx;
        }
        //build the attributes list from the request
        Set writableNames = this.getWritableAttribNames(ad);
        ArrayList attributes = new ArrayList();
        String attribName, attribType;
        String[] attribValue;
        for(int i=0;i<attribCount;i++)
        {
            attribName = this.theRequest.getParameter("AttribName"+i);
            if (attribName == null || !writableNames.contains(attribName)){
                String user = ad==null ? "unknown" : ad.getLoginData().getUserName();
                throw new JspManagementException(Msg.def.get(Msg.expNoAccessMethodCN,
                        user, serviceName, String.valueOf(attribName)), ad);
            }
            attribType = this.theRequest.getParameter("AttribType"+i);
            attribValue = new String[1];
            attribValue[0] = this.theRequest.getParameter("AttribValue"+i);
            this.checkNewValue(attribType,attribValue[0],attribName, ad);
            //add the attrib to the list
            ServiceAttribute attrib = new ServiceAttribute(attribName,attribValue,true,attribType);
            attrib.setValue(attribValue);
            attributes.add(attrib);
        }
        RegistryRequest.ApplyAttributeChangesRequest applyRequest = new RegistryRequest.
        ApplyAttributeChangesRequest();
        applyRequest.serviceAttributes = (ServiceAttribute[])
        attributes.toArray(new ServiceAttribute[attributes.size()]);
        applyRequest.serviceName = this.servCtx.getServiceName();
        AgentContext tempAgent;
        int max = agents.length;
        for(int i=0;i<max;i++){
            tempAgent = null;
            try
            {
                tempAgent = new AgentContext(agents[i]);
                tempAgent.lock();
                tempAgent.send(applyRequest);
                //check for reponse
                tempAgent.receive();
            }
            catch(Exception e)
            {
                throw new JspManagementException(e.toString(), e, ad);
            }
            finally
            {
                if(tempAgent != null)
                {
                    tempAgent.unlock();
                    tempAgent.closeConnection();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------
    /**
     * Find the method from the request and issue management event to invoke this method.
     * @throws JspManagementException
     * @return String[] - the return from the method
     */
    public String[] issueInvoke(AuthenticationData ad) throws JspManagementException
    {
        String methodName = this.theRequest.getParameter("Method");
        String returnType = this.theRequest.getParameter("ReturnType");
        String serviceName = this.getServiceName();
        if (!JspHelper.checkMethodPermissions(registrySec, ad, serviceName, methodName)){
            String user = ad==null ? "unknown" : ad.getLoginData().getUserName();
            throw new JspManagementException(Msg.def.get(Msg.expNoAccessMethodCN,
                    user, serviceName, methodName), ad);
        }
        if(RegistrySecurity.log.canLogInfo()){
            String msg = Msg.def.get(Msg.infoInvokeMethodCN, serviceName, methodName);
            RegistrySecurity.logInfo(msg, ad);
        }
        int paramCount = Integer.parseInt(this.theRequest.getParameter("ParamCount"));
        ArrayList operationsValues = new ArrayList();          //the parameter values
        ArrayList operationTypes = new ArrayList();
        for(int i=0;i<paramCount;i++)
        {
            operationTypes.add(this.theRequest.getParameter("ParamType"+i));
            operationsValues.add(this.theRequest.getParameter("ParamValue"+i));
        }
        ServiceOperation servOper = new ServiceOperation(methodName,returnType,
        (String[])operationTypes.toArray(new String[operationTypes.size()]));
        servOper.setParameterValues((String[])
        operationsValues.toArray(new String[operationsValues.size()]));
        RegistryRequest.InvokeOperationRequest invokeReq = new RegistryRequest.
        InvokeOperationRequest();
        invokeReq.serviceName = this.servCtx.getServiceName();
        invokeReq.serviceOperation = servOper;
        RegistryRequest.InvokeOperationReply reply = null;
        AgentContext tempAgent = null;
        try
        {
            tempAgent = new AgentContext(this.agentCtx);
            tempAgent.lock();
            tempAgent.send(invokeReq);
            //check for reponse
            reply = (RegistryRequest.InvokeOperationReply)tempAgent.receive();
        }
        catch(Exception e)
        {
            throw new JspManagementException(e.toString(), e, ad);
        }
        finally
        {
            if(tempAgent != null)
            {
                tempAgent.unlock();
                tempAgent.closeConnection();
            }
        }
        String[] returnStr;
        if(reply.isFailed())
        {
            //resulted from server exception
            returnStr = new String[1];
            returnStr[0] = reply.getMgmtException().toString();
        }
        else
        {
            //normal return
            returnStr = reply.operationReturn;
        }
        return returnStr;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the application id of the serice used on this object
     * @return String
     */
    public String getAppId()
    {
        return appId;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the service id of the service used on this object
     * @return String
     */
    public String getServiceId()
    {
        return serviceId;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the agent used on this object
     * @return String
     */
    public String getAgentId()
    {
        return agentId;
    }

    //----------------------------------------------------------------------------------
    /**
     * get indication to the caller if to show the operation or not.
     * when false - the method and its field will be hidden.
     * @return boolean
     */
    public boolean isShowMethods()
    {
        return showMethods;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the string buffer containing the start of the service URL. The URL is build by the caller.
     * @return StringBuffer
     */
    public StringBuffer getSvcUrl()
    {
        return this.svcUrl;
    }

    //----------------------------------------------------------------------------------
    /**
     * Takes the basic URL and add the agent index info to the URL. used to jump to other agents
     * for the same service.
     * @param agentIndex int - index of agent to jump to
     * @return String
     */
    public String getSvcUrl(int agentIndex)
    {
        return this.svcUrlNoAgent + "&Agent=" + this.agents[agentIndex].getId();
    }

    //----------------------------------------------------------------------------------
    /**
     * get the service URL without the agent parameter.
     * @return String
     */
    public String getSvcUrlNoAgent()
    {
        return this.svcUrlNoAgent;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the service URL with the agent but without the show methods flag.
     * @return String
     */
    public String getSvcUrlNoMethod()
    {
        return this.svcUrlNoMethod;
    }

    //----------------------------------------------------------------------------------
    /**
     * get application name
     * @return String
     */
    public String getAppName() {
        return this.appCtx.getAppName();
    }

    //----------------------------------------------------------------------------------
    /**
     * get the service name.
     * @return String
     */
    public String getServiceName()
    {
        return this.servCtx.getServiceName();
    }

    //----------------------------------------------------------------------------------
    /**
     * Get the agent name
     * @return String
     */
    public String getAgentName()
    {
        return agentCtx.getName()+":"+agentCtx.getAgentHostNameByString();
    }

    //----------------------------------------------------------------------------------
    /**
     * get the agent name by index - used when outsputting list of agents
     * @param agentIndex int - index of agent to get name of.
     * @return String
     */
    public String getAgentName(int agentIndex)
    {
        return this.agents[agentIndex].getName()+":"+this.agents[agentIndex].getAgentHostNameByString();
    }

    //----------------------------------------------------------------------------------
    /**
     * get the number of agents that support this service
     * @return int
     */
    public int getNumAgents()
    {
        return this.agents.length;
    }

    //----------------------------------------------------------------------------------
    /**
     * used when generating list of agent options as part of combo box.
     * we need to know if the return index represent the selected agent or not
     * @return boolean
     */
    public boolean isAgentSelected(int agentIndex)
    {
        return this.agents[agentIndex].getId().equals(this.agentCtx.getId());
    }

    //----------------------------------------------------------------------------------
    /**
     * get number of attributes value
     * @return int
     */
    public int getAttribCount()
    {
        if(this.reply.serviceAttributes == null){
            return 0;
        }
        return this.reply.serviceAttributes.length;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the attribute name for a specific attribute
     * @param attribIndex int
     * @return String
     */
    public String getAttribName(int attribIndex)
    {
        return this.reply.serviceAttributes[attribIndex].getAtrName();
    }

    //----------------------------------------------------------------------------------
    /**
     * get the attribute value for a specific attribute
     * @param attribIndex int
     * @return String[] - list of values to this attribute
     */
    public String[] getAttribValue(int attribIndex)
    {
        return this.reply.serviceAttributes[attribIndex].getValue();
    }

    //----------------------------------------------------------------------------------
    /**
     * get the attribute java type for a specific attribute
     * @param attribIndex int
     * @return String
     */
    public String getAttribType(int attribIndex)
    {
        return this.reply.serviceAttributes[attribIndex].getExpectedType();
    }

    //----------------------------------------------------------------------------------
    /**
     * check if a specific attribute is writable
     * @param attribIndex int
     * @return boolean true - if attribute is writable
     */
    public boolean isAttribWritable(int attribIndex)
    {
        return this.reply.serviceAttributes[attribIndex].isWritable();
    }

    //----------------------------------------------------------------------------------
    /**
     * get number of methods for this service.
     * @return int
     */
    public int getMethodCount()
    {
        if(this.reply.serviceOperations == null){
            return 0;
        }
        return this.reply.serviceOperations.length;
    }

    //----------------------------------------------------------------------------------
    /**
     * Get number of parameter for a method
     * @param methodIndex int index of method
     * @return int
     */
    public int getParamCount(int methodIndex)
    {
        return this.reply.serviceOperations[methodIndex].getParameterTypes().length;
    }

    //----------------------------------------------------------------------------------
    /**
     * Get value of a method parameter.
     * @param methodIndex int index of method
     * @param param int index of parameter
     * @return String
     */
    public String getParamValue(int methodIndex, int param)
    {
        return this.reply.serviceOperations[methodIndex].getParameterValues()[param];
    }

    //----------------------------------------------------------------------------------
    /**
     * Get type of a method parameter.
     * @param methodIndex int index of method
     * @param param int index of parameter
     * @return String
     */
    public String getParamType(int methodIndex, int param)
    {
        return this.reply.serviceOperations[methodIndex].getParameterTypes()[param];
    }

    //----------------------------------------------------------------------------------
    /**
     * This is used to tell JSP if the param is of type boolean.
     * @param methodIndex int index of method
     * @param param int index of parameter
     * @return boolean
     */
    public boolean isParamBoolean(int methodIndex, int param)
    {
        return this.getTypeDisplayName(this.getParamType(methodIndex,param)).compareTo("boolean")
        ==0;
    }

    //----------------------------------------------------------------------------------
    /**
     * get the method name.
     * @param methodIndex int index of method
     * @return String
     */
    public String getMethodName(int methodIndex)
    {
        return this.reply.serviceOperations[methodIndex].getName();
    }

    //----------------------------------------------------------------------------------
    /**
     * get the method return type
     * @param methodIndex int index of method
     * @return String
     */
    public String getReturnType(int methodIndex)
    {
        return this.reply.serviceOperations[methodIndex].getReturnType();
    }

    //----------------------------------------------------------------------------------
    /**
     * get the method parameter types separated by commas, empty if no parameters.
     * @param methodIndex int index of method
     * @return String
     */
    public String getParamsString(int methodIndex)
    {
        StringBuffer params = new StringBuffer();
        int paramCount = getParamCount(methodIndex);
        if (paramCount > 0)
        {
            ServiceOperation servOper = this.reply.serviceOperations[methodIndex];
            for (int j=0; j<paramCount; j++)
            {
                params.append(this.getTypeDisplayName(servOper.getParameterTypes()[j]));
                if (j+1<paramCount)
                {
                    params.append(", ");
                }
            }
        }
        return params.toString();
    }

    //----------------------------------------------------------------------------------
    /**
     * Check if a value is valid.
     * @param paramName String
     * @param paramType String
     * @param newValue String
     * @throws JspManagementException
     */
    public void checkNewValue(String paramType, String newValue, String paramName)
    throws JspManagementException{
        this.checkNewValue(paramType, newValue, paramName, null);
    }
    
    //----------------------------------------------------------------------------------
    /**
     * Check if a value is valid.
     * @param paramName String
     * @param paramType String
     * @param newValue String
     * @throws JspManagementException
     */
    public void checkNewValue(String paramType, String newValue, String paramName, AuthenticationData ad)
    throws JspManagementException
    {
        try
        {
            if(paramType.compareTo("int")==0) {
                Integer.parseInt(newValue);
            }
            else if(paramType.compareTo("short")==0) {
                Short.parseShort(newValue);
            }
            else if(paramType.compareTo("float")==0) {
                Float.parseFloat(newValue);
            }
            else if(paramType.compareTo("double")==0) {
                Double.parseDouble(newValue);
            }
            else if(paramType.compareTo("long")==0){
                Long.parseLong(newValue);
            }
            else if(paramType.compareTo("boolean")==0){
                if(!(newValue.compareToIgnoreCase("true") == 0 ||
                   newValue.compareToIgnoreCase("false") == 0))
                    {
                        throw new JspManagementException(mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expClientInvalidArgCN,
                                                         paramName), mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expInvalidArgCN, paramName, newValue)
                                                         , ad);
                    }
                }
                else if(paramType.compareTo("char")==0){
                    if(newValue.length() > 1){
                        throw new JspManagementException(mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expClientInvalidArgCN,
                                                         paramName), mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expInvalidArgCN, paramName, newValue)
                                                         , ad);
                    }
                }
                else if(newValue.length() > 1){
                    this.checkString(newValue, paramName, ad);
                }
            }
            catch(NumberFormatException ex)
            {
                throw new JspManagementException(mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expClientInvalidArgCN,
                        paramName), mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expInvalidArgCN, paramName, newValue)
                        , ex, ad);
            }
        }

    //----------------------------------------------------------------------------------
    /**
     * get a string that represents the java script onSubmit call performing the
     * client side check of the method parameters.
     * @param methodIndex int index of method
     * @return String
     */
    public String getVerifyFuncString(int methodIndex)
    {
        StringBuffer verFunc = new StringBuffer();
        int paramCount = getParamCount(methodIndex);
        if (paramCount > 0)
        {
            ServiceOperation servOper = this.reply.serviceOperations[methodIndex];
            boolean bVerifiedUsed = false;
            String paramValue, paramType, verFuncName;
            verFunc.append("onSubmit=\"return(");
            for (int j=0; j<paramCount; j++)
            {
                verFuncName = null;
                paramValue = "this.ParamValue"+j;
                paramType = this.getTypeDisplayName(servOper.getParameterTypes()[j]);
                if(paramType.compareTo("int")==0) {
                    verFuncName = "checkInt";
                }
                else if(paramType.compareTo("short")==0) {
                    verFuncName = "checkInt";
                }
                else if(paramType.compareTo("float")==0) {
                    verFuncName = "checkNumber";
                }
                else if(paramType.compareTo("double")==0) {
                    verFuncName = "checkNumber";
                }
                else if(paramType.compareTo("long")==0){
                    verFuncName = "checkInt";
                }
                else if(paramType.compareTo("boolean")==0){
                    verFuncName = null;
                }
                else if(paramType.compareTo("char")==0){
                    verFuncName = "checkChar";
                }
                else {
                    verFuncName = "checkBlank";
                }
                if (verFuncName != null)
                {
                    if (bVerifiedUsed)
                    {
                        verFunc.append("&&");
                    }
                    verFunc.append(verFuncName).append("(");
                    verFunc.append(paramValue).append(",");
                    verFunc.append(paramValue).append(".value)");
                    bVerifiedUsed = true;
                }
            }
            if (bVerifiedUsed)
            {
                verFunc.append(");\"");
            }
            else
            {
                return "";
            }
        }
        return verFunc.toString();
    }

    //----------------------------------------------------------------------------------
    /**
     * Takes the type name as returned from reg data and change
     * it to more user friendly display names.
     * names java.lang.[primitive_type] -> [primitive_type]
     * other names are not changes. An example of a complex value:
     * [Ljava.lang.String; - array of strings.
     * @param typeName String
     * @return String
     */
    public String getTypeDisplayName(String typeName)
    {
        //if the name start as [L will take the last one as the class
        //reperesentiation and add []
        //simple array are build from simple types.
        if(typeName.charAt(0) != '[')
        {
            return this.getTypeDisplayName2(typeName);
        }
        if (typeName.equals("[I"))
        {
            return "int[]";
        }
        if (typeName.equals("[C"))
        {
            return "char[]";
        }
        if (typeName.equals("[S"))
        {
            return "short[]";
        }
        if (typeName.equals("[Z"))
        {
            return "boolean[]";
        }
        if (typeName.equals("[F"))
        {
            return "float[]";
        }
        if (typeName.equals("[D"))
        {
            return "double[]";
        }
        if (typeName.equals("[J"))
        {
            return "long[]";
        }
        if (typeName.equals("[B"))
        {
            return "byte[]";
        }
        if (typeName.startsWith("[L"))
        {
            //It must a defined array and not a primitive.
            //get the middle name and add []
            return getTypeDisplayName2(typeName.substring(2,typeName.length()-1) + "[]");
        }
        //any other array name is returned unchanged.
        return typeName;
    }

    //----------------------------------------------------------------------------------
    /**
     * call by the jsp to check if the attribute have possible values.
     * if it has the value of enum will build. if not will use edit box.
     * @param attribIndex int index of attribute
     * @return boolean
     */
    public boolean isEnum(int attribIndex)
    {
        return this.reply.serviceAttributes[attribIndex].isEnumType();
    }

    //----------------------------------------------------------------------------------
    /**
     * Check SET attribute security - decide if apply all and apply individual will be
     * sent on the page. This value will be sent to the page so relevant controls are presented.
     * @param ad AuthenticationData
     * @param serviceName String
     * @return boolean
     * @throws JspManagementException
     */
    public boolean checkAttributePermissions(AuthenticationData ad, String serviceName)
    throws JspManagementException{
        this.checkRegistry(ad);
        return this.registrySec.checkAttributePermissions(ad, serviceName);
    }


    //----------------------------------------------------------------------------------
    /**
     * Ask the agent for the service attributes and return the names of the writable ones.
     * @param ad AuthenticationData
     * @return Set
     * @throws JspManagementException
     */
    private Set getWritableAttribNames(AuthenticationData ad) throws JspManagementException
    {
        RegistryRequest.GetServiceInfoRequest regReq = new RegistryRequest.GetServiceInfoRequest();
        regReq.serviceName = this.servCtx.getServiceName();
        Set names = new HashSet();
        AgentContext tempAgent = null;
        try
        {
            tempAgent = new AgentContext(this.agentCtx);
            tempAgent.lock();
            tempAgent.send(regReq);
            RegistryRequest.GetServiceInfoReply infoReply =
                (RegistryRequest.GetServiceInfoReply)tempAgent.receive();
            if(infoReply.isFailed())
            {
                String msg = Msg.def.get(Msg.errReqReplyCN,
                              RegistryRequest.GetServiceInfoReply.class.toString());
                if (log.canLogError()){
                    log.error(msg, infoReply.getMgmtException());
                }
                throw new JspManagementException(msg, ad);
            }
            if(infoReply.serviceAttributes != null)
            {
                for(int i=0;i<infoReply.serviceAttributes.length;i++)
                {
                    if(infoReply.serviceAttributes[i].isWritable())
                    {
                        names.add(infoReply.serviceAttributes[i].getAtrName());
                    }
                }
            }
        }
        catch(JspManagementException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new JspManagementException(e.getLocalizedMessage(), e, ad);
        }
        finally
        {
            if(tempAgent != null)
            {
                tempAgent.unlock();
                tempAgent.closeConnection();
            }
        }
        return names;
    }

    //----------------------------------------------------------------------------------
    /**
     * Removes the java.lang. prefix from a type name, other names are not changed.
     * @param typeName String
     * @return String
     */
    private String getTypeDisplayName2(String typeName)
    {
        String str = "java.lang.";
        if (typeName.startsWith(str))
        {
            return typeName.substring(str.length());
        }
        return typeName;
    }

    //----------------------------------------------------------------------------------
    /**
     * throw exception if registry is not set. Called by the object
     * before calling the management method.
     * @throws JspManagementException
     */
    private void checkRegistry(AuthenticationData ad) throws JspManagementException
    {
        if(this.registrySec == null)
        {
            throw new JspManagementException(Msg.def.get(Msg.expNoRegistrySvcCN), ad);
        }
    }

    //----------------------------------------------------------------------------------
    /**
     * make sure that a String have no '<' or '>' characters.
     * @param newValue String
     * @param paramName String
     * @throws JspManagementException
     */
    public static void checkString(String newValue, String paramName)
    throws JspManagementException{
        checkString(newValue, paramName, null);
    }

    //----------------------------------------------------------------------------------
    /**
     * make sure that a String have no '<' or '>' characters.
     * @param newValue String
     * @param paramName String
     * @throws JspManagementException
     */
    public static void checkString(String newValue, String paramName, AuthenticationData ad)
    throws JspManagementException{
        if(newValue.indexOf('<') != -1){
            throw new JspManagementException(mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expInvalidArgCN,
                    paramName, "&lt;"), ad);
        }
        if(newValue.indexOf('>') != -1){
            throw new JspManagementException(mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expInvalidArgCN,
                    paramName, "&gt;"), ad);
        }
    }
}
