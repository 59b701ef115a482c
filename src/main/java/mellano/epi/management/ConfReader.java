package mellano.epi.management;

import mellano.epi.configuration.AppConfig;

import java.util.ArrayList;

/**
 * Provides access to data stored in the configuration.
 *<br>
 *<br>Supports two user taxonomies: Builtin Node and Custom Node. 
 *<br>
 *<br>Used in two roles:<br>
 * EPI layer (Assembly Implementation) and user (sanity or EPI invocation)<br>
 * descr: Encapsulates EPI Configuration and provides services to other parts of the EPI which need
 * Configuration data.
 */
public interface ConfReader
{

    /**
     * This method should not be used prior to the application_loads message.
     * @return APP_SERVER_NAME property from the management configuration
     */
	public abstract String getConfigAppServerName();

    /**
     * This method should not be used prior to the application_loads message.
     * @return APP_DEPLOYMENT_NAME property from the management configuration
     */
	public abstract String getConfigDeploymentName();

    /**
     * This method should not be used prior to the application_loads message.
     * @return the given node name from the management configuration if it reconciles with APP_SERVER_NAME, 
     *         otherwise returns the Generic node name from the management configuration
     */
	public abstract String getConfigNodeName();

    /** 
     *  Initializes ConfReader with the URL of EPI configuration file.
     * The xml file path is passed in Server Name key name "APM_XML_PATH"
     * @param apmXmlUrl URL of Configuration file or a particular URL Resolver specific value
     */
	public abstract void loadAppConfiguration(String apmXmlUrl) throws ManagementException;

    /** 
     *  This method should not be used prior to the application_loads message.
     * 
     * Returns the real machine node name or Generic node name if EndPoint for this Node not found
     * @param name appServerNodeName
     * @return node name or 'Generic'
     */
	public abstract String getConfNodeName(String name);

    /** 
     * Sets the node to be used when returning ServiceSettings
     * @param appServerNodeName
     * @exception ManagementException Occurs if node name cannot be found.
     */
	public abstract void setNode(String appServerNodeName) throws ManagementException;

    /** 
     * Sets the App Server to be used when returning ServiceSettings
     * @param appServerName
     */
	public abstract void setAppServerName(String appServerName);

    /** 
     * Sets the deployment environment to be used when returning ServiceSettings
     * @param deploymentName
     */
	public abstract void setDeploymentName(String deploymentName);

    /** 
     * This one is the main one for the Service and IIOP stubs (e.g. EPI proxies) to access
     * their service settings. Should be called after all the setter methods specifying
     * node and appserver and deployment environment
     * @return a List (Collection of ServiceSettings)
     * @param endPointName
     * @param appServerName
     * @exception ManagementException 
     */
	public abstract ArrayList getAllServiceSettings(String endPointName, String appServerName) throws ManagementException;

    /**
     * 
     * This  method is intended to be used directly by code nodes
     * @return application description from the management config
     * @exception ManagementException 
     */
	public abstract String getAppDescription() throws ManagementException;

    /**
     * Accesses multicast port number from the configuration. 
     * This is for administration (management) support, when for
     * administration application it is needed to join multicast group
     * of the application being modified.
     * @return multicast port number
     * @throws ManagementException
     */
	public abstract int getAppGroupPort() throws ManagementException;
    /**
     * 
     * Accesses multicast host name from the configuration. 
     * This is for administration (management) support, when for
     * administration application it is needed to join multicast group
     * of the application being modified.
     * @return multicast host name
     * @throws ManagementException
     */
	public abstract String getMulticastHost() throws ManagementException;
    
    /**
    * This method is intended to be used directly by code nodes
    * @return application name from the management configuration
    * @throws ManagementException
    */
    public String getAppName() throws ManagementException;

	/**
     * Simple initialization of an environment for reading a management configuration.
     * Must be called right after construction.
     * @throws ManagementException
     */
    void initializeEnvironment() throws ManagementException;


    /**
     * Hands the reader the names it should later resolve. In ConfReader_2_0 this only forwards the
     * configuration's app server id to setAppServerName and its deployment id to
     * setDeploymentName; the deployment, app server and node objects are not looked up here.
     * appConfig must not be null, because both ids are read from it.
     */
    public abstract void setApmConfig(AppConfig appConfig);

}
