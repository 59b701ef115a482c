package mellano.epi.management;

import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.AppConfigUrlResolver;
import mellano.epi.configuration.ConfigUtility;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.intermediate.AppServer;
import mellano.epi.management.intermediate.Dependency;
import mellano.epi.management.intermediate.DependencyListType;
import mellano.epi.management.intermediate.Deployment;
import mellano.epi.management.intermediate.DeploymentListType;
import mellano.epi.management.intermediate.EpiApplication;
import mellano.epi.management.intermediate.Node;
import mellano.epi.management.intermediate.Property;
import mellano.epi.management.intermediate.PropertyListType;
import mellano.epi.management.intermediate.Service;
import mellano.epi.management.intermediate.Utility;
import mellano.epi.management.services.XmlHelper;
import mellano.epi.util.TypedCollection;
import mellano.epi.util.params.StringHolder;
import mellano.epi.xml.EpiInternalGrammarManagerCls;
import mellano.epi.xml.IllegalValueException;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/** Implementation of ConfReader for the 2.0 management file.
 *<br>
 *<br>Used in two roles:<br>
 * EPI layer (Assembly Implementation) and user (sanity or EPI invocation)<br>
 * descr: Encapsulates EPI Configuration and provides services to other parts of the EPI which need
 * Configuration data.
 */
public class ConfReader_2_0 extends AbstractConfReader
{
    private static final Log s_Log = LogManagerFactory.get().find(ConfReader_2_0.class);
    /**
     * Default multicast host. It is replaced only when a registry service that is not in local
     * mode supplies a non-blank multicastHost while its settings are read.
     */
    private String multicastHost = "234.123.234.1";

    /**
     * Builds a new grammar manager with an empty parameter map on every call, then registers and
     * starts it.
     */
    private static void startEpiInternalXmlGrammarManager() throws ManagementException
    {
        // Initialize and start the xml grammar manager
        EpiInternalGrammarManagerCls mgr = new EpiInternalGrammarManagerCls(new HashMap());
        mgr.register();
        mgr.startService();
    }

    /**
     * Starts the internal xml grammar manager.
     */
    public void initializeEnvironment() throws ManagementException
    {
        // Per the interface contract, this runs right after construction and before any
        // configuration is loaded.
        startEpiInternalXmlGrammarManager();
    }

    /** Initializes ConfReader with the URL of EPI configuration file.
     */
    public void loadAppConfiguration(String apmXmlUrl) throws ManagementException
    {
        String actualApmXmlUrl = apmXmlUrl;
        AppConfigUrlResolver matchingResolver = ConfigUtility.findMatchingResolver(apmXmlUrl);
        // Without a resolver that accepts the URL there is no way to open it, so loading stops
        // here with expUrlNotRecognizedCN.
        if (matchingResolver == null)
        {
            String msg = Msg.def.get(Msg.expUrlNotRecognizedCN, apmXmlUrl);
            throw new ManagementException(msg);
        }

        s_Log.info(Msg.def.get(Msg.infConfigUsageCN, apmXmlUrl));

        // The resolver may rewrite the location into the holder. The rewritten value is only
        // logged; parsing and the debug path keep using the URL as given.
        StringHolder newUrl = new StringHolder(); 
        InputStream stream = matchingResolver.openInputStream(apmXmlUrl, newUrl);
        actualApmXmlUrl = newUrl.value;
        if (!actualApmXmlUrl.equals(apmXmlUrl))
        {
            s_Log.info(Msg.def.get(Msg.infActualConfigUsageCN, actualApmXmlUrl));
        }

        // This only adds an informational log line for URLs ending in "/epi.xml". It is tested
        // against the given URL, not the resolved one, and does not change how the file is parsed.
        Pattern p = Pattern.compile("^(.*)/epi.xml$");
        Matcher m = p.matcher(apmXmlUrl);

        if (m.matches())
        {
            s_Log.info(Msg.def.get(Msg.infBadConfigUsageCN, apmXmlUrl));
        }

        InputSource sourceFile = new InputSource(stream);
        // The original URL and the resolver are passed on so debug mode can open the file a second
        // time. The first stream is consumed by the main parse.
        try
        {
            parseXml(sourceFile, apmXmlUrl, matchingResolver);
        }
        finally
        {
            closeStream(stream);
        }
    }

    private void parseXml(InputSource sourceFile, String apmXmlUrl, AppConfigUrlResolver resolver)
    throws ManagementException
    {

        try
        {
            // for debugging purposes
            if (isDebugMode())
            {
                PrintStream debugPS = getDebugPrintStream();
                // Validation reads its own stream. Its errors are only printed, numbered from 1
                // (e.g. "Xml error # 2 of 3"), and never stop the parse that follows.
                InputStream stream = resolver.openInputStream(apmXmlUrl, new StringHolder());
                InputSource inputSrc = new InputSource(stream);
                Collection errors = Utility.validateEpiXml(inputSrc);
                closeStream(stream);

                int numErrors = errors.size();
                int c = 1;
                for (Iterator i = errors.iterator(); i.hasNext();)
                {
                    Throwable err = (Throwable)i.next();
                    debugPS.println("Xml error # " + c + " of " + numErrors + " :");
                    err.printStackTrace(debugPS);
                    ++c;
                }
            }

            // The root object is replaced only when parsing returns normally.
            setRootConfigObject(Utility.parseEpiXml(sourceFile));
        }
        catch (Exception e)
        {
            // Every failure, including one in debug-only validation, is rethrown as a
            // ManagementException carrying the cause.
            throw new ManagementException(e.getMessage(), e);
        }
    }

    /** Prints out a beautified view of the configuration
    * @param ps Stream on which to print out the configuration
    */
    public void printConfiguration(PrintStream ps, Object obj)
    {
        if (ps == null)
        {
            throw new EpiIllegalArgumentException("ps is NULL");
        }

        try
        {
            // obj must be an EpiApplication. Only IllegalValueException is caught, and its trace
            // goes to the same stream.
            Utility.writeEpiXml((EpiApplication)obj, ps);
        }
        catch (IllegalValueException e)
        {
            e.printStackTrace(ps);
        }
    }

    /**
     * Traverses the application service list
     * and computes all the settings per service. These settings 
     * represent all the configurable information per service, including the 
     * local behavior, the dependency management and so on - i.e. everything 
     * under serviceSettings tab.
     *
     * @param nodeObj EPI Node (EpiApplication.Node)
     * @return List list of service settings for a given node
     */
    protected List getServiceSettingsList(Object nodeObj) throws ManagementException
    {
        Node node = (Node)nodeObj;
        List srvcSettings = new ArrayList();
        // Collects the names of services that any enabled service lists as a remote dependency.
        // Duplicates do no harm, because the list is only used for contains().
        List remoteDepList = new ArrayList();

        // firstly iterate over all services we have defined and build a remoteDeps list
        List enabledServices = Utility.getEnabledServices((EpiApplication)getRootConfigObject(), (Deployment)getApmDeployment(), node, (AppServer)getApmAppServer());
        for(int i=0;i<enabledServices.size();i++)
        {
            Service service = (Service)enabledServices.get(i);
			DependencyListType dependencyList = service.getDependencyList();
			if (dependencyList != null) // some services have no defined dependencies
			{
				List tempList = (List)dependencyList.getDependency();
				if (tempList != null && !tempList.isEmpty())
				{
					for(int depIndex=0;depIndex<tempList.size();depIndex++)
					{
						Dependency Dependency = (Dependency)tempList.get(depIndex);
						if(Dependency.getIsRemote() == true)
						{
							String serviceName = Dependency.getServiceName();
							remoteDepList.add(serviceName);
						}
					}
				}
			}
        }

        // Second pass over the same services. If A depends remotely on B, A gets remoteDeps=[B]
        // and B gets hasRemoteDeps=TRUE.
        for(int i=0;i<enabledServices.size();i++)
        {
            Service service = (Service)enabledServices.get(i);
            Map settings = getServiceSettingsForNode(service, node);
            // A service whose settings map is null is left out of the result.
            if (settings != null)
            {
            	// Add dependency info to service settings map
            	DependencyListType dependencyList = service.getDependencyList();
            	if (dependencyList != null) // some services have no defined dependencies
            	{
                	List depList = (List)dependencyList.getDependency();
                	List dependentServiceNames = new ArrayList(depList.size());
                	for (Iterator depIter = depList.iterator(); depIter.hasNext();)
                	{
                    	Dependency currentDependency = (Dependency)depIter.next();
                    	if(currentDependency.getIsRemote() == true)
                    	{
                        	dependentServiceNames.add(currentDependency.getServiceName());
                    	}
                	}
                	// This is set whenever a dependency list exists, so a service with only local
                	// dependencies gets an empty list. It is absent when there is no list at all.
                	settings.put("remoteDeps", dependentServiceNames);
            	}

            	// update services settings if the service has remote deps
            	if(remoteDepList.contains(service.getName()))
            	{
                	settings.put("hasRemoteDeps", Boolean.TRUE);
            	}
            	srvcSettings.add(settings);
            }
        }
        return srvcSettings;
    }

    /**
     * Returns the map of service configurable settings.
     **/
    protected Map getServiceSettingsForNode(Service service, Node node) throws ManagementException
    {
        Map serviceSettings = Utility.getServiceSettings((EpiApplication)getRootConfigObject(), (Deployment)getApmDeployment(), node, (AppServer)getApmAppServer(), service);

        // Only registry services have side effects here: they set this reader's group port and
        // multicast host. The method runs once per enabled service, so the last registry service
        // processed wins.
        if (service.getIsRegistry())
        {
            try
            {
                Boolean localMode = (Boolean)serviceSettings.get("localMode");

                // A missing localMode counts as not local, so groupPort becomes mandatory.
                if ((localMode == null) || !localMode.booleanValue())
                {
                    Integer groupPortInt = (Integer)serviceSettings.get("groupPort");
                    if (groupPortInt == null)
                    {
                        throw new ManagementException(Msg.def.get(Msg.expNullArgCN, service.getName() + ".groupPort"));
                    }

                    setAppGroupPort(groupPortInt.intValue());

                    String hostName = (String)serviceSettings.get("multicastHost");
                    if (hostName != null)
                    {
                        hostName = hostName.trim();
                        // A blank host keeps the previous value.
                        if (hostName.length() > 0)
                        {
                            this.multicastHost = hostName;
                        }
                    }
                }
            }
            catch (NumberFormatException e)
            {
                throw new ManagementException(Msg.def.get(Msg.errInvalidAppConfigCN, service.getName(), "groupPort"), e);
            }
        }
        return serviceSettings;
    }

    /**
     * 
     * This  method is intended to be used directly by code nodes
     * @return application description from the management config
     * @throws ManagementException
     */
    public String getAppDescription() throws ManagementException
    {
        Deployment activeDeployment = getActiveDeployment();
        if (activeDeployment == null)
        {
            throw new ManagementException(Msg.def.get(Msg.expNoAppLoadedCN));
        }
        return activeDeployment.getDescription();
    }

    /**
     * Accesses multicast host name from the configuration. 
     * This is for administration (management) support, when for
     * administration application it is needed to join multicast group
     * of the application being modified.
     * @return multicast host name
     * @throws ManagementException
     */
    public String getMulticastHost() throws ManagementException
    {
        return multicastHost;
    }

    /**
     * 
     * This  method is intended to be used directly by code nodes
     * @return application name from the management config
     * @throws ManagementException
     */
    public String getAppName() throws ManagementException
    {

        EpiApplication apmApp = (EpiApplication)getRootConfigObject();
        if (apmApp == null)
        {
            throw new ManagementException(Msg.def.get(Msg.expNoAppLoadedCN));
        }
        return apmApp.getTitle();
    }

    protected Deployment getActiveDeployment()
    {
        return (Deployment)getApmDeployment();
    }

    /**
     * sets the currently active AppServer
     * 
     * @param appServerName
     * @throws ManagementException
     */
    protected void setAppServer(String appServerName) throws ManagementException
    {
        // Allows taxonomies
        String detectedAppServerId = detectAppServerId(appServerName);
        AppServer appServer = Utility.findAppServer((EpiApplication)getRootConfigObject(), detectedAppServerId);
        if (appServer == null)
        {
            // The message reads the active deployment's name, so setDeployment must already have
            // run.
            throw new ManagementException(Msg.def.get(Msg.expDepAppServerNotFoundCN, detectedAppServerId,
                    getActiveDeployment().getName()));
        }

        setApmAppServer(appServer);
        
        // initialize the appServerInfoClass
        Map settings = new HashMap(3);
        PropertyListType propListType  = appServer.getAppConfigPropertyList();
        if (propListType != null)
        {
            TypedCollection properties = propListType.getProperty();
            if (properties != null)
            {
            	for (java.util.Iterator i = properties.iterator(); i.hasNext();)
            	{
            		Property property = (Property)i.next();
            		String propertyDefaultValue = property.getDefaultValue();
            		Object serviceValueObject;
            		if (propertyDefaultValue == null || propertyDefaultValue.length() == 0)
            		{
            			serviceValueObject = null;
            		}
            		else
            		{
            			serviceValueObject = XmlHelper.getSingleObjectValue(property.getType(), propertyDefaultValue);
            		}
            		settings.put(property.getName(), serviceValueObject);

            	}
            }
        }
        
        // The app server is already set, so the info class lookup below can read it.
        this.initializeAppServerInfoClass(settings);
    }
    
    protected String getAppServerInfoClass()
    {
    	AppServer apmAppServer = (AppServer) getApmAppServer();
    	// Valid only after setAppServer has succeeded.
    	return apmAppServer.getInfoClass();
    }

    /**
     * Sets the currently active deployment
     * 
     * @param deploymentName
     * @throws ManagementException
     */
    protected void setDeployment(String deploymentName) throws ManagementException
    {
        if (deploymentName == null)
        {
            throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "deploymentName"));
        }
        TypedCollection deployments = null;
        EpiApplication apmApp = (EpiApplication)getRootConfigObject();
        // Requires a loaded configuration. The root object is dereferenced without a check.
        DeploymentListType dlt = apmApp.getDeploymentList();
        if (dlt != null)
        {
            deployments = dlt.getDeployment();
        }
        if ((deployments == null) || (deployments.isEmpty()))
        {
            throw new ManagementException(Msg.def.get(Msg.expDeploymentNotFoundCN, deploymentName));
        }
    
        Deployment exactMatch = null;
        Deployment bestMatch = null;
        // Names are compared case-sensitively. An exact match wins and ends the scan; otherwise
        // the last "Generic" deployment seen is kept.
        for (java.util.Iterator i = deployments.iterator(); i.hasNext();)
        {
            Deployment deployment = (Deployment)i.next();
            if (deploymentName.compareTo(deployment.getName()) == 0)
            {
                exactMatch = deployment;
                break;
            }
            else if ("Generic".compareTo(deployment.getName()) == 0)
            {
                bestMatch = deployment;
            }
        }
        if (exactMatch != null)
        {
            bestMatch = exactMatch;
        }
    
        // If there is no match and no Generic deployment, a lone deployment is accepted. For
        // example, ["Prod"] with "Test" picks Prod, while ["Prod","QA"] with "Test" fails with
        // expDeploymentNotFoundCN.
        if (bestMatch == null)
        {
            int dSize = deployments.size();
            if (dSize != 1)
            {
                throw new ManagementException(Msg.def.get(Msg.expDeploymentNotFoundCN, deploymentName));
            }
            for (java.util.Iterator i = deployments.iterator(); i.hasNext();)
            {
                bestMatch = (Deployment)i.next();
                break;
            }
        }
    
        setApmDeployment(bestMatch);
    }

    /**
     * Sets the node to be used when returning ServiceSettings
     * 
     * @param appServerNodeName
     * @throws ManagementException
     */
    public void setNode(String appServerNodeName) throws ManagementException
    {
        // Allow for taxonomies (wildcards)
        EpiApplication apmApp = (EpiApplication)getRootConfigObject();
    
        // Fallback order: exact node name, then a regex match from the patterns registered by
        // initRE, then the Generic node. If none is found, an exception is thrown and the node
        // stays null.
        setApmNode(Utility.findNode(apmApp, appServerNodeName));
        if (getApmNode() == null)
        {
            setApmNode(getMatchingNode(appServerNodeName));
        }
    
        if (getApmNode() == null)
        {
            setApmNode(Utility.findGenericNode(apmApp));
        }
        if (getApmNode() == null)
        {
            throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "Node[Generic]"));
        }
    }

    /**
     * Used for initializing RegExp recognition.
     */
    protected void initRE() throws ManagementException
    {
        TypedCollection possibleNodeList = getPossibleNodeList();
        for (Iterator i = possibleNodeList.iterator(); i.hasNext();)
        {
            Object node = i.next();
            // Registers each node's include and exclude patterns so getMatchingNode can resolve
            // names that have no exact entry.
            registerRegexp(node, ((Node)node).getIncludeRegExp(), ((Node)node).getExcludeRegExp());
        }
    }

    /**
     * This method should not be used prior to the application_loads message.
     * 
     * @return the name of the active deployment
     */
    public String getConfigDeploymentName()
    {
        Deployment apmDeployment = (Deployment)getApmDeployment();
        if (apmDeployment == null)
        {
            // Returns the unknownCN text instead of null until a deployment is set; the two getters below
            // do the same.
            return Msg.def.get(Msg.unknownCN);
        }
    
        return apmDeployment.getName();
    }

    public String getConfigAppServerName()
    {
        AppServer apmAppServer = (AppServer)getApmAppServer();
        if (apmAppServer == null)
        {
            return Msg.def.get(Msg.unknownCN);
        }
    
        return apmAppServer.getName();
    }

    /**
     * Returns the real machine node name
     */
    public String getConfigNodeName()
    {
        if (getApmNode() == null)
        {
            return Msg.def.get(Msg.unknownCN);
        }
    
        return getApmNodeName(getApmNode());
    }

    protected String getApmNodeName(Object apmNode)
    {
        return ((Node)apmNode).getName();
    }

    protected TypedCollection getPossibleNodeList()
    {
        EpiApplication apmApp = (EpiApplication)getRootConfigObject();
        return apmApp.getNodeList().getNode();
    }
    
    
    public void setApmConfig(AppConfig appConfig) {
        setAppServerName(appConfig.getAppServerId());
        setDeploymentName(appConfig.getDeploymentId());
    }
}
