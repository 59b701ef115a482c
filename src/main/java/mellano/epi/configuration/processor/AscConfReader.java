/*
 * Reads APM configuration from a CNode tree and exposes it through the AbstractConfReader getters.
 * loadAppConfiguration finds the root context node and hands it to setRootConfigObject. It looks
 * first for a node preloaded in the config manager, then for one from a configured
 * ConfigInitializer class, and last for one from ApmAscProcessor. setRootConfigObject stores the
 * root and then, in order, registers the include and exclude regexps of each Nodes child, takes
 * the deployment from the config manager, and selects the matching AppServers entry. setNode later
 * picks the current node, and getServiceSettingsList collects its service settings while copying
 * registry port and multicast host into this reader.
 */
package mellano.epi.configuration.processor;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.ConfigInitializer;
import mellano.epi.configuration.ConfigType;
import mellano.epi.configuration.ConfigUtility;
import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.AbstractConfReader;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.services.Registry;
import mellano.epi.util.ClassUtil;
import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AscConfReader extends AbstractConfReader
  implements  ApmConfigConstants
{
 /**
  * default app group multicast host
  */
  private String                multicastHost                     
                     = "234.123.234.1";

  /**
   * Context-node XPath copied into a freshly built AppConfig when the Bootstrap supplies none; set
   * through setApmConfig or the public setter.
   */
  private String                m_ApmContextNodeXpath               = null;
  /**
   * ConfigInitializer class name; when non-empty, loadAppConfiguration instantiates it through its
   * no-arg constructor before falling back to ApmAscProcessor.
   */
  private String                m_configInitializerClass            = null;

  // Constructors

  public AscConfReader() {
    super();
  }
  
  // Logging-related methods: 

  private static final Log log =
         LogManagerFactory.get().find ( AscConfReader.class);
         
  //--------------------------------------------------
  // Begin XmlConfReader equivalent methods. 
  //--------------------------------------------------

  private static String getStringParam (CNode node, 
        String paramName)
  {
    // Shared lookup for the Name, Title, InfoClass and regex parameters read throughout this
    // reader.
    return CNodeUtility.getRequiredStringParam
                            (node, paramName);
  }


  /**
   * methods below are equvalent to XmlConfReader configuration nodes
   */

  // For the 'Services' node the method returns 'Generic',
  // otherwise the value of the node's 'Name' attribute
  protected String getApmNodeName(Object apmNode) {
    // The argument must be a CNode; any other type raises ClassCastException here.
    CNode node = (CNode)apmNode;
    // The Services child is the generic fallback that setNode picks last, so it is reported as
    // "Generic" rather than by a Name parameter.
    if ("Services".equals(node.getName()))
      return "Generic";
    return getStringParam (node, "Name");
  }  

  // Nodes are taken from the <Nodes> configuration element
  // of the root configuration node.
  // The method returns a list of these nodes
  protected TypedCollection  getPossibleNodeList() {

    // Stays empty, with only an error logged, when the root has no Nodes child.
    TypedList retval = null;

    // Every child of Nodes becomes a candidate whatever its element name; the root must already be
    // set by setRootConfigObject.
    CNode apmNode = (CNode) getRootConfigObject();

    try
    {
      CNode nodesNode = CNodeUtility.requireChildNode(apmNode, "Nodes");

      List nodes = nodesNode.getChildren();
      retval = new TypedList(CNode.class, nodes);
    }
    catch (ConfigException e)
    {
      log.error(Msg.def.get(Msg.msgCantFindCNodeCN, "Nodes"), e);
      // A missing Nodes child is logged, not thrown, so initRE registers nothing and
      // findNodeByExactName finds no match.
      retval = new TypedList(CNode.class, new ArrayList());
    }
    return retval; 
  }
  

  // Application server info class is provided as generic configuration property for
  // the IAppServerInfo interface implementation
  protected String getAppServerInfoClass() {
    // Reads the AppServers entry chosen by setAppServer, so this is only meaningful after
    // setRootConfigObject has run.
    CNode node = (CNode) getApmAppServer();
    return getStringParam (node, "InfoClass");
  }
  

  // Returns the settings maps of the enabled services of the node;
  // registry service settings are applied to this reader first
  protected List getServiceSettingsList (Object node) 
    throws ManagementException 
  {
    List enabledServices = MiscUtility.getServices((CNode)node, true, true);
    // Runs before settings are collected, so the app group port and multicastHost are already
    // updated when the settings maps are returned.
    setRegistryValues(enabledServices, this);

    List srvcSettings = new ArrayList();
    try
    {
      // One settings map per enabled service, in the order MiscUtility returned them; each entry
      // must be an ApmServiceNode.
      for (int i=0; i<enabledServices.size(); i++) 
      { 
        ApmServiceNode apmServiceNode = (ApmServiceNode)enabledServices.get(i);
        Map settingsMap = apmServiceNode.getServiceSettings();
        srvcSettings.add(settingsMap);
      }
      return srvcSettings;
    }
    catch (ConfigException ce)
    {
      // A ConfigException from any service discards the partial list and surfaces with the same
      // message.
      throw new ManagementException (ce.getMessage(), ce);
    }
  }

  public String getAppDescription()
    throws ManagementException
  {
    CNode cnode = (CNode)getApmDeployment();  
    // The deployment node stays null until setDeployment has run, which happens inside
    // setRootConfigObject.
    if (cnode == null)
      throw new ManagementException (Msg.def.get(Msg.expDeploymentNotSetCN));
    return getStringParam(cnode, "Title");
  }

  //Multicast host for the group
  public String getMulticastHost()
    throws ManagementException
  {
    // Holds the default value unless a Registry service with a multicastHost parameter replaced it
    // in setRegistryValues.
    return multicastHost;
  }
  
  public String getAppName()
    throws ManagementException
  {
    // The application name is the Title parameter of the root context node, not of the deployment
    // node.
    CNode cnode = (CNode)getRootConfigObject();
    if (cnode == null)
      throw new ManagementException (Msg.def.get(Msg.expRootConfigObjectIsNullCN));
    return getStringParam(cnode, "Title");
  }
  
  public String getConfigAppServerName() 
  {
    CNode cnode = (CNode)getApmAppServer();
    // Name parameter of the AppServers entry chosen by setAppServer.
    return CNodeUtility.getRequiredStringParam(cnode, "Name");
  }

  public String getConfigDeploymentName() 
  {
    CNode cnode = (CNode)getApmDeployment();
    return getStringParam(cnode, "Title");
  }

  /**
   * Returns the name of the current node, or "unknown" if none is set.
   */
  public String getConfigNodeName()
  {
    // Before setNode has chosen a node, the name is reported as "unknown".
    if (getApmNode() == null) {
      return "unknown";
    } else {
      return getApmNodeName(getApmNode());
    }
  }

  /**
   * Nothing to initialize.
   */
  public void initializeEnvironment()
    throws ManagementException
  {
  }

  //--------------------------------------------------
  // End XmlConfReader equivalent methods. 
  //--------------------------------------------------
  
  
  //Provided for optional backdoor loading of CNODE.
  private CNode getPreLoadedCNode () {
      CNode retval =  null;
      // Obtain component configuration from configuration manager
      ApmConfigManagerCls apmCfgMgr =
          (ApmConfigManagerCls) ApmConfigManagerFactory.get();
      // Returns null unless the config manager already holds a context, which loadAppConfiguration
      // treats as no preloaded node.
      if (apmCfgMgr.isSet()) {
          CNode preConfiguredApmNode = apmCfgMgr.getApmContextCNode();
          retval = preConfiguredApmNode;
      }
      return retval;
  }
    
  public void loadAppConfiguration(String fileUrlString)
    throws ManagementException
  {
      /**
       * If configuration provided by alternative mechanism take it and use 
       */
      CNode preConfiguredApmNode = getPreLoadedCNode();
      // A preloaded node bypasses the Bootstrap, the initializer and the processor;
      // setRootConfigObject still runs its full setup sequence.
      if (preConfiguredApmNode != null) {
          setRootConfigObject(preConfiguredApmNode);
          return; //Completely.
      }


      
      Bootstrap bootstrap = BootstrapFactory.get();
      // An AppConfig already held by the Bootstrap wins; fileUrlString and this reader's fields
      // are used only when none exists.
      AppConfig appConfig = bootstrap.getApmConfigObj();
      // Applications can call the Bootstrap's public API to configure APM.
      // However, this is optional. If applications do not initialize the
      // Bootstrap themselves, then we need to create the AppConfig object
      // here with the default values.
      if (appConfig == null)
      {
          // Application did not configure APM programmatically so
          // create an AppConfig object here
          appConfig = new AppConfig();

          //
          // We do have an argument so use it
          //

          appConfig.setCustomApmUrl(fileUrlString);
          // The defaults take the config type constant ascCN plus the XPath, app server name and
          // deployment name stored in this reader.
          appConfig.setActiveConfigType(ConfigType.ascCN);          
          appConfig.setApmContextNodeXpath(getApmContextNodeXpath());
          appConfig.setAppServerId(getAppServerName());
          appConfig.setDeploymentId(getDeploymentName());
          
      }
      try
      {

          // Check components of the AppConfig, if appropriate...
          
          
          // - Check whether a different AppServer is detected
          String appServer = detectAppServerId(
              appConfig.getAppServerId());
          // detectAppServerId may return an id other than the configured one; the AppConfig then
          // takes the detected id, so later lookups use it.
          if (!appServer.equals(appConfig.getAppServerId()))
          {
              if (log.canLogDebug())
              {
                  log.debug(Msg.def.get(
                          Msg.infDifferentAppserverDetectedCN,
                          appConfig.getAppServerId(), appServer));
              }
              appConfig.setAppServerId(appServer);
          }

          // - Check the Customer-specific ApmContextNode XPath 
          String apmContextNodeXpath = appConfig.getApmContextNodeXpath();         
          // A customer-specific XPath is looked up by app server id; null means no override, so
          // the XPath already in the AppConfig is kept.
          String ascXpath = ConfigUtility.getCustomContextXpath
                                   (appConfig.getAppServerId(), 
                                   new Object[]{apmContextNodeXpath});
          if (ascXpath == null) {
              ascXpath = apmContextNodeXpath;
          }
          // The AppConfig is only updated when the override differs; when both values are null
          // nothing changes.
          if ((ascXpath != null) &&
              !ascXpath.equals(appConfig.getApmContextNodeXpath()))
          {
              if (log.canLogDebug())
              {
                  log.debug(Msg.def.get(
                          Msg.infCustomAscContextXpathUsedCN,
                          appConfig.getApmContextNodeXpath(),
                          ascXpath,
                          appConfig.getAppServerId()));
              }
              appConfig.setApmContextNodeXpath(ascXpath);
          }

      }
      catch (Throwable t)
      {
          // Any failure, runtime errors included, becomes a ManagementException naming the
          // configured URL.
          throw new ManagementException(Msg.def.get(
              Msg.expCantLoadConfigCN, appConfig.getCustomApmUrl()),t);
      }

      //
      // WARNING: AppConfig contains the actual URL to use for 
      // configuration information. For CRM, it starts with "crm:".
      //

      String actualFileUrlString = appConfig.getCustomApmUrl();
      // The "crm:" prefix only selects which info message is logged here and which error message
      // is raised after the processor step.
      if (actualFileUrlString.startsWith("crm:"))
      {
          log.info(Msg.def.get(Msg.infConfigLoadedByCrmCN));
      }
      else
      {
          log.info(Msg.def.get(
              Msg.infConfigUsageCN, actualFileUrlString));
      }

      //
      // Obtain the CNodeAccessor using a custom user class if
      // one has been configured...
      //
      
      if (!ConfigUtil.isEmptyString(m_configInitializerClass))
      {
          try {
              // The class must have a public no-arg constructor and implement ConfigInitializer; a
              // failure at either step is caught below and wrapped.
              Class initializerClazz = ClassUtil.safeForName(m_configInitializerClass);
              ConfigInitializer initializerObj =
                  (ConfigInitializer)initializerClazz.newInstance();

              // A non-null accessor is installed as the config manager context; null leaves the
              // manager as it was.
              CNodeAccessor cnodePtr = initializerObj.readConfiguration(appConfig);
              if (cnodePtr != null) {
                  ApmConfigManagerFactory.get().setContext(cnodePtr);
              }   
              //Take latest one.
              preConfiguredApmNode = getPreLoadedCNode();
              if (preConfiguredApmNode != null) {
                  setRootConfigObject(preConfiguredApmNode);
                  return; //We are done.
              }              
          } catch (Throwable t) {
              // This also rewraps exceptions thrown by setRootConfigObject inside the try,
              // reporting them as a load failure for the URL.
              throw new ManagementException(Msg.def.get(
                      Msg.expCantLoadConfigCN, actualFileUrlString),t);              
          }
      }
      
      //
      // For convenience, create the APM processor and request
      // the configuration from it. The ApmConfigManager
      // will be configured through the use of the processor
      // so it can be queried later.
      //
    
      try
      {
          // The accessor is set as the manager context before the root is stored, because
          // setDeployment, called from setRootConfigObject, reads the manager's context node.
          ApmAscProcessor  processor = new ApmAscProcessor ();
          CNodeAccessor cnodeAccessor =
                processor.loadConfiguration(appConfig);        

          // This exception is itself caught below and becomes the cause of the load-failure
          // exception.
          if (cnodeAccessor == null) {
              throw new ManagementException(Msg.def.get(
                      Msg.msgCantFindCNodeFromLocationCN,
                      appConfig.getApmContextNodeXpath(),
                      actualFileUrlString));
          } else {
              ApmConfigManager cm = ApmConfigManagerFactory.get();
              cm.setContext(cnodeAccessor);
          }
          CNode apmContextNode = cnodeAccessor.getNode();
          if (apmContextNode == null) {
              throw new ManagementException(Msg.def.get(
                 Msg.msgCantFindCNodeFromLocationCN,
                 appConfig.getApmContextNodeXpath(),
                 actualFileUrlString));
          }
          // Storing the root also registers regexps and selects the deployment and app server.
          setRootConfigObject(apmContextNode);
          
      }
      catch (Throwable t)
      {
        String msg =  Msg.def.get(
        Msg.expCantLoadConfigCN, actualFileUrlString); 
        // CRM sources get a CRM-specific message in place of the generic URL message.
        if (actualFileUrlString.startsWith("crm:"))
        {
          msg =  Msg.def.get(Msg.expCantUseCrmConfigCN);            
        }
        throw new ManagementException(msg, t);
      }
  }

  private CNode findNodeByExactName(String appServerNodeName) throws ManagementException
  {
    //
    // Find the app server node whose logical name is
    // the specified appServerNodeName
    //

    CNode apmNode = (CNode) getRootConfigObject();
    if (apmNode == null)
      throw new ManagementException(Msg.def.get(Msg.expRootConfigObjectIsNullCN));
    CNode appServerNode = null;
    
    // A null name skips the scan and yields null, so setNode goes straight to the regex fallback.
    if (appServerNodeName != null)
    {
  
      TypedCollection possibleNodes = getPossibleNodeList();
      for (Iterator i = possibleNodes.iterator(); i.hasNext(); ) 
      {
        CNode    possibleNode            = (CNode) i.next();
        String   nodeNameVal             = getStringParam(possibleNode,"Name");
        // A candidate matches on its Name parameter or its element name; the first match in
        // document order wins.
        if ( appServerNodeName.equals(nodeNameVal) 
          || appServerNodeName.equals(possibleNode.getName()) )
        {
          appServerNode = possibleNode;
          break;
        }
      }
    }
    return appServerNode;
  }
  
  public void setNode(String appServerNodeName)
    throws ManagementException
  {
    CNode apmNode = (CNode) getRootConfigObject();
    if (apmNode == null)
      throw new ManagementException(Msg.def.get(Msg.expRootConfigObjectIsNullCN));
    try {
      // Three fallbacks in order: exact name, regular-expression match, then the root's Services
      // child taken as is.
      setApmNode(findNodeByExactName(appServerNodeName));
      if (getApmNode()==null) {
        // use regular expression match 
        setApmNode(getMatchingNode(appServerNodeName));
      } 
      if (getApmNode()==null) {
          // take generic groups as is
          setApmNode(apmNode.getChildNode("Services"));
      } 
      // Reached only when all three lookups returned null.
      if (getApmNode()==null)
          throw new ManagementException(Msg.def.get(
              Msg.msgCantFindCNodeCN, appServerNodeName));
  
    } catch(ConfigException ce) {
      // A ConfigException from the regex or child lookup is wrapped with the requested node name.
      throw new ManagementException(Msg.def.get(
             Msg.expUnexpectedExceptionCN, appServerNodeName), ce);  
    }
  }


  
  /**
   * Must be called after 'rootConfigObject' is set
   * @exception ManagementException
   */
  protected void initRE()
    throws ManagementException
  {
    // Each candidate's IncludeRegExp and ExcludeRegExp parameters are registered with the base
    // class against that node.
    TypedCollection possibleNodeList = getPossibleNodeList();
    for (Iterator i=possibleNodeList.iterator(); i.hasNext(); ) {
      CNode node = (CNode)i.next();
      registerRegexp(node, 
                     getStringParam(node, "IncludeRegExp"), 
                     getStringParam(node, "ExcludeRegExp"));
    }
  }


  // the deployment node is the APM context node of the configuration manager
  protected void setDeployment (String deploymentName)
      throws ManagementException
  {
      ApmConfigManagerCls apmCfgMgr =
          (ApmConfigManagerCls) ApmConfigManagerFactory.get();
      // The deploymentName argument does not select the node; the deployment is the manager's APM
      // context node, installed during loadAppConfiguration.
      setApmDeployment(apmCfgMgr.getApmContextCNode());
  }
  
  protected void setAppServer (String appServerName)
    throws ManagementException
  {
    // The detected id, which may differ from appServerName, is the one matched against AppServers
    // entries.
    String detectedAppServerId = detectAppServerId (appServerName);

    CNode apmNode = (CNode) getRootConfigObject();
    CNode bestMatch = null;
    try
    {
      // A missing AppServers child, or an entry without Name, ends here as a ManagementException
      // naming the path.
      CNode listNode = CNodeUtility.requireChildNode(apmNode, "AppServers");
      List nodes = listNode.getChildren();
      
      for (Iterator i=nodes.iterator(); i.hasNext(); )
      {
        CNode node = (CNode)i.next();
        String name = CNodeUtility.getRequiredStringParam(node, "Name");
        // Exact, case-sensitive comparison; the first entry with that Name is taken.
        if (detectedAppServerId.equals(name))
        {
          bestMatch=node;
          break;
        }
      }      
    }
    catch (ConfigException e)
    {
      throw new ManagementException(Msg.def.get(Msg.msgCantFindCNodeCN, apmNode +"/"+"AppServers" +"/"+ "Name"), e);
    }
    
    if (bestMatch == null)
    {
      throw new ManagementException(Msg.def.get(
        Msg.msgCantFindAppserverCN, detectedAppServerId));
    }
    setApmAppServer(bestMatch);
    // Placeholder, replaced by a mutable map once the entry's children are read.
    Map settings = Collections.EMPTY_MAP;
    
    try
    {
      List params = bestMatch.getChildren();
      // Each child of the entry maps its element name to its typed value; a repeated name keeps
      // the last value.
      settings = new HashMap(params.size());
      for (Iterator i = params.iterator(); i.hasNext(); )
      {
        CNode param = (CNode)i.next();
        Object serviceValueObject = param.getTypedValue();
        settings.put(param.getName(), serviceValueObject);
      }      
    }
    catch (ConfigException e)
    {
      throw new ManagementException(Msg.def.get(
          Msg.msgCantFindConfigurationCN, String.valueOf(bestMatch)), e);
    }
    // The collected parameters go to the base class's initializeAppServerInfoClass.
    initializeAppServerInfoClass(settings);
  }
  
  

  //--------------------------------------------------
  // Abstract methods from AbstractConfReader
  //--------------------------------------------------

  public void printConfiguration(PrintStream ps, Object obj)
  {
    if (ps == null)
    {
      throw new EpiIllegalArgumentException(Msg.def.get (
        Msg.expNullArgCN, "ps"));
    }
    // Only the object's toString is printed, not a walk of its children.
    ps.println("printConfiguration(): " + obj.toString());
  }



  // Public get/set methods
  public String getApmContextNodeXpath() {
    return m_ApmContextNodeXpath;
  }
  public void setApmContextNodeXpath(String apmContextNodeXpath) {
    m_ApmContextNodeXpath = apmContextNodeXpath;
  }

  
  /**
   * Takes the reader settings from the given AppConfig.
   * @param appConfig
   */
  public void setApmConfig(AppConfig appConfig) {
    // loadAppConfiguration reads these fields, so call this before it for them to take effect.
    setConfigInitializerClass(
        appConfig.getConfigInitializerClass());
    setApmContextNodeXpath(
        appConfig.getApmContextNodeXpath());
    setAppServerName(
        appConfig.getAppServerId());   
    setDeploymentName(
        appConfig.getDeploymentId());
    // Also pushes the autostart services setting into the shared Bootstrap.
    Bootstrap bootstrap = BootstrapFactory.get();
    bootstrap.setAutostartServices(
        appConfig.getAutostartServices());    
  }


  
  protected void setRootConfigObject (Object obj)
    throws ManagementException
  {
    rootConfigObject = obj;
    // Steps run in a fixed order: initRE needs the root, and setAppServer reads the root's
    // AppServers child.
    if (isDebugMode()) {
        printConfiguration(getDebugPrintStream(),
            rootConfigObject);
    }
    if (log.canLogInfo()) {
        log.info(Msg.def.get(
          Msg.infConfigXpathCN, CNodeUtility.getAbsolutePath((CNode)obj)));
    }
    initRE();   
    setDeployment (getDeploymentName());
    setAppServer(getAppServerName());
  }
  
  
  protected void setConfigInitializerClass(String className)
  {
    m_configInitializerClass = className;
  }  

  
  private static void setRegistryValues(List enabledServices, AscConfReader confReader) throws ManagementException {

    // Holds -1 until a registry service gives a non-local groupPort; that value is then reused for
    // any later registry service that has none.
    int groupPort = -1;          
    for (int i=0; i<enabledServices.size(); i++) {

      ApmServiceNode apmServiceNode = (ApmServiceNode)enabledServices.get(i);

      String className = apmServiceNode.getClassName();
      try {
        Class clazz = ClassUtil.safeForName(className);
        // Only services whose class is Registry or one of its subtypes are examined.
        if (Registry.class.isAssignableFrom(clazz)) {

          CNode registryService = apmServiceNode.getCNode();
          
          CNode isLocalModeParam = registryService.getChildNode("localMode");
          CNode groupPortParam = registryService.getChildNode("groupPort");
          // The port is taken only when both parameters exist and localMode is false; with
          // localMode false and groupPort 5000 the reader gets 5000, otherwise it keeps the
          // previous value.
          if (isLocalModeParam!=null && groupPortParam!=null 
            && !isLocalModeParam.getBoolean()) 
          {
            groupPort = groupPortParam.getInt();
          } 
          confReader.setAppGroupPort(groupPort);

          // set multicastHost 
          CNode hostParam = registryService.getChildNode("multicastHost");
          // The default host is replaced only when the parameter exists; with several registry
          // services the last one wins.
          if (hostParam != null) {
            confReader.multicastHost = hostParam.getString();
          }

        } // if
      } catch (ClassNotFoundException cnf) {
          // An unloadable service class is logged and skipped, and the loop continues with the
          // next service.
          log.warning(Msg.def.get(Msg.msgCantFindClassCN, className), cnf);  
      } catch (ConfigException ce) {
        throw new ManagementException (ce.getMessage(), ce);
      }

    } // for
  }

  
}
