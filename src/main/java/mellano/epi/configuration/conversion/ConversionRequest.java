/*
 * Converts an application configuration read from a source URL into a tree of ApmNode
 * configuration nodes in a target acfg file, then saves that file. convertToAscFormat drives the
 * work: loadGenericApmConfig reads the source under the name "Generic", property values equal to
 * USER_CONFIGURE are cleared and recorded as mandatory, and the target is either cleared or, in
 * customization mode, loaded and given a branch that inherits from a parent xpath.
 * createAscNodeTree then builds the type definitions, app servers, service templates, services,
 * nodes, per-node service overrides and optional deployer nodes in a fixed order. The maps and the
 * common node are filled by earlier steps and read by later ones. The inheritance type is static
 * and shared by every instance.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.configuration.ConfigManagerType;
import mellano.epi.configuration.InheritanceType;
import mellano.epi.configuration.conversion.model.ApmNode;
import mellano.epi.configuration.conversion.model.ApmNodeConfigManager;
import mellano.epi.configuration.conversion.model.ChildTemplate;
import mellano.epi.configuration.conversion.model.Customize;
import mellano.epi.configuration.conversion.model.Display;
import mellano.epi.configuration.conversion.model.Expression;
import mellano.epi.configuration.conversion.model.IsHidden;
import mellano.epi.configuration.conversion.model.IsMandatory;
import mellano.epi.configuration.conversion.model.Proxy;
import mellano.epi.configuration.conversion.model.Reference;
import mellano.epi.configuration.processor.ApmConfigConstants;
import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.jms.JmsManagerCls;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.intermediate.AppServer;
import mellano.epi.management.intermediate.AppServerListType;
import mellano.epi.management.intermediate.Dependency;
import mellano.epi.management.intermediate.DependencyListType;
import mellano.epi.management.intermediate.EpiAppComparator;
import mellano.epi.management.intermediate.Field;
import mellano.epi.management.intermediate.Node;
import mellano.epi.management.intermediate.NodeListType;
import mellano.epi.management.intermediate.NodeRef;
import mellano.epi.management.intermediate.Property;
import mellano.epi.management.intermediate.PropertyListType;
import mellano.epi.management.intermediate.PropertyValue;
import mellano.epi.management.intermediate.Range;
import mellano.epi.management.intermediate.Service;
import mellano.epi.management.intermediate.ServiceListType;
import mellano.epi.management.intermediate.ServiceNodeListType;
import mellano.epi.management.intermediate.ServiceType;
import mellano.epi.management.intermediate.ServiceTypeListType;
import mellano.epi.management.intermediate.Utility;
import mellano.epi.management.intermediate.ValidValue;
import mellano.epi.management.intermediate.ValidValueListType;
import mellano.epi.management.intermediate.types.ServiceTypeEnum;
import mellano.epi.management.services.XmlHelper;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.RE;
import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.XmlElement;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.security.SecurityContext;
import com.mellano.config.core.util.security.UAMSSecurityContext;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings are applied through the setters before convertToAscFormat is called. The three maps
 * below are only ever added to, so a second conversion on the same instance also sees the entries
 * left by the first one.
 */
public class ConversionRequest implements ApmAtrs,ApmConfigConstants
{
    /**
     * Receives warnings about renamed parameters and errors about unsupported overrides. All other
     * progress and error text goes to logStream through println.
     */
    private static final Log log = LogManagerFactory.get().find(ConversionRequest.class);
    
    /**
     * Defaults to standard output. println passes every message to MiscUtility.println together
     * with this stream.
     */
    private OutputStream logStream = System.out;
    
    private URL    m_sourceUrl        = null;
    private String m_applicationName  = null;
    private String m_deploymentName   = null; 
    /**
     * Assigned only by loadExistingTargetFile and logged out in the finally block of
     * convertToAscFormat. It is null until a target file has been loaded.
     */
    private ApmNodeConfigManager m_configManager    = null;
    private URL    m_targetUrl        = null;
    /**
     * The root name and version are passed on when the target file is cleared in non-customizing
     * mode. They have no effect when customizing.
     */
    private String m_acfgRootName     = "root";
    private String m_acfgVersion      = "1.1";
    
    /**
     * Maps a node name taken from a service's NodeRef entries to the list of Service objects that
     * reference it. createServices fills it through addServiceNodeRef, and createNodes reads it to
     * add instance-of children, so services must be processed before nodes.
     */
    private Map m_nodeRefMap          = new HashMap(4);
    /**
     * The key is "service::property" from getMandatoryPropKey and the value is the cleared
     * PropertyValue. Only the presence of a key is ever tested.
     */
    private Map m_mandatoryPropMap    = new HashMap(4);
    /**
     * Maps each property node created for a service type's custom property list to that type's
     * Integer enum value. Two types that share a property name get the same node, and the later
     * put overwrites the earlier value, so the last type processed wins.
     */
    private Map m_customServiceTypePropMap = new HashMap(4);

    /**
     * Set in createEpiApplicationNode to the node at m_templateXpath. createAscNodeTree
     * dereferences it later without a null check, so that method must run first.
     */
    private ApmNode m_commonNode = null;
    /**
     * Null means a plain conversion. Any non-null value switches every mode-dependent step into
     * customization, as isCustomizing reports.
     */
    private String m_customizedParentXpath = null;
    
    /**
     * Static, so the value is shared by all instances. It starts from MiscUtility's default tier
     * inheritance and is read only in createInheritedChildrenOfCommonNode.
     */
    private static InheritanceType m_inheritanceType = MiscUtility.getDefaultTierInheritance();
    
    /**
     * When true, createAscNodeTree builds the deployer branch. When false, it removes the root
     * child named after the application.
     */
    private boolean m_doCreateDeployment = false;

    /**
     * Xpath of the template node relative to the config root. createEpiApplicationNode looks it up
     * or creates it, and in customization mode convertToAscFormat builds it with createBranch.
     */
    private String m_templateXpath = null;
    
    /**
     * Include value for the template node. It is set on the new branch when customizing and on
     * m_commonNode otherwise, and skipped when null.
     */
    private String m_templateUrlStr = null;
    
    /**
     * Include value for the ApmProduct child of the common node. It is applied only when both the
     * value and that child exist.
     */
    private String m_templateApmUrlStr = null;
    
    private static final String serviceTypeXpathPrefixCN = "../../ServiceTemplates/";
    /**
     * Relative paths from a service node under Services to its service template.
     * getServiceInheritFrom picks one per service and falls back to BaseServiceTemplate.
     * createServiceTypes is the only method here that creates a template, and it creates only
     * BaseServiceTemplate.
     */
    private static final String baseServiceTypeXpathCN = "../../ServiceTemplates/BaseServiceTemplate";
    private static final String dataStoreServiceTypeXpathCN = "../../ServiceTemplates/DataStoreServiceTemplate";
    private static final String udaListenerServiceTypeXpathCN = "../../ServiceTemplates/UdaListenerServiceTemplate";
    private static final String xmlConverterServiceTypeXpathCN = "../../ServiceTemplates/XmlConverterServiceTemplate";
    private static final String jmsManagerServiceTypeXpathCN = "../../ServiceTemplates/JmsManagerServiceTemplate";
    private static final String classParamNameCN = "Class";
    private static final String urlParamNameCN = "DestinationURL";
    private static final String contextPathParamNameCN = "URL";
    
    /**
     * Set the initial {@link InheritanceType} value for conversions.
     * @param inheritanceType the {@link InheritanceType} value
     */
    public static void setInheritanceType(InheritanceType inheritanceType) {
        // Because the field is static, this changes the inheritance behaviour of every later
        // conversion in the same class loader, including conversions on instances that already
        // exist.
        m_inheritanceType = inheritanceType;
    }
    
    /**
     * Get the current {@link InheritanceType} value for conversions.
     * @return the default {@link InheritanceType} value
     */
    public static InheritanceType getInheritanceType() {
        return m_inheritanceType;
    }
    
    /**
     * This flag is set true if we are to create application, node configurations
     * and deployment unit components in the acfg output.
     * 
     * @param doCreateDeployment true if to create the app, node and deployer defs
     */
    public void setDoCreateDeployment(boolean doCreateDeployment) {
        // Read in createAscNodeTree. It decides both whether addDeployer runs and whether the
        // application node is deleted at the end.
        m_doCreateDeployment = doCreateDeployment;
    }
    
    public void setTemplateXpath(String templateXpath) {
        // Must be set before convertToAscFormat, because createEpiApplicationNode and the
        // customization branch both resolve nodes from this path.
        m_templateXpath = templateXpath;
    }
    
    public void setTemplateUrlStr(String templateUrlStr) {
        m_templateUrlStr = templateUrlStr;
    }
    
    public void setTemplateApmUrlStr(String templateApmUrlStr) {
        m_templateApmUrlStr = templateApmUrlStr;
    }
    
    
    /**
     * Set the xpath to the parent node in the inheritance hierarchy.
     * Setting it switches the conversion into customization mode, where
     * the new node is injected into the existing target acfg file.
     * 
     * @param xpathToParentForCustomization the xpath to the desired parent node 
     */
    public void setCustomizedParentXpath(String xpathToParentForCustomization) {
        // Customization also requires m_templateXpath. The new branch is created there, stripped
        // of any earlier md:customize and md:inherit children, and then linked to this parent.
        m_customizedParentXpath = xpathToParentForCustomization;
    }
    
    public URL getSourceUrl() {
        return m_sourceUrl;
    }
    public void setSourceUrl(URL url) {
        m_sourceUrl = url;
    }
    public URL getTargetUrl() {
        return m_targetUrl;
    }
    public String getAcfgRootName() {
        return m_acfgRootName;
    }
    public void setAcfgRootName(String rootName) {
        m_acfgRootName = rootName;
    }
    public String getAcfgVersion() {
        return m_acfgVersion;
    }
    public void setAcfgVersion(String version) {
        m_acfgVersion = version;
    }
    public void setTargetUrl(URL url) {
        m_targetUrl = url;
    }
    public String getApplicationName() {
        return m_applicationName;
    }
    public void setApplicationName(String name) {
        m_applicationName = name;
    }
    public ConfigManager getConfigManager() {
        // Returns the manager loaded from the target file, or null before loading. Once
        // convertToAscFormat has returned, the manager has already been logged out.
        return m_configManager;
    }
    public String getDeploymentName() {
        return m_deploymentName;
    }
    public void setDeploymentName(String name) {
        m_deploymentName = name;
    }
    public OutputStream getLogStream() {
        return logStream;
    }

    /**
     * Returns true if in customization mode.  You set the customization parent
     * node xpath, to trigger customization mode (metaxpath of virtual parent 
     * configuration node).
     * 
     * @return true if in customization mode
     */
    public boolean isCustomizing() {
        return m_customizedParentXpath != null;
    }
    
    public void setLogStream(OutputStream stream) {
        this.logStream = stream;
    }
    
    /**
     * Normalizes both names with getValidNodeName, so a raw service name and an already-normalized
     * one give the same key, and joins them with "::". String.valueOf turns a null name into the
     * text "null". If normalization throws, the raw texts are joined instead, for example
     * "SvcA::Port".
     */
    private String getMandatoryPropKey(String serviceName, String propertyName) {
        String retval = null;
        try {
            retval = MiscUtility.getValidNodeName(String.valueOf(serviceName)) + "::" + MiscUtility.getValidNodeName(String.valueOf(propertyName));
        }
        catch(ConfigException ce) {
            retval = String.valueOf(serviceName) + "::" + String.valueOf(propertyName);
        }
        return retval;
    }
    
    private boolean isMandatoryProperty(String serviceName,String propertyName)
    {
        // The stored PropertyValue is ignored; the method only checks that the key maps to a
        // non-null entry.
        boolean isMandatory = m_mandatoryPropMap.get(getMandatoryPropKey(serviceName,propertyName)) != null;
        return isMandatory;
    }
    
    /**
     * Never throws. Any Throwable, including the EpiIllegalStateException from createAscNodeTree,
     * is stored in the result, and success is set only after the file is saved. The finally block
     * logs out the config manager on both paths.
     */
    public ConversionResult convertToAscFormat() {
        ConversionResult result = new ConversionResult(this);
        try {
            // The reader resolves the source for the "Generic" deployment, app server and node.
            // Only its four objects are kept, in the new ApmConfiguration.
            ApmConfReader reader = loadGenericApmConfig();
            ApmConfiguration apmConfig = new ApmConfiguration(
                    reader.getEpiApplication(),
                    reader.getDeployment(), 
                    reader.getNode(),
                    reader.getAppServer());
            reader = null; // done with this. 
            result.setApplication(apmConfig.getEpiApplication());
            // Collects every PropertyValue in the application whose value is exactly
            // USER_CONFIGURE, because the regex is anchored at both ends. The result maps each
            // PropertyValue to its owning Service.
            Map mandatoryValues = EpiAppComparator.findPropertyValues(
                    apmConfig.getEpiApplication(),
                    null,new RE("^USER_CONFIGURE$"));
            Iterator keyItr = mandatoryValues.keySet().iterator();
            while (keyItr.hasNext()) 
            {
                PropertyValue pv = (PropertyValue)keyItr.next();
                Service service = (Service)mandatoryValues.get(pv);
                // Clearing the value keeps the literal text out of the written parameters. The
                // mandatory map entry makes setIsMandatory add an IsMandatory expression for that
                // service and property instead.
                pv.setValue(null); // wipe out the 'USER_CONFIGURE' value
                m_mandatoryPropMap.put(getMandatoryPropKey(service.getName(),pv.getPropertyName()),pv);
            }
            
            // Customization path: the APM node under the root is created if missing, the parent at
            // m_customizedParentXpath is looked up, and a branch is made at m_templateXpath. The
            // parent xpath must resolve, because its path is read when the link is made.
            if(isCustomizing()) {
                loadExistingTargetFile();
                ApmNode root = getApmRootNode();
                ApmNode parentNode = (ApmNode) root.getNode(m_customizedParentXpath);
                ApmNode newTemplateNode = createBranch(root, m_templateXpath);
                // Removing the old links before relinking means a repeated customization replaces
                // the inheritance link rather than adding a second one.
                removeInheritanceFromNode(newTemplateNode);
                createInheritedChildrenOfCommonNode(parentNode, newTemplateNode);
                if (m_templateUrlStr != null) {
                    newTemplateNode.setInclude(m_templateUrlStr);
                }
            }
            else {
                // The target file is first reset with the configured root name and version and
                // then loaded, so anything already in it is discarded.
                MiscUtility.clearMellanoConfigFile(getTargetUrl().getFile(),getAcfgRootName(),getAcfgVersion());
                loadExistingTargetFile();
            }
            
            // ConfigExceptions raised in here are printed and rethrown wrapped, so they reach the
            // catch below.
            createAscNodeTree(apmConfig);
            
            // Saving goes through AscConfigManagerCache, which also supplied the manager in
            // loadExistingTargetFile.
            saveAcfgFile();
            result.setConvertedUrl(m_targetUrl);
            result.setSuccess(true);
        }
        catch(Throwable t) {
            result.setThrowable(t);
        }
        finally {
            try {
                MiscUtility.logoutConfigManager(m_configManager);
            } catch (ConfigException ce) {
                ce.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each child list is copied into a new ArrayList before nodes are removed, so removing a node
     * does not change the list being iterated. A null node is ignored.
     */
    private void removeInheritanceFromNode(ApmNode node) throws ConfigException
    {
        if(node == null)
            return;

        List mdCustomizeNodes = node.getChildren("md:customize");
        mdCustomizeNodes = new ArrayList(mdCustomizeNodes);
        if(mdCustomizeNodes != null)
        {
            Iterator i = mdCustomizeNodes.iterator();
            while(i.hasNext())
            {
                ApmNode mdCustomizeNode = (ApmNode)i.next();
                mdCustomizeNode.remove();
            }
        }
        mdCustomizeNodes = node.getChildren("md:inherit");
        mdCustomizeNodes = new ArrayList(mdCustomizeNodes);
        if(mdCustomizeNodes != null)
        {
            Iterator i = mdCustomizeNodes.iterator();
            while(i.hasNext())
            {
                ApmNode mdInheritedNode = (ApmNode)i.next();
                mdInheritedNode.remove();
            }
        }
    }

    /**
     * The calls run in a fixed order: environment, names, source load, app server info, node, then
     * conf node name. The node is set only after the configuration has been loaded, and its conf
     * node name is handed to the AppServerInfo from AppServerInfoFactory.
     */
    private ApmConfReader loadGenericApmConfig()
        throws Exception {
        ApmConfReader reader = new ApmConfReader();
        reader.initializeEnvironment();
        String genericCN = "Generic";
        reader.setDeploymentName(genericCN);
        reader.setAppServerName(genericCN);
        reader.loadAppConfiguration(m_sourceUrl.toString());
        AppServerInfo appServer = AppServerInfoFactory.get();
        appServer.init(null);
        reader.setNode(genericCN);
        appServer.setConfNodeName(reader.getConfNodeName(genericCN));
        return reader;
    }
    
    public void println(String msg) {
        MiscUtility.println(logStream,msg);
    }
        
    /**
     * Loads the target through the cache with the conversion manager type and then replaces the
     * manager's security context through initializeUAMS.
     */
    protected void loadExistingTargetFile() throws ConfigException {
        m_configManager = (ApmNodeConfigManager) AscConfigManagerCache.loadConfigFile(m_targetUrl.getFile(),false,ConfigManagerType.conversionCN);
        initializeUAMS(m_configManager);
    }
    
    protected void saveAcfgFile() {
        AscConfigManagerCache.saveConfigFile();
    }

    /**
     * When customizing, the tree hangs under an APM child of the root, which is created on first
     * use. Otherwise the root itself is returned. A ConfigException is rethrown unchecked.
     */
    private ApmNode getApmRootNode() {
        ApmNode retval = null;
        if(isCustomizing()) {
            try {
                retval = getOrCreateNode((ApmNode)m_configManager.getRoot(), "APM");
            } catch (ConfigException e) {
                throw new EpiIllegalStateException("Cannot create APM node from root",e);
            }
        }
        else {
            retval = (ApmNode) m_configManager.getRoot();
        }
        return retval;
    }

    
    /**
     * The order matters. ComplexTypes is built before app servers, services and nodes that inherit
     * from it. Services are built before Nodes because createServices fills m_nodeRefMap. Per-node
     * overrides come last because they need both the Services and the Nodes entries.
     */
    private void createAscNodeTree(ApmConfiguration apmConfig) {
        try {
            ApmNode root = getApmRootNode();
            
            ApmNode epiAppNode = createEpiApplicationNode(apmConfig,root);
            createComplexTypes(apmConfig,epiAppNode);
            createAppServers(apmConfig,epiAppNode);
            if(!isCustomizing()) {
                // ServiceTemplates is created only in a plain conversion. Services still name
                // templates through the relative paths from getServiceInheritFrom.
                createServiceTypes(apmConfig,epiAppNode);
            }
            createServices(apmConfig,epiAppNode);
            ApmNode nodesNode = createNodes(apmConfig,epiAppNode);
            
            
            // Second pass over the non-generic nodes. For each one, a new ApmConfiguration
            // resolves service settings for that node, and every service, in the order from
            // Utility.orderServices, writes its per-node overrides under Nodes/<node>/<service>.
            NodeListType type = apmConfig.getEpiApplication().getNodeList();
            if(type != null && type.getNode() != null) {
                Collection services = Utility.orderServices(apmConfig.getEpiApplication());
                TypedCollection coll = type.getNode();
                Iterator itr = coll.iterator();
                while(itr.hasNext()) {
                    Node node = (Node) itr.next();
                    if(node.getIsGeneric()) {
                        continue; // don't create generic node services
                    }
                    ApmConfiguration newConfig = new ApmConfiguration(apmConfig.getEpiApplication(),
                            apmConfig.getDeployment(), 
                            node,
                            apmConfig.getAppServer());
                    Iterator serviceItr = services.iterator();
                    while(serviceItr.hasNext()) {
                        Service service = (Service) serviceItr.next();
                        createNodeServicesFromConfig(newConfig,service,nodesNode);
                    }
                }
            }
            
            // addDeployer already builds mellanoCommon/config/Deployer, so these calls return the
            // same nodes. The include is set only when Deployer is not inherited.
            if (m_doCreateDeployment) {
                addDeployer();

                // The lookups after addDeployer reach the Deployer node it already built under the
                // common config branch.
                ApmNode mellanoCommonNode = getOrCreateNode((ApmNode) m_configManager.getRoot(),"mellanoCommon");
                ApmNode mellanoCommonConfigNode = getOrCreateNode(mellanoCommonNode,"config");
                ApmNode mellanoCommonConfigDeployerNode = getOrCreateNode(mellanoCommonConfigNode,"Deployer");
                if(!mellanoCommonConfigDeployerNode.isInherited()) {
                    mellanoCommonConfigDeployerNode.setInclude("MellanoApmDeployer.conf");
                }
            }
            
            // postProcess runs after every service property node exists, so each node recorded in
            // m_customServiceTypePropMap receives its IsHidden metadata.
            postProcess(epiAppNode);
            
            // In customization mode m_commonNode is the application node itself and may have no
            // ApmProduct child. The lookup then gives null and the include is skipped.
            ApmNode commonApmNode = (ApmNode)m_commonNode.getNode("ApmProduct");
            if(m_templateApmUrlStr != null && commonApmNode != null) {
                commonApmNode.setInclude(m_templateApmUrlStr);
            }

            // When customizing, convertToAscFormat has already set the include on the new branch,
            // so it is applied here only in a plain conversion.
            if(!isCustomizing() && m_templateUrlStr != null) 
            {
                m_commonNode.setInclude(m_templateUrlStr);
            }
            
            if (!m_doCreateDeployment)
            {
                // remove the Application node here.
                ApmNode appNode = (ApmNode)root.getChildNode(getApplicationName());
                if(appNode != null)
                {
                    appNode.remove();
                }
            }
            
        } catch (ConfigException e) {
            e.printStackTrace();
            throw new EpiIllegalStateException("Unable to build configuration tree",e);
        }
        
    }
    
     /**
     * Makes final adjustments to the configuration after the asc model is
     * complete.  Special cases are handled here rather than in the
     * standard node creation methods.
     * @param epiAppNode top level APM node in new model
     * @throws ConfigException an exception has occurred
     */
    private void postProcess(ApmNode epiAppNode) throws ConfigException 
    {
        
        // params created for custom service types are hidden unless the
        // service's ServiceType matches the type they were created for.
        Iterator keyItr = m_customServiceTypePropMap.keySet().iterator();
        while (keyItr.hasNext()) 
        {
            // Example: a custom property node recorded with the value 3 gets the expression
            // if(../../ServiceType/text()='3','false','true'). It is hidden for every service
            // whose ServiceType is not 3.
            ApmNode node = (ApmNode)keyItr.next();
            Integer serviceTypeInt = (Integer)m_customServiceTypePropMap.get(node);
            Expression showOnlyExpression = new Expression("if(../../ServiceType/text()=\'" + serviceTypeInt + "\',\'false\',\'true\')");
            node.addMetaData(new IsHidden(showOnlyExpression));
        }
        
    }

    /**
     * Creates the nodes along the given relative xpath below the start node
     * (e.g. "../../ComplexTypes/AppServer") and returns the last node of the
     * path.
     * @param root the start point for the relative paths
     * @param typeXpath the path to the desired node ("../../Config/MyNode")
     * @return the lowest node in the tree specified
     * @throws ConfigException if there is an error
     */
    private ApmNode createBranch(ApmNode root, String typeXpath) throws ConfigException
    {
        // Delegates to CNodeUtility.createBranch and only casts the result to ApmNode.
        return (ApmNode) CNodeUtility.createBranch(root, typeXpath);
    }
    
    /**
     * This method creates the template node and its "ApmProduct" node (the
     * template node itself when customizing) with all of the simple valued
     * children of the <code>EpiApplication</code>.
     * @param apmConfig the configuration which holds the application
     * @param parent location to add the new application node
     * @return the newly created node
     * @throws ConfigException
     */
    private ApmNode createEpiApplicationNode(ApmConfiguration apmConfig,ApmNode parent) throws ConfigException
    {
        ApmNode epiAppNode = null;
        Attribute atr = null;
        ApmNode n  = null;

        // An existing template node is reused, and createBranch runs only when the xpath resolves
        // to nothing. A repeated conversion therefore fills the same node.
        m_commonNode = (ApmNode)parent.getNode(m_templateXpath);
        if(m_commonNode == null) {
            m_commonNode = createBranch(parent, m_templateXpath);
        }
        if(isCustomizing()) {
            epiAppNode = m_commonNode;
        }
        else {
            epiAppNode = getOrCreateNode(m_commonNode,"ApmProduct");
        }
        
        // Comment and Description attributes are applied to the application node itself. Every
        // other simple attribute becomes a child parameter whose type and value come from the
        // source application.
        for(int i=0;i<ApmAtrs.EpiApplication_simpleAtrs.length;i++)
        {
            atr = EpiApplication_simpleAtrs[i];
            String atrName = atr.getName();
            if(isApmAtrMetaData(atrName)) 
            {
                setNodeDetails(epiAppNode,apmConfig.getEpiApplication(),atr); // assign comment/description to this node.
            }
            else 
            {
                n = getOrCreateNode(epiAppNode,atr.getName());
                setNodeDetails(n,apmConfig.getEpiApplication(),atr);
            }
            // n is the child created in the else branch for this attribute. Version ends up
            // read-only and hidden, and AdminPassword hidden.
            if(atr.getName().equals(EpiApplication_VersionCN.getName())) 
            {
                n.setReadOnly(true);
                n.setHidden(true);
            }
            if(atr.getName().equals(EpiApplication_AdminPasswordCN.getName())) 
            {
                n.setHidden(true);
            }
        }
        
        return epiAppNode;
    }
    
    /**
     * Handles only the attribute named IsGeneric. It sets type 1, the value false and an
     * md:issystem child set to true, and returns true so the caller skips setNodeDetails. The
     * definition therefore never copies the source's IsGeneric value.
     */
    private boolean createIsGenericAtr(ApmNode n,String atrName) throws ConfigException
    {
        // add metadata flag on all first class nodes, i.e. ComplexTypes et al
        if("IsGeneric".equals(atrName)) 
        {
            n.setType(1);
            n.setValue(false);
            ApmNode sysNode = (ApmNode)n.createChildNode("md:issystem");
            sysNode.setValue(true);
            return true;
        }
        return false;
    }
    
    /**
     * This method creates the hidden <code>ComplexTypes</code> node holding the
     * AppServer, Node, Dependency and Service type definitions.
     * @param apmConfig the configuration which holds the type data
     * @param parent location to add the types node
     * @throws ConfigException
     */
    private void createComplexTypes(ApmConfiguration apmConfig,ApmNode parent) throws ConfigException
    {
        // Every node here comes from getOrCreateNode, so running the conversion on a tree that
        // already holds ComplexTypes reuses the existing nodes instead of failing.
        ApmNode typesNode = getOrCreateNode(parent,"ComplexTypes");
        typesNode.setHidden(true); // no direct access to this one.
        
        // A hidden, read-only 'Dummy' node gives expressions which would
        // otherwise have no valid target a fallback target.
        ApmNode dummyNode = getOrCreateNode(typesNode,"Dummy");
        if(!dummyNode.isHidden()) 
        {
            dummyNode.setHidden(true);
        }
        Display dummyDisplay = null;
        // The condition 1=1 always holds, so the node always displays as Dummy.
        dummyDisplay = new Display(new Expression("if(1=1,'Dummy','Dummy')"));
        dummyNode.addMetaData(dummyDisplay);
        dummyNode.setDescription("Used internally by md:expression elements");
        dummyNode.setComment("Do not delete.  This node is used internally by expressions.");
        if(!dummyNode.isReadonly()) 
        {
            dummyNode.setReadOnly(true);
        }
        
        ApmNode n = null;
        Attribute[] atrs = ApmAtrs.AppServer_simpleAtrs;
        Attribute atr = null;
        // The AppServer type takes its parameter types and values from the Generic app server that
        // the reader resolved.
        ApmNode subNode = getOrCreateNode(typesNode,"AppServer");
        for(int i=0;i<atrs.length;i++) 
        {
            atr = atrs[i];
            String atrName = atr.getName();
            if(isApmAtrMetaData(atrName)) 
            {
                setNodeDetails(subNode,apmConfig.getAppServer(),atr); // assign comment/description to this node.
            }
            else 
            {
                n = getOrCreateNode(subNode,atr.getName());
                if(!createIsGenericAtr(n,atrName)) 
                {
                    setNodeDetails(n,apmConfig.getAppServer(),atr);
                }
            }
        }
        
        subNode = getOrCreateNode(typesNode,"Node");
        ChildTemplate childTemplate = new ChildTemplate();
        // The child template lists candidates from the GetAvailableImplementations exit point over
        // Services, the node's siblings and ServiceTemplates. The selected item is added as an
        // instance named after the selection.
        Expression selectionExpr = new Expression("exit-point('mellano.epi.configuration.util.GetAvailableImplementations','../../../../Services/*','../../*','../../../../ServiceTemplates/*')");
        childTemplate.setSelectFromExpr(selectionExpr);
        childTemplate.setExtendType("instance");
        childTemplate.setActionName("Assign APM Service");
        childTemplate.setNameExpr("name($selected)");
        subNode.addMetaData(childTemplate);
        // Shows the parent's name when the node is the type definition under ComplexTypes, and
        // otherwise the value of its Name parameter.
        Expression nodeDisplayExpr = new Expression("if(name($node/../..)='ComplexTypes',name($node/..),../Name/text())");
        subNode.addMetaData(new Display(nodeDisplayExpr));
        atrs = Node_simpleAtrs;
        for(int i=0;i<atrs.length;i++) 
        {
            atr = atrs[i];
            String atrName = atr.getName();
            if(isApmAtrMetaData(atrName)) 
            {
                setNodeDetails(subNode,apmConfig.getNode(),atr); // assign comment/description to this node.
            }
            else 
            {
                n = getOrCreateNode(subNode,atr.getName());
                if(!createIsGenericAtr(n,atrName)) 
                {
                    // Name gets type 4 and no source value. Its IsMandatory expression is false in
                    // the type definition and true in concrete nodes that inherit it.
                    if(atrName.equals("Name")) 
                    {
                        n.setType(4);
                        Expression nodeNameExpr = new Expression("if(name($node/../../..)='ComplexTypes','false','true')");
                        n.addMetaData(new IsMandatory(nodeNameExpr));
                    }
                    else 
                    {
                        setNodeDetails(n,apmConfig.getNode(),atr);
                    }
                }
            }
        }

        // ServiceName gets type 13 and a Reference. In the definition it selects among siblings,
        // and in a concrete dependency it selects from the Services collection five levels up. It
        // is mandatory only outside ComplexTypes.
        subNode = getOrCreateNode(typesNode,"Dependency");
        n = getOrCreateNode(subNode,Dependency_ServiceNameCN.getName());
        n.setType(13);
        Reference referenceMD = new Reference();
        Expression selectFromExpression = new Expression("if(name($node/../../../..)='ComplexTypes','../../*','../../../../../Services/*')");
        referenceMD.setSelectFromExpr(selectFromExpression);
        referenceMD.setNameExpr(new Expression("concat('$selected','/Name/text()')"));
        n.addMetaData(referenceMD);
        Expression mandatoryExpression = new Expression("if(name($node/../../..)='ComplexTypes','false','true')");
        n.addMetaData(new IsMandatory(mandatoryExpression));
        Expression dependencyDisplayExpr = new Expression(new Expression("string(concat(../../ServiceName/text(),'/Name/text()'))"));
        Display displayMD = new Display(dependencyDisplayExpr);
        subNode.addMetaData(displayMD);
        
        createBaseServiceDef(apmConfig,typesNode);
        
    }
    
    /**
     * Builds the ComplexTypes/Service definition that every service template inherits from. It
     * holds the simple attributes, the common and custom properties, the ServiceType enum, the
     * hidden rank, the domain, remote and local dependencies, and a Proxy.
     */
    private void createBaseServiceDef(ApmConfiguration apmConfig,ApmNode typesNode) throws ConfigException
    {
        ApmNode n;
        Attribute[] atrs;
        ApmNode subNode = getOrCreateNode(typesNode,"Service");
        // Example: with IsEnabled false and Name "SvcA" the node displays as [SvcA]. With Name
        // empty it falls back to the parent node's name, and with IsEnabled true the brackets are
        // left out.
        Display displayMD = new Display(new Expression("if(string(../IsEnabled/text())='false',concat(concat('[',if(string(../Name/text())='',name($node/..),../Name/text())),']'),if(string(../Name/text())='',name($node/..),../Name/text()))"));
        subNode.addMetaData(displayMD);
        atrs = Service_simpleAtrs;
        Attribute atr = null;
        for(int i=0;i<atrs.length;i++) 
        {
            atr = atrs[i];
            String atrName = atr.getName();
            // For Comment and Description setNodeType returns false without changing anything, so
            // these attributes leave the definition untouched. Other attributes get a type only,
            // because no source object is read here.
            if(isApmAtrMetaData(atrName)) 
            {
                setNodeType(subNode,atr);
            }
            else 
            {
                n = getOrCreateNode(subNode,atrName);
                setNodeType(n,atr);
                // Name and ClassName are mandatory only in concrete services; the expression gives
                // false under ComplexTypes and ServiceTemplates.
                if(atrName.equals("Name") || atrName.equals("ClassName")) 
                {
                    IsMandatory isMandatoryMD = new IsMandatory(new Expression("if(name($node/../../..)='ComplexTypes','false',if(name($node/../../..)='ServiceTemplates','false','true'))"));
                    n.addMetaData(isMandatoryMD);
                }
            }
        }
        
        ServiceTypeListType type = apmConfig.getEpiApplication().getServiceTypeList();
        
        // Properties common to all service types become plain children of the Service definition.
        // A null list adds nothing.
        createPropertyListTypeNodes(subNode,type != null ? type.getCommonPropertyList() : null);
        
        if(type != null && type.getServiceType() != null) 
        {
            // Custom properties of every service type are added to this same Service node and
            // recorded in m_customServiceTypePropMap, which postProcess uses to hide them. Each
            // type adds an enum row of its numeric value and its name, and the ServiceType default
            // becomes 1.
            ApmNode serviceTypeNode = getOrCreateNode(subNode,"ServiceType");
            serviceTypeNode.setType(4);
            List enumeratedVals = new ArrayList(5);
            TypedCollection coll = type.getServiceType();
            Iterator itr = coll.iterator();
            while(itr.hasNext()) 
            {
                ServiceType elem = (ServiceType) itr.next();
                PropertyListType propListType = elem.getCustomPropertyList();
                List newNodes = createPropertyListTypeNodes(subNode,propListType);
                ServiceTypeEnum apmEnum = ServiceTypeEnum.valueOf(elem.getName()); 
                Iterator j = newNodes.iterator();
                while(j.hasNext()) 
                {
                    ApmNode newNode = (ApmNode) j.next();
                    m_customServiceTypePropMap.put(newNode,JdkCompatibilityHelperFactory.get().makeInteger(apmEnum.value));
                }
                enumeratedVals.add(new String[]{String.valueOf(apmEnum.value),elem.getName()});
            }
            getOrCreateEnum(serviceTypeNode,enumeratedVals);
            serviceTypeNode.setValue(1);
        }
        
        // Defaults to 0 in the definition. createServices overwrites it per service with 100, 200
        // and so on in dependency order.
        ApmNode legacyDependencyNode = getOrCreateNode(subNode,"LegacyDependencyRank");
        legacyDependencyNode.setType(2);
        legacyDependencyNode.setDescription("Rank used to break the tie of equal dependencies.");
        legacyDependencyNode.setComment("The ranking to break the tie of equal dependencies.  \nThe lower the number, the earlier the service will be started during startup.");
        legacyDependencyNode.setValue(0);
        legacyDependencyNode.setHidden(true);

        
        createDomains(apmConfig,subNode);
        
        // The array is created only when no RemoteDependencies template exists, so repeated runs
        // do not add a second template.
        ApmNode remoteDependencies = (ApmNode) subNode.getArrayTemplate("RemoteDependencies");
        if(remoteDependencies == null)
        {
            remoteDependencies = getOrCreateNode(subNode,"RemoteDependencies");
            remoteDependencies.setAsArray();
            remoteDependencies.setHidden(true);
            remoteDependencies.setDescription("Array of dependent remote service names.");                
            remoteDependencies.setComment("Array of dependent remote service names.");
            ApmNode remoteServiceName = getOrCreateNode(remoteDependencies,"ServiceName");
            remoteServiceName.setType(4);
        }
        
        
        // The child template lets a user add Dependency instances. The IsHidden expression shows
        // the list only when the node sits directly in a service under Services.
        ApmNode dependencyListNode = getOrCreateNode(subNode,"DependencyList");
        ChildTemplate childTemplate = new ChildTemplate();
        childTemplate.setExtendExpr("../../../../ComplexTypes/Dependency");
        childTemplate.setExtendType("instance");
        childTemplate.setActionName("Create New APM Dependency");
        dependencyListNode.addMetaData(childTemplate);
        
        StringBuffer expr = new StringBuffer("if(name($node/../../..)='Services','false','true')");
        IsHidden isHiddenMD = new IsHidden(new Expression(expr.toString()));
        dependencyListNode.addMetaData(isHiddenMD);
        
        Proxy proxyMD = new Proxy();
        // Selects the Dummy node when the service is a type definition, a template or a node
        // entry. Otherwise it selects the entries under Nodes that are instances of this service,
        // so edits can be forwarded to them.
        Expression proxyExpression = new Expression("if(name($node/../../..)='ComplexTypes','$node/../../../ComplexTypes/Dummy',if(name($node/../../..)='ServiceTemplates','$node/../../../ComplexTypes/Dummy',if(name($node/../../../..)='Nodes','$node/../../../../ComplexTypes/Dummy','../../../Nodes/*/*[isinstance(.,$node/..)]')))");
        proxyMD.setSelectFromExpr(proxyExpression);
        expr = new StringBuffer("if(name($selected)='DependencyList',name($selected),name($selected/..))");
        proxyMD.setNameExpr(expr.toString());
        subNode.addMetaData(proxyMD);
    }
    
    
    
    /**
     * This method traverses the AppServer objects and adds them to the <code>AppServers</code> node.
     * @param apmConfig the configuration which holds the app servers
     * @param parent location to add the new app server collection node
     * @throws ConfigException
     */
    private void createAppServers(ApmConfiguration apmConfig,ApmNode parent) throws ConfigException
    {
        // Each source app server becomes a child inheriting ComplexTypes/AppServer. Name,
        // IsGeneric and InfoClass are written only when the inherited child exists, and the
        // server's own app config properties are added as extra children.
        ApmNode nodeHolder = getOrCreateNode(parent,"AppServers");
        ChildTemplate childTemplate = new ChildTemplate();
        childTemplate.setExtendExpr("../../ComplexTypes/AppServer");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Create New AppServer");
        nodeHolder.addMetaData(childTemplate);
        AppServerListType type = apmConfig.getEpiApplication().getAppServerList();
        if(type != null && type.getAppServer() != null) {
            TypedCollection coll = type.getAppServer();
            Iterator itr = coll.iterator();
            while(itr.hasNext()) {
                AppServer elem = (AppServer) itr.next();
                ApmNode subNode = getOrCreateNode(nodeHolder,elem.getName());

                String superNodeXpath = "../../ComplexTypes/AppServer";
                subNode.setInheritFrom(superNodeXpath);
                ApmNode paramNode = (ApmNode) subNode.getChildNode("Name");
                if(paramNode != null) 
                {
                    paramNode.setTypedValue(elem.getName());
                }
                paramNode = (ApmNode) subNode.getChildNode("IsGeneric");
                if(paramNode != null) 
                {
                    paramNode.setValue(elem.getIsGeneric());
                }
                paramNode = (ApmNode) subNode.getChildNode("InfoClass");
                if(paramNode != null) 
                {
                    paramNode.setTypedValue(elem.getInfoClass());
                }

                PropertyListType propListType = elem.getAppConfigPropertyList();
                createPropertyListTypeNodes(subNode,propListType);
            }
        }
    }
    
    /**
     * This method creates the <code>ServiceTemplates</code> node with its
     * <code>BaseServiceTemplate</code> inheriting from the Service complex type.
     * @param apmConfig the configuration which holds the service types
     * @param parent location to add the service templates node
     * @throws ConfigException
     */
    private void createServiceTypes(ApmConfiguration apmConfig,ApmNode parent) throws ConfigException
    {
        // New templates may be derived from the Service type or from any existing template. Only
        // BaseServiceTemplate is created here, inheriting directly from the Service type.
        ApmNode nodeHolder = getOrCreateNode(parent,"ServiceTemplates");
        ChildTemplate childTemplate = new ChildTemplate();
        childTemplate.setSelectFromExpr("../../ComplexTypes/Service|../../ServiceTemplates/*");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Create New APM Service Type");
        nodeHolder.addMetaData(childTemplate);
        
        ApmNode subNode = getOrCreateNode(nodeHolder,"BaseServiceTemplate");
        
        String superNodeXpath = "../../ComplexTypes/Service";
        subNode.setInheritFrom(superNodeXpath);

    }

    private void createDomains(ApmConfiguration apmConfig,ApmNode parent) throws ConfigException
    {
        ApmNode domainNode = getOrCreateNode(parent,Service_DomainNameCN.getName());
        domainNode.setType(4);
    }
    
    
    /**
     * Makes the new common node customize or inherit from the source common
     * node, depending on the current {@link InheritanceType}.
     * @param sourceCommonNode the node to customize or inherit from
     * @param newCommonNode the new node
     * @throws ConfigException
     */
    private void createInheritedChildrenOfCommonNode(ApmNode sourceCommonNode,ApmNode newCommonNode) throws ConfigException
    {
        // The relative xpath runs from the new node's path to the source node's path. The
        // customize enum value adds Customize metadata; every other inheritance value makes the
        // new node inherit from the source.
        String superXpath = null;
        superXpath = ConfigUtil.absoluteToRelativeConfig(newCommonNode.getPath(),sourceCommonNode.getPath());
        
        switch(m_inheritanceType.value) 
        {
            case InheritanceType.customizeEnumValCN: 
            {
                newCommonNode.addMetaData(new Customize(superXpath));
                break;
            }
            default:
            {
                newCommonNode.setInheritFrom(superXpath);
                break;
            }
            
        }
        
        
    }
    
    /**
     * This method traverses the node objects and adds them to the <code>Nodes</code> node.
     * @param apmConfig the configuration which holds the nodes
     * @param parent location to add the new node collection node
     * @return the newly created node
     * @throws ConfigException
     */
    private ApmNode createNodes(ApmConfiguration apmConfig, ApmNode parent) throws ConfigException
    {
        // Source nodes marked generic are skipped. Each other node inherits ComplexTypes/Node,
        // gets its attributes, and gets an instance-of child for every service whose NodeRef list
        // named it.
        ApmNode nodeHolder = getOrCreateNode(parent, "Nodes");
        ChildTemplate childTemplate = new ChildTemplate();
        childTemplate.setExtendExpr("../../ComplexTypes/Node");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Create New APM Node");
        nodeHolder.addMetaData(childTemplate);

        // Starts with "Generic", so a node of that name under Nodes is never touched by the
        // customization step below.
        Set activeNodeNames = new HashSet();
        activeNodeNames.add("Generic");

        NodeListType type = apmConfig.getEpiApplication().getNodeList();
        if(type != null && type.getNode() != null)
        {
            TypedCollection coll = type.getNode();
            Iterator itr = coll.iterator();
            while(itr.hasNext())
            {
                Node elem = (Node) itr.next();
                if(elem.getIsGeneric())
                {
                    continue; // generic node in old model just defines root for appconfig in all service impls.
                }
                String nodeName = elem.getName();
                activeNodeNames.add(MiscUtility.getValidNodeName(nodeName));
                ApmNode subNode = getOrCreateNode(nodeHolder, nodeName);

                String superNodeXpath = "../../ComplexTypes/Node";
                subNode.setInheritFrom(superNodeXpath);

                Attribute[] atrs = ApmAtrs.Node_simpleAtrs;
                for(int i = 0; i < atrs.length; i++)
                {
                    Attribute atr = atrs[i];
                    String atrName = atr.getName();
                    if(isApmAtrMetaData(atrName))
                    {
                        setNodeDetails(subNode, elem, atr);
                    }
                    else
                    {
                        ApmNode n = getOrCreateNode(subNode, atr.getName());
                        setNodeDetails(n, elem, atr);
                    }
                }
                List l = (List) m_nodeRefMap.get(elem.getName());
                if(l != null)
                {
                    Iterator itr2 = l.iterator();

                    while(itr2.hasNext())
                    {
                        Service service = (Service) itr2.next();

                        ApmNode n = getOrCreateNode(subNode, service.getName());
                        // n.getName() is the node name as stored, so the instance path matches the
                        // service child created under Services for the same service.
                        String instanceSuperNodeXpath = "../../../Services/" + n.getName();
                        n.setInstanceOf(instanceSuperNodeXpath);
                    }
                }
            }
        }
        
        // When customizing, every non-parameter child of Nodes whose name was not produced from
        // the source, such as one inherited from the parent, has its IncludeRegExp set to N/A.
        if(isCustomizing()) {
            List allNodes = nodeHolder.getChildren();
            Iterator i = allNodes.iterator();
            while(i.hasNext()) {
                CNode node = (CNode) i.next();
                if (!ConfigUtil.isParameter(node) && !activeNodeNames.contains(node.getName())) {
                    CNode regexp = CNodeUtility.requireChildNode(node,"IncludeRegExp");
                    regexp.setValue("N/A");
                }
            }
        }
        
        return nodeHolder;
    }
    
    
    /**
     * This method traverses the service objects and adds them to the <code>Services</code> node.
     * @param apmConfig the configuration which holds the services
     * @param parent location to add the new service collection node
     * @throws ConfigException
     */
    private void createServices(ApmConfiguration apmConfig,ApmNode parent) throws ConfigException {
        // Services are visited in dependency order. The rank goes up by 100 before each one, so
        // the first gets 100 and the second 200. A service whose settings are empty creates no
        // node but still uses up a rank step.
        ApmNode nodeHolder = getOrCreateNode(parent,"Services");
        ChildTemplate childTemplate = new ChildTemplate();
        childTemplate.setSelectFromExpr("../../ServiceTemplates/*");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Create New APM Service");
        nodeHolder.addMetaData(childTemplate);
        
        ServiceListType type = apmConfig.getEpiApplication().getServiceList();
        if(type != null && type.getService() != null) {
            Collection coll = Utility.orderServices(apmConfig.getEpiApplication());
            int legacyDependencyRank = 0;
            Iterator itr = coll.iterator();
            while(itr.hasNext()) {
                Service elem = (Service) itr.next();
                legacyDependencyRank += 100;
                createGenericServicesFromConfig(apmConfig,elem,nodeHolder,legacyDependencyRank);
            }
        }

        
        // For each service in the parent's Services, the source service is found through the
        // parent's Name parameter. The inheriting node's IsEnabled is set to false when the source
        // lacks that service or has it disabled, and a value that is already false is left alone.
        if(isCustomizing()) {
            ApmNode root = getApmRootNode();
            ApmNode superServicesNode = (ApmNode) root.getNode(m_customizedParentXpath + "/" + "Services");
            if(superServicesNode != null) {
                List services = CNodeUtility.requireChildren(superServicesNode);
                Iterator i = services.iterator();
                while(i.hasNext()) {
                    ApmNode superService = (ApmNode) i.next();
                    ApmNode nameParam = (ApmNode)CNodeUtility.requireChildNode(superService,"Name"); // Get name of service from parent node entry
                    String superServiceName = nameParam.getString();
                    Service inheritedService = Utility.findService(apmConfig.getEpiApplication(),superServiceName);
                    ApmNode virtualNode = (ApmNode)CNodeUtility.requireChildNode(nodeHolder,MiscUtility.getValidNodeName(superServiceName)); 
                    ApmNode isEnabledNode = (ApmNode)CNodeUtility.requireChildNode(virtualNode,"IsEnabled");
                    boolean isVirtualNodeEnabled = isEnabledNode.getBoolean();
                    if(inheritedService == null) 
                    {
                        if(isVirtualNodeEnabled)
                        {
                            isEnabledNode.setValue(false);
                        }
                    }
                    else 
                    {
                        if(!Utility.isEnabled(inheritedService) && isVirtualNodeEnabled) 
                        {
                            isEnabledNode.setValue(false);
                        }
                    }
                }
            }
        }
        
        
    }
        
     /**
      * Name prefixes are checked first, in order, then the implementation class. Example:
      * "DataStore [main]" selects DataStoreServiceTemplate. A name that matches no prefix and a
      * class other than JmsManagerCls falls back to BaseServiceTemplate.
      */
     private String getServiceInheritFrom(ApmNode subNode,Service elem) throws ConfigException
     {
         String serviceName = elem.getName();
         String implementationClass = elem.getClassName();
         String superNodeXpath = baseServiceTypeXpathCN;
         if(serviceName.startsWith("DataStore [")) {
             superNodeXpath = dataStoreServiceTypeXpathCN;
         }
         else if(serviceName.startsWith("UDA Listener Service (")) {
             superNodeXpath = udaListenerServiceTypeXpathCN;
         }
         else if(serviceName.startsWith("Xml Converter Manager")) {
             superNodeXpath = xmlConverterServiceTypeXpathCN;
         }
         else if(JmsManagerCls.class.getName().equals(implementationClass)) {
             superNodeXpath = jmsManagerServiceTypeXpathCN;
         }
    
          return superNodeXpath;
      }
     
    /**
     * This method adds the service object to the <code>Services</code> node passed in.
     * @param apmConfig the configuration which holds the service
     * @param elem the service object
     * @param nodeHolder node to add the service object node to
     * @param legacyDependencyRank rank used to break the tie of equal dependencies
     * @throws ConfigException
     */
    private void createGenericServicesFromConfig(ApmConfiguration apmConfig,Service elem,ApmNode nodeHolder,int legacyDependencyRank) throws ConfigException {
        // Builds the generic definition of one service under Services. Settings are resolved for
        // the Generic configuration, and an empty or null map creates no node. The service
        // inherits its template and gets its rank, ServiceType and NodeRefs recorded; then fields
        // are written in list order, followed by every remaining setting key.
        Map serviceSettings = Utility.getServiceSettings(apmConfig.getEpiApplication(),apmConfig.getDeployment(),apmConfig.getNode(),apmConfig.getAppServer(),elem);
        if(serviceSettings == null || serviceSettings.isEmpty()) {
            return;
        }
        
        ApmNode subNode = getOrCreateNode(nodeHolder,elem.getName());
        
        String superNodeXpath = getServiceInheritFrom(subNode, elem);
        subNode.setInheritFrom(superNodeXpath);
        
        CNode legacyDependencyNode = CNodeUtility.requireChildNode(subNode,"LegacyDependencyRank");
        legacyDependencyNode.setValue(legacyDependencyRank);

        // A null result, meaning the service's type has no matching enum value, skips all the work
        // below and ends in the ConfigException at the bottom.
        ServiceTypeEnum serviceType = ServiceTypeEnum.valueOf(elem.getType());
        ApmNode serviceTypeNode = getOrCreateNode(subNode,"ServiceType");
        if(serviceType != null) {
            serviceTypeNode.setValue(String.valueOf(serviceType.value));
            ServiceNodeListType serviceNodeListType = elem.getServiceNodeList();
            if(serviceNodeListType != null) {
                TypedCollection nodeRefs = serviceNodeListType.getNodeRef();
                if(nodeRefs != null) {
                  Iterator itr2 = nodeRefs.iterator();
                  while(itr2.hasNext()) {
                      NodeRef nodeRef = (NodeRef) itr2.next();
                      addServiceNodeRef(nodeRef.getNodeName(),elem);
                  }
              }
            }
            
            // Fields in the list are written first in list order. The second loop then handles
            // every other key, skipping ProtectedFields, the list key itself and keys already
            // written.
            List fieldList = (List) serviceSettings.get("mellano.epi.management.fieldNamesList");
            if(fieldList == null) {
                fieldList = Collections.EMPTY_LIST;
            }
            Iterator fieldIterator = fieldList.iterator();
            while(fieldIterator.hasNext()) {
                Object keyObj = fieldIterator.next();
                Object val = serviceSettings.get(keyObj);
                String key = String.valueOf(keyObj);
                
                createParameterFromKey(apmConfig,subNode,elem,key,val,true);
            }
            Iterator propIterator = serviceSettings.keySet().iterator();
            while(propIterator.hasNext()) {
                Object keyObj = propIterator.next();
                if (keyObj.equals("ProtectedFields"))
                {
                    continue;
                }
                if(keyObj.equals("mellano.epi.management.fieldNamesList")) {
                    continue;
                }
                if(fieldList.contains(keyObj)) {
                    continue;
                }
                Object val = serviceSettings.get(keyObj);
                String key = String.valueOf(keyObj);
                
                createParameterFromKey(apmConfig,subNode,elem,key,val,true);
            }
            // The domain value is normalized with getValidNodeName. When the result is APM the
            // comment is set with setComment; any other domain uses forceSetComment.
            ApmNode domainNode = (ApmNode)subNode.getChildNode(Service_DomainNameCN.getName());
            if(domainNode != null) {
                domainNode.setValue(MiscUtility.getValidNodeName(elem.getDomainName()));
                if("APM".equals(domainNode.getString())) {
                    subNode.setComment(elem.getComment());
                }
                else {
                    subNode.forceSetComment(elem.getComment());
                }
            }
            else {
                subNode.setComment(elem.getComment());
            }
            
            ApmNode dependencyListNode = getOrCreateNode(subNode,"DependencyList");
            dependencyListNode.setDisplay("DependencyList");

                        
            // Local dependencies become instances of the Dependency type, with ServiceName
            // pointing four levels up to the normalized service name. Remote dependencies are
            // added as RemoteDependencies array items holding the raw name.
            DependencyListType dl = elem.getDependencyList();
            if (dl != null) {
                Iterator it = dl.getDependency().iterator();
                while(it.hasNext()) {
                    Dependency d = (Dependency) it.next();
                    if (!d.getIsRemote()) {
                        ApmNode dependency = getOrCreateNode(dependencyListNode, d.getServiceName());
                        
                        String superXpath = "../../../../ComplexTypes/Dependency";
                        dependency.setInstanceOf(superXpath);
                        
                        ApmNode param = (ApmNode) dependency.getChildNode("ServiceName");
                        if(param != null) {
                            String path = "../../../..";
                            param.setValue(path+ "/" + MiscUtility.getValidNodeName(d.getServiceName()));
                        }
                        
                    }
                    else {
                        ApmNode remoteDep = (ApmNode) subNode.addArrayItem("RemoteDependencies");
                        if(remoteDep != null) {
                            ApmNode serviceName = (ApmNode)remoteDep.getChildNode("ServiceName");
                            serviceName.setValue(d.getServiceName());
                        }
                    }
                }
            }
            
            
        }
        else 
        {
            throw new ConfigException("Unable to determine ServiceType for: " + elem.getName());
        }
        
        
    }


    /**
     * Writes one node's overrides for one service into the entry createNodes made at
     * Nodes/<node>/<service>. With empty settings, customization disables an existing entry and
     * nothing else happens. Otherwise a missing node or service entry throws, and values are
     * written only where they differ from the inherited ones.
     */
    private void createNodeServicesFromConfig(ApmConfiguration apmConfig,Service elem,ApmNode parentNode) throws ConfigException {
        Map serviceSettings = Utility.getServiceSettings(apmConfig.getEpiApplication(),apmConfig.getDeployment(),apmConfig.getNode(),apmConfig.getAppServer(),elem);
        String childNodeName = MiscUtility.getValidNodeName(apmConfig.getNode().getName());
        ApmNode childNode = (ApmNode) parentNode.getChildNode(childNodeName);
        String serviceName = MiscUtility.getValidNodeName(elem.getName());
        ApmNode nodeServiceNode = null;
        if(childNode != null) {
            nodeServiceNode = (ApmNode) childNode.getChildNode(serviceName);
        }
        if(serviceSettings == null || serviceSettings.isEmpty()) {
            if(isCustomizing() && childNode != null && nodeServiceNode != null) {
                CNode isEnabledNode = CNodeUtility.requireChildNode(nodeServiceNode,"IsEnabled");
                isEnabledNode.setValue(false);
            }
            return;
        }
        if(childNode == null) {
            throw new ConfigException("Unable to find node: " + childNodeName + " under node: " + String.valueOf(parentNode));
        }
        if(nodeServiceNode == null) {
            throw new ConfigException("Unable to find node: " + serviceName + " under node: " + String.valueOf(childNodeName));
        }
            
        List fieldList = (List) serviceSettings.get("mellano.epi.management.fieldNamesList");
        if(fieldList == null) {
            fieldList = Collections.EMPTY_LIST;
        }
        Iterator fieldIterator = fieldList.iterator();
        while(fieldIterator.hasNext()) {
            Object keyObj = fieldIterator.next();
            Object val = serviceSettings.get(keyObj);
            String key = String.valueOf(keyObj);
            
            createParameterFromKey(apmConfig,nodeServiceNode,elem,key,val,false);
        }
        Iterator propIterator = serviceSettings.keySet().iterator();
        while(propIterator.hasNext()) {
            Object keyObj = propIterator.next();
            if (keyObj.equals("ProtectedFields"))
            {
                continue;
            }
            if(keyObj.equals("mellano.epi.management.fieldNamesList")) {
                continue;
            }
            if(fieldList.contains(keyObj)) {
                continue;
            }
            Object val = serviceSettings.get(keyObj);
            String key = String.valueOf(keyObj);
            
            createParameterFromKey(apmConfig,nodeServiceNode,elem,key,val,false);
        }
        
    }
    
    /**
     * When the field has no property values and no value is given, the parameter node is made to
     * exist and is returned without a value being set. All other cases go to the four-argument
     * overload.
     */
    private ApmNode setChildNodeValueIfDifferent(ApmNode childNode,String childNodeName,String propName,Object childVal,Field field) throws ConfigException {
        TypedCollection pvl = field.getPropertyValueList();
        if(pvl.isEmpty() && childVal == null) {
            
            // handle 'missing' nulls here.  Since nulls are not first level,
            // we are going to set/create this node to a null value
            
            ApmNode inheritedPropValNode = (ApmNode) childNode.getSuperNode().getChildNode(propName);
            ApmNode propValNode  = (ApmNode) childNode.getChildNode(propName);
            if(propValNode == null)
            {
                propValNode = getOrCreateNode(childNode,propName);
            }
            return propValNode;
            
        }
        return setChildNodeValueIfDifferent(childNode,childNodeName,propName,childVal);
    }

    /**
     * Returns the matching node under <code>Services</code> for a node under
     * <code>Nodes</code>.
     * @param childNode node below a <code>Nodes</code> entry
     * @return the intended super node, or null
     * @throws ConfigException
     */
    private ApmNode getIntendedSuperNode(ApmNode childNode) throws ConfigException
    {
        // Only "/Nodes/" and the node name segment after it are replaced, so the remaining path
        // segments are kept after "/Services/". For example,
        // ".../ApmProduct/Nodes/N1/SvcA" becomes ".../ApmProduct/Services/SvcA".
        String childPath = childNode.getPath();
        String superPath = childPath.replaceFirst("/Nodes/[^/]*/", "/Services/");
        return (ApmNode)m_configManager.getRoot().getNode(superPath);
    }
    
    
    /**
     * A node that is an array element or a simple parameter is its own value node, compared with
     * its super node. Otherwise the property child is looked up both locally and under the super
     * node, and the local child is created when only the inherited one exists. Without a super
     * node, the matching node under Services is used through getIntendedSuperNode.
     */
    private ApmNode setChildNodeValueIfDifferent(ApmNode childNode,String childNodeName,String propName,Object childVal) throws ConfigException {
        ApmNode propValNode;
        ApmNode inheritedPropValNode;
        if(childNode.isArrayElement() || ConfigUtil.isSimpleParameter(childNode))
        {
            inheritedPropValNode = childNode.getSuperNode();
            propValNode  = childNode;
            if(inheritedPropValNode == null)
            {
                inheritedPropValNode = getIntendedSuperNode(childNode);
            }
        }
        else 
        {
            inheritedPropValNode = (ApmNode) childNode.getSuperNode().getChildNode(propName);
            propValNode  = (ApmNode) childNode.getChildNode(propName);
            if(propValNode == null && inheritedPropValNode != null)
            {
                // ensure that the 'GROUP' summary node in Nodes/ entries is present in the target CNode model tree.
                propValNode = getOrCreateNode(childNode,propName);
            }
            if(inheritedPropValNode == null) 
            {
                inheritedPropValNode = getIntendedSuperNode(childNode);
                if(inheritedPropValNode != null) inheritedPropValNode = (ApmNode) inheritedPropValNode.getChildNode(propName);
            }
            // Reached when the inherited node was found only through getIntendedSuperNode and no
            // local child exists. The error is logged and the inherited node is returned, so
            // nothing is written.
            if(propValNode == null && inheritedPropValNode != null)
            {
                log.error("Error:  Not permitted to add: '" + propName + "' under node: '" + childNode + "'; inherited from: " + inheritedPropValNode);
                return inheritedPropValNode;                
            }
        }
        if(inheritedPropValNode == null) {
            throw new ConfigException("Unable to find inherited node: " + propName + " under node: " + String.valueOf(childNode));
        }
        if(propValNode == null) {
            throw new ConfigException("Unable to find property value node: " + propName + " under node: " + String.valueOf(childNode));
        }
        Object inheritedValue = inheritedPropValNode.getTypedValue();
        // For reference values the inherited value's path up to its last slash is prefixed to a
        // child string that does not already start with it. Example: inherited
        // "../../Services/SvcA" and child "SvcB" give "../../Services/SvcB".
        if(inheritedPropValNode.isReference()) {
            String referencePath = String.valueOf(inheritedValue).substring(0, String.valueOf(inheritedValue).lastIndexOf('/') + 1);
            if(childVal != null && childVal instanceof String && !String.valueOf(childVal).startsWith(referencePath)) {
                childVal = referencePath + String.valueOf(childVal);
            }
        }
        // If both values are empty, nothing is written. If both are non-null, the child value is
        // written only when isEquivalent says they differ. If exactly one is null, the child value
        // is written, which can clear an inherited value.
        if(CNodeUtility.isEmptyObject(childVal) && CNodeUtility.isEmptyObject(inheritedValue)) {
            // do nothing, avoid exceptions this causes when setting empty string
        }
        else if(childVal != null && inheritedValue != null) {
            if(!isEquivalent(propValNode.getConfigManager(),childVal,inheritedValue,propValNode.getValueType())) {
                propValNode.setTypedValue(childVal);
            }
        }
        else {
            propValNode.setTypedValue(childVal);
        }
        return propValNode;
    }

    /**
     * Numbers are compared by their text, so Integer 5 equals Long 5 but 5 does not equal 5.0. For
     * value type 7, unequal values are compared again through the manager: a plain value is
     * encrypted to match an encrypted one, or both are decrypted. Any failure is printed and
     * leaves the result false.
     */
    private boolean isEquivalent(ConfigManager mgr,Object obj1,Object obj2, int valueType) throws ConfigException 
    {
        boolean retval = obj1.equals(obj2);
        if(Number.class.isAssignableFrom(obj1.getClass()) && Number.class.isAssignableFrom(obj2.getClass())) {
            retval = obj1.toString().equals(obj2.toString());
        }

        if(!retval && valueType == 7) 
        {
            SecurityContext securityContext = mgr.getSecurityContext();
            boolean obj1IsEncrypted = MiscUtility.isEncrypted(securityContext,obj1.toString());
            boolean obj2IsEncrypted = MiscUtility.isEncrypted(securityContext,obj2.toString());
            if(obj1IsEncrypted && !obj2IsEncrypted)
            {
                try 
                {
                    retval = obj1.equals(mgr.encrypt(obj2.toString()));
                } catch (ConfigException e) {
                    println("ERROR:  Unable to encrypt value - " + e.getMessage());
                }
            }
            else if(!obj1IsEncrypted && obj2IsEncrypted)
            {
                try 
                {
                    retval = obj2.equals(mgr.encrypt(obj1.toString()));
                } 
                catch (ConfigException e) 
                {
                    println("ERROR:  Unable to encrypt value - " + e.getMessage());
                }
                    
            }
            else if(obj1IsEncrypted && obj2IsEncrypted)
            {
                String decrypted1 = null;
                String decrypted2 = null;
                try
                {
                    decrypted1 = mgr.decrypt(obj1.toString());
                }
                catch(Throwable e)
                {
                    println("ERROR:  Unable to decrypt: '"+obj1+"' - " + e.getMessage());
                }
                try
                {
                    decrypted2 = mgr.decrypt(obj2.toString());
                    retval = decrypted2.equals(decrypted1);
                }
                catch(Throwable e)
                {
                    println("ERROR:  Unable to decrypt: '"+obj2+"' - " + e.getMessage());
                }
            }
        }
        
        return retval;
    }

    /**
     * Only wraps the text in an Expression; the node argument does not affect the result.
     */
    private static Expression getEnabledExpr(String exprString,ApmNode node) throws ConfigException 
    {
        Expression expr = new Expression(exprString);
        return expr;
    }

    /**
     * True only in customization mode when the parent has a super node whose own parent is neither
     * ComplexTypes nor ServiceTemplates, and that super node lacks the parameter, or its array
     * template for arrays. Callers only log an error on true and create the parameter anyway.
     */
    private boolean isOverridingWithNewParameter(ApmNode parentNode, String paramName,boolean isArray) throws ConfigException {
        
        if(!isCustomizing()) {
            return false;
        }
        ApmNode parentSuperNode = parentNode.getSuperNode();
        if(parentSuperNode == null) {
            // this indicates a new config element, obviously not overriding something from the ancestor
            return false;
        }
        if(parentSuperNode.getParent() != null) {
            String superParentName = parentSuperNode.getParent().getName();
            if(superParentName.equals("ComplexTypes") || superParentName.equals("ServiceTemplates")) {
                // this is an inherited node from the common model.  Overriding of a common node parameter
                // is supported and does not cause any errors.
                return false;
            }
        }
        boolean retval = false;
        if(isArray) {
            if(parentSuperNode.getArrayTemplate(MiscUtility.getValidNodeName(paramName)) == null) {
                retval = true;
            }
        }
        else {
            if(parentSuperNode.getChildNode(MiscUtility.getValidNodeName(paramName)) == null) {
                retval = true;
            }
        }
        return retval;
    }
    
    private static void warnAboutPropertyNameChanges(CNode node,String legacyPropName,String safePropName)
    {
        if(!legacyPropName.equals(safePropName))
        {
            log.warning("Service parameter has been changed FROM: '" + node.getPath() + "/" + legacyPropName + "' TO: '" + node.getPath() + "/" + safePropName + "'");
        }
    }
    
    /**
     * Resolves a settings key by trying, in order, a property of the service's type, a service
     * attribute, a field, and finally a field property, which is only reported. Base definitions
     * create nodes and set values outright; per-node calls write only differences. Each created
     * value node may gain an IsMandatory expression.
     */
    private void createParameterFromKey(ApmConfiguration apmConfig,ApmNode parentNode,Service service,String mapKey,Object val,boolean isBaseServiceDef) throws ConfigException {
        String legacyPropName = NodeHelper.getPropertyNameFromKey(mapKey);
        String safePropName = MiscUtility.getValidNodeName(legacyPropName);
        String serviceNodeName = MiscUtility.getValidNodeName(service.getName());
        Property p = null;
        p = Utility.findServiceProperty(apmConfig.getEpiApplication(),service.getType(),legacyPropName);
        if(p != null) {
            if(isBaseServiceDef) {
                warnAboutPropertyNameChanges(parentNode,legacyPropName,safePropName);
            }
            getOrCreateServiceProperty(parentNode, val, isBaseServiceDef, safePropName, service, p);
        }
        else {
            // For a service attribute, Comment and Description go onto the service node, and only
            // in base definitions. Other attributes become a typed parameter in the base
            // definition or a difference in a node entry, with IsEnabled looked up one level up.
            ServiceAtr serviceAtr = NodeHelper.findServiceAtr(service,legacyPropName);
            if(serviceAtr != null) {
                if(isApmAtrMetaData(serviceAtr.getAttribute().getName())) {
                    if(isBaseServiceDef) {
                        setNodeDetails(parentNode, serviceAtr.getService(), serviceAtr.getAttribute());
                    }
                    return;
                }
                ApmNode propValNode;
                if(isBaseServiceDef) {
                    warnAboutPropertyNameChanges(parentNode,legacyPropName,safePropName);
                    propValNode = getOrCreateNode(parentNode,safePropName);
                    Class atrType = serviceAtr.getAttribute().getType();
                    setNodeValueType(propValNode, atrType);
                    propValNode.setTypedValue(val);
                }
                else {
                    propValNode = setChildNodeValueIfDifferent(parentNode,serviceNodeName,safePropName,val);
                }
                String pathToIsEnabled = "../";
                setIsMandatory(propValNode,pathToIsEnabled,service.getName(),safePropName);
            }
            else {
                Field field = Utility.findField(service,legacyPropName);
                if(field != null) {
                    String validFieldName = MiscUtility.getValidNodeName(field.getName());
                    boolean alreadyDefinedAsGroup = false;
                    ApmNode predefinedChildNode = (ApmNode)parentNode.getChildNode(validFieldName);
                    if(predefinedChildNode != null)
                    {
                        alreadyDefinedAsGroup = predefinedChildNode.isGroup();
                    }
                    // A field that is not an array, or whose node is already a group, is handled
                    // here. A single property becomes one parameter named after that property.
                    // Several properties become a group named after the field with one child per
                    // property.
                    if(!field.getIsArray() || alreadyDefinedAsGroup)
                    {
                        PropertyListType propListType = field.getPropertyList();
                        TypedCollection properties = propListType != null ? propListType.getProperty() : new TypedList(Property.class);
                        int numProperties = properties.size();
                        if(numProperties == 1) {
                            p = (Property) properties.iterator().next();
                            String localLegacyPropName = p.getName();
                            String localSafePropName = MiscUtility.getValidNodeName(localLegacyPropName);
                            ApmNode propValNode;
                            if(isBaseServiceDef) {
                                warnAboutPropertyNameChanges(parentNode,localLegacyPropName,localSafePropName);
                                if(isOverridingWithNewParameter(parentNode,localSafePropName,false)) {
                                    log.error("Creating new parameters from inherited services is not supported by ASC.  Node: " + parentNode.getPath() + "; Parameter: " + localSafePropName);
                                }
                                propValNode = getOrCreateNode(parentNode,localSafePropName);
                                setNodeValueType(propValNode,p);
                                setFieldValue(field,p,val,propValNode);
                                String comment = p.getComment();
                                if(!CNodeUtility.isEmptyObject(comment))
                                {
                                    propValNode.setComment(comment);
                                }
                                else 
                                {
                                    comment = field.getComment();
                                    if(!CNodeUtility.isEmptyObject(comment))
                                    {
                                        propValNode.setComment(comment);
                                    }
                                }
                                String description = field.getDescription();
                                if(!CNodeUtility.isEmptyObject(description))
                                {
                                    propValNode.setDescription(description);
                                }
                            }
                            else
                            {
                                propValNode = setChildNodeValueIfDifferent(parentNode,serviceNodeName,localSafePropName,val,field);
                            }
                            // Single-property fields look for IsEnabled two levels up and pass the
                            // normalized service name. getMandatoryPropKey normalizes the names
                            // again when building the key.
                            String pathToIsEnabledParam = "../../";
                            setIsMandatory(propValNode,pathToIsEnabledParam,serviceNodeName,localSafePropName);
                        }
                        else if(numProperties > 1) {
                            String localLegacyFieldName = field.getName();
                            ApmNode groupNode;
                            Object[] valObjs = null;
                            
                            // Only a value whose runtime class is exactly Object[] passes this
                            // test; a String[], for example, does not. A one-element array is
                            // unwrapped to its single element.
                            if(val != null && val.getClass().isAssignableFrom(Object[].class))
                            {
                              Object[] complexObjs = (Object[]) val;
                              if(complexObjs.length == 1)
                              {
                                  val = complexObjs[0];
                              }
                            }
                            
                            if(val != null) {
                                if(!(val instanceof ComplexObj)) {
                                    throw new ConfigException("Group value is not a ComplexObj: " + field.getName());
                                }

                                
                                // Values are matched to properties by position. Example:
                                // properties Host and Port with a ComplexObj holding "h" and 80
                                // set Host to "h" and Port to 80. A length mismatch throws.
                                ComplexObj complexObj = (ComplexObj) val;
                                valObjs = complexObj.getObjAr();
                                if(valObjs.length != properties.size()) {
                                    throw new ConfigException("Values don't match Properties in Group: " + field.getName());
                                }
                                
                            }
                            if(isBaseServiceDef) {
                                warnAboutPropertyNameChanges(parentNode,localLegacyFieldName,validFieldName);
                                if(isOverridingWithNewParameter(parentNode,validFieldName,false)) {
                                    log.error("Creating new group parameters from inherited services is not supported by ASC.  Node: " + parentNode.getPath() + "; Parameter: " + validFieldName);
                                }
                                groupNode  = getOrCreateNode(parentNode,validFieldName);
                                groupNode.setIsGroup(true);
                                String comment = field.getComment();
                                if(!CNodeUtility.isEmptyObject(comment)) {
                                    groupNode.setComment(comment);
                                }
                                String description = field.getDescription();
                                if(!CNodeUtility.isEmptyObject(description)) {
                                    groupNode.setDescription(description);
                                }
                            }
                            else {
                                // Node entries never create the group. They use the group already
                                // inherited from the base definition and write each property only
                                // when a value array exists.
                                groupNode = (ApmNode)parentNode.getChildNode(validFieldName);
                            }
                            int j = 0;
                            Iterator pIter = properties.iterator();
                            while(pIter.hasNext()) 
                            {
                                Property property = (Property) pIter.next();
                                ApmNode propValNode = null;
                                String localLegacyPropName = property.getName();
                                String localSafePropName = MiscUtility.getValidNodeName(localLegacyPropName);
                                if(isBaseServiceDef) 
                                {
                                    warnAboutPropertyNameChanges(groupNode,localLegacyPropName,localSafePropName);
                                    propValNode = getOrCreateNode(groupNode,localSafePropName);
                                    setNodeValueType(propValNode,property);
                                    if(valObjs != null)
                                    {
                                        propValNode.setTypedValue(valObjs[j]);
                                    }
                                    String comment = property.getComment();
                                    if(!CNodeUtility.isEmptyObject(comment))
                                    {
                                        propValNode.setComment(comment);
                                    }
                                }
                                else if(valObjs != null)
                                {
                                    propValNode = setChildNodeValueIfDifferent(groupNode,serviceNodeName,localSafePropName,valObjs[j]);
                                }
                                // Group members look for IsEnabled three levels up. A member is
                                // skipped when no value node was produced, as happens for a node
                                // entry without values.
                                String pathToIsEnabledParam = "../../../";
                                if(propValNode != null)
                                {
                                    setIsMandatory(propValNode,pathToIsEnabledParam,service.getName(),localSafePropName);
                                }
                                j++;
                            }
                            
                            
                        }
                        else {
                            println("ERROR: unable to set field properties for: " + field.getName());
                        }
                    }
                    else 
                    {
                        // handle FIELD arrays here
                        if(isBaseServiceDef)
                        {
                            if(isOverridingWithNewParameter(parentNode,validFieldName,true))
                            {
                                log.error("Creating new array parameters from inherited services is not supported by ASC.  Node: " + parentNode.getPath() + "; Parameter: " + validFieldName);
                            }
                            warnAboutPropertyNameChanges(parentNode,field.getName(),validFieldName);
                            createArray(parentNode,service,field);
                        }
                        if(val != null)
                        {
                            if(val.getClass().isAssignableFrom(Object[].class))
                            {
                                
                                PropertyListType propListType = field.getPropertyList();
                                TypedCollection properties = propListType.getProperty();
                                Object[] complexObjs = (Object[]) val;
                                int numRows = complexObjs.length;
                                for(int i = 0; i < numRows; i++ )
                                {
                                    Object[] valObjs;
                                    if(properties.size() > 1)
                                    {
                                        ComplexObj complexObj = (ComplexObj) complexObjs[i];
                                        valObjs = complexObj.getObjAr();
                                    }
                                    else
                                    {
                                        valObjs = new Object[]{complexObjs[i]};
                                    }
                                    if(valObjs.length != properties.size())
                                    {
                                        throw new ConfigException("Values don't match Properties in array: " + field.getName());
                                    }

                                    ApmNode arrayInstanceNode;
                                    if(isBaseServiceDef)
                                    {
                                        // In the base definition, row i is fetched or appended
                                        // after the template. Rows are handled from index 0
                                        // upward, so each missing row is appended at the index it
                                        // is meant to fill.
                                        arrayInstanceNode = getOrCreateArrayTemplate(parentNode, validFieldName);
                                        arrayInstanceNode = getOrCreateArrayItem(arrayInstanceNode, validFieldName, i);
                                    }
                                    else
                                    {
                                        // test for array instance
                                        List arrayElements = parentNode.getArrayElements(validFieldName);
                                        // In a node entry an existing element i is reused.
                                        // Otherwise a row is appended; if that fails because no
                                        // array exists yet, the array is created and the append is
                                        // tried again.
                                        if(arrayElements == null || arrayElements.isEmpty() || i > (arrayElements.size() - 1))
                                        {
                                            arrayInstanceNode = (ApmNode)parentNode.addArrayItem(validFieldName);
                                            if(arrayInstanceNode == null) {
                                                createArray(parentNode,service,field);
                                                arrayInstanceNode = (ApmNode)parentNode.addArrayItem(validFieldName);
                                            }
                                        }
                                        else
                                        {
                                            arrayInstanceNode = (ApmNode)arrayElements.get(i);
                                        }
                                        if(arrayInstanceNode == null)
                                        {
                                            throw new ConfigException("Unable to find arrayInstanceNode for " + service.getName() + "." + field.getName());
                                        }
                                    }
                                    int j = 0;
                                    Iterator pIter = properties.iterator();
                                    while(pIter.hasNext())
                                    {
                                        Property property = (Property) pIter.next();
                                        String validPropName = MiscUtility.getValidNodeName(property.getName());
                                        ApmNode propertyNode = (ApmNode)arrayInstanceNode.getChildNode(validPropName);
                                        // Null row values are skipped, so the row keeps its
                                        // template or inherited value for that column.
                                        if(valObjs[j] != null)
                                        {
                                            if(isBaseServiceDef)
                                            {
                                                propertyNode.setTypedValue(valObjs[j]);
                                            }
                                            else
                                            {
                                                setChildNodeValueIfDifferent(propertyNode,validFieldName,validPropName,valObjs[j]);
                                            }
                                        }
                                        j++; // increment the object ary index
                                    }
                                    
                                }// end for 'i'
                                
                                // remove inherited rows beyond the number of rows given
                                if(isCustomizing())
                                {
                                    // Example: 5 inherited rows and 3 given rows delete the rows
                                    // at indexes 4 and then 3. A plain remove is tried first and
                                    // forceRemove only if it fails. The list is a copy, so the
                                    // removals do not shift the positions being read.
                                    List inheritedArrayRows = copyArrayElements(parentNode,validFieldName);
                                    int numRowsToDelete = inheritedArrayRows.size() - numRows;
                                    if(numRowsToDelete > 0)
                                    {
                                        for (int i=1; i<=numRowsToDelete; i++)
                                        {
                                            int idx = inheritedArrayRows.size() - i;
                                            ApmNode virtualRow = (ApmNode) inheritedArrayRows.get(idx);
                                            if(!virtualRow.remove())
                                            {
                                                if(!virtualRow.forceRemove())
                                                {
                                                    println("Unable to force row removal: " + virtualRow.getPath() + " for Configuration: " + apmConfig);
                                                }
                                            }
                                        }
                                    }
                                }
                                
                                
                            }
                            else
                            {
                                println("ERROR: Array val = " + String.valueOf(val));
                            }
                        }
                        else if(isCustomizing()) // user value for the array is null - just delete em' all
                        {
                            // A null array value in customization mode removes every inherited
                            // row, using the same remove-then-forceRemove fallback.
                            List inheritedArrayRows = copyArrayElements(parentNode,validFieldName);
                            Iterator i = inheritedArrayRows.iterator();
                            while(i.hasNext()) {
                                ApmNode virtualRow = (ApmNode)i.next();
                                if(!virtualRow.remove())
                                {
                                    if(!virtualRow.forceRemove())
                                    {
                                        println("Unable to force row removal: " + virtualRow.getPath() + " for Configuration: " + apmConfig);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    ServiceFieldProperty sfp = NodeHelper.findFieldProperty(service,legacyPropName);
                    if(sfp != null) {
                        println("------>  WARNING: Cannot handle 'FieldGroup' properties yet... : " + service.getName() + "." + sfp.getField().getName() + "." + sfp.getProperty().getName());
                    }
                    else {
                        println("------>  ERROR: Cannot find property : " + service.getName() + "." + legacyPropName + " = " + String.valueOf(val));
                    }
                    
                }
            }
        }
    }

    /**
     * The property's stored default is written as it is only when the field has no property
     * values, the value is null and a default exists. Every other case writes the typed value,
     * which may be null.
     */
    private static void setFieldValue(Field field,Property p,Object val,ApmNode propValNode) throws ConfigException
    {
        TypedCollection pvl = field.getPropertyValueList();
        if(pvl.isEmpty() && val == null && p.getDefaultValue() != null) {
            // This is a FIELD, the value is normally extracted from
            // one of its properties.  But if those properties lack
            // a value (and have a default), then we want to use
            // the stored default in our field.
            propValNode.setValue(p.getDefaultValue());
        }
        else {
            propValNode.setTypedValue(val);
        }
    }

    /**
     * The base definition creates and types the parameter, sets its value and copies a non-empty
     * property comment. A node entry writes only a difference. In both cases IsEnabled is looked
     * up one level up for the mandatory check.
     */
    private ApmNode getOrCreateServiceProperty(ApmNode parentNode, Object val, boolean isBaseServiceDef, String propName, Service service, Property p) throws ConfigException
    {
        String serviceNodeName = MiscUtility.getValidNodeName(service.getName());
        ApmNode propValNode;
        if(isBaseServiceDef) 
        {
            propValNode = getOrCreateNode(parentNode,propName);
            setNodeValueType(propValNode,p);
            propValNode.setTypedValue(val);
            String comment = p.getComment();
            if(!CNodeUtility.isEmptyObject(comment))
            {
                propValNode.setComment(comment);
            }
        }
        else
        {
            propValNode = setChildNodeValueIfDifferent(parentNode,serviceNodeName,propName,val);
        }
        String pathToIsEnabledParam = "../";
        setIsMandatory(propValNode,pathToIsEnabledParam,service.getName(),propName);
        return propValNode;
    }

    /**
     * Children built from the property list that have no super node become mandatory, depending on
     * IsEnabled three levels up, when their default value is USER_CONFIGURE. All other such
     * children are marked not mandatory.
     */
    private void createArray(ApmNode parentNode, Service service,Field field) throws ConfigException
    {
        ApmNode fieldNode = getOrCreateNode(parentNode,field.getName());
        fieldNode.setAsArray();
        fieldNode.setComment(field.getComment());
        fieldNode.setDescription(field.getDescription());

        createPropertyListTypeNodes(fieldNode,field.getPropertyList());
        List children = fieldNode.getChildren();
        Iterator i = children.iterator();
        while(i.hasNext()) 
        {
            ApmNode child = (ApmNode)i.next();
            ApmNode superNode = child.getSuperNode();
            if(superNode == null) 
            {
                Object val = child.getTypedValue();
                if("USER_CONFIGURE".equals(val))
                {
                    Expression isEnabledExpr = getEnabledExpr("../../../IsEnabled/text()",child);
                    IsMandatory mandatoryMD = new IsMandatory(isEnabledExpr);
                    child.addMetaData(mandatoryMD);
                }
                else 
                {
                    child.setMandatory(false);
                }
            }
        }
    }
    
    
    /**
     * This method sets node details for the epi service object and app server object.
     * @param node the node to update
     * @param obj apm service or appserver object
     * @param atr apm atr
     * @throws ConfigException
     */
    private void setNodeDetails(ApmNode node,XmlElement obj,Attribute atr) throws ConfigException
    {
        // Comment and Description set the node's own comment or description from the object. Any
        // other attribute sets the node type from the attribute and then the value read through
        // its accessor.
        String atrName = atr.getName();
        if(isApmAtrMetaData(atrName)) 
        {
            if(atrName.equals("Comment")) 
            {
                addComment(node,obj,atr);
            }
            else if(atrName.equals("Description")) 
            {
                addDescription(node,obj,atr);
            }
            else
            {
                println("ERROR: Unhandled meta data for atr: " + atrName);
            }
        }
        else
        {
            if(setNodeType(node,atr)) 
            {
                AttributeAccessor accessor = atr.getAccessor();
                Object val = accessor.get(obj);
                node.setTypedValue(val);
            }
        }
    }
    
    /**
     * Returns false, without changing anything, for Comment and Description. Otherwise it sets the
     * node type from the accessor's Java type and returns true.
     */
    private boolean setNodeType(ApmNode node,Attribute atr) throws ConfigException
    {
        String atrName = atr.getName();
        if(isApmAtrMetaData(atrName)) 
        {
            return false;
        }
        
        AttributeAccessor accessor = atr.getAccessor();
        Class type = accessor.getType();
        CNodeUtility.setNodeTypeByClass(node, type);
        return true;
    }
    
    private void addComment(ApmNode node,Object obj,Attribute atr) throws ConfigException
    {
        if (atr != null) 
        {
            AttributeAccessor accessor = atr.getAccessor();
            node.setComment((String)accessor.get(obj));
        }
    }
    
    private void addDescription(ApmNode node,Object obj,Attribute atr) throws ConfigException
    {
        if (atr != null) 
        {
            AttributeAccessor accessor = atr.getAccessor();
            node.setDescription((String)accessor.get(obj));
        }
    }
    
    
    private ApmNode getOrCreateNode(ApmNode parent,String newNodeName) throws ConfigException {
        return (ApmNode) CNodeUtility.getOrCreateNode(parent, newNodeName);
    }
    
    /**
     * Returns the created or reused nodes in list order. The result is empty when the list or its
     * properties are null.
     */
    private List createPropertyListTypeNodes(CNode parent,PropertyListType propListType) throws ConfigException {
        List retval = new ArrayList();
        if(propListType != null) {
            TypedCollection properties = propListType.getProperty();
            if(properties != null) {
                Iterator i = properties.iterator();
                while(i.hasNext()) {
                    Property property = (Property) i.next();
                    ApmNode newNode = createPropertyMigrationNode(parent,property);
                    retval.add(newNode);
                }
            }
        }
        return retval;
    }
    
    /**
     * When the parent is an array, that is its own parent holds an array template under the
     * parent's name, the property goes under the template instead. A non-empty default is parsed
     * by property type through XmlHelper; an empty or null default leaves the value null.
     */
    private ApmNode createPropertyMigrationNode(CNode parent, Property property) throws ConfigException 
    {
        ApmNode propertyNode = null;
        ApmNode arrayTemplate = (ApmNode)((ApmNode)parent.getParent()).getArrayTemplate(parent.getName());
        if(arrayTemplate != null) {
            propertyNode = getOrCreateNode(arrayTemplate,property.getName());
        }
        else 
        {
            propertyNode = getOrCreateNode((ApmNode)parent,property.getName());
        }
        String propertyDefaultValue = property.getDefaultValue();
        Object serviceValueObject;
        if(propertyDefaultValue != null && propertyDefaultValue.length() != 0) {
            serviceValueObject = XmlHelper.getSingleObjectValue(property.getType(), propertyDefaultValue);
        }
        else {
            serviceValueObject = null;
        }
        propertyNode.setComment(property.getComment());

        setNodeValueType(propertyNode,property);
        
        propertyNode.setTypedValue(serviceValueObject);
        return propertyNode;
    }
    
    /**
     * The type is set first, because getOrCreateEnum reads it for the enum value column. The first
     * range becomes the node's range with step "1", and later ranges only print a warning.
     * Discrete values become enum rows whose value and description are the same text.
     */
    private void setNodeValueType(ApmNode node,Property property) throws ConfigException 
    {
        node.setType(getValueType(property));
        ValidValueListType type = property.getValidValueList();
        if(type == null) {
            return;
        }
        TypedCollection validValues = type.getValidValue();
        if(validValues != null) 
        {
            List enumeratedVals = new ArrayList(validValues.size());

            // iterate over the valid values, collecting a range and discrete values
            Range range = null;          
            Range setRange = null;
            boolean isRangeSet = false;
            Iterator i = validValues.iterator();
            while(i.hasNext()) 
            {
                ValidValue validValue = (ValidValue) i.next();
                String discreteValue = validValue.getDiscreteValue();

                range = validValue.getRange();
                if(range!=null)
                {
                    if(!isRangeSet)
                    {
                        node.setRange(range.getMin(),range.getMax(),"1");
                        isRangeSet = true;
                        setRange = range;
                    }
                    else
                    {
                        println("WARNING:  Multiple ranges are no longer supported when using ASC: " + property.getName() + " min:" + range.getMin() + " max:" + range.getMax()); 
                    }
                }
                else
                {
                    enumeratedVals.add(new String[]{discreteValue,discreteValue});                
                }
            }

            // If ranges and discrete values are mixed, the range is kept, a warning is printed and
            // no enum is added.
            if(!enumeratedVals.isEmpty() && isRangeSet)
            {
                println("WARNING:  Mixture of ranges and discrete values is no longer supported: " + property.getName() + " min:" + setRange.getMin() + " max:" + setRange.getMax());
                return;
            }
            else if(!isRangeSet) // no range, i.e. discrete values only. 
            {
                getOrCreateEnum(node,enumeratedVals);
            }
        }
    }
    
    /**
     * Creates the md:enum metadata only once. Its row array has a val column typed like the parent
     * and a desc column of type 4. Every call then adds the given value and description pairs
     * through addEnumValue, in list order.
     */
    public ApmNode getOrCreateEnum(ApmNode parentNode,List enumeratedVals) throws ConfigException
    {
        ApmNode enumNode = (ApmNode)parentNode.getChildNode("md:enum");
        if(enumNode==null)
        {
            // create the enum metadata with typed val/desc columns
            enumNode = (ApmNode)parentNode.createChildNode("md:enum");
            ApmNode rowNode  = (ApmNode)enumNode.createChildNode("row");
            rowNode.setAsArray();
            
            rowNode.setChildValue("val","");
            List tmpChildren = rowNode.getChildren("val");
            if (tmpChildren!=null && tmpChildren.size()==1)
            {
                ApmNode enumValNode = (ApmNode)tmpChildren.get(0);
                enumValNode.setType(parentNode.getValueType());
            }
            rowNode.setChildValue("desc","");
            tmpChildren = rowNode.getChildren("desc");
            if (tmpChildren!=null && tmpChildren.size()==1)
            {
                ApmNode enumDescNode = (ApmNode)tmpChildren.get(0);
                enumDescNode.setType(4);
            }
        }
        if(!enumeratedVals.isEmpty())
        {
            for (int i=0; i<enumeratedVals.size(); i++)
            {
                String[] arr = (String[])enumeratedVals.get(i);
                parentNode.addEnumValue(arr[0],arr[1]);
            }
        }
        return enumNode;
    }

    
    
    private void setNodeValueType(ApmNode node,Class clazz) throws ConfigException 
    {
        CNodeUtility.setNodeTypeByClass(node, clazz);
    }
    
    
    private int getValueType(Property p) throws ConfigException 
    {
        return CNodeUtility.getNodeTypeByClass(NodeHelper.getValueTypeClass(p));
    }
    
    /**
     * Only the exact, case-sensitive names Comment and Description are treated as metadata.
     */
    private boolean isApmAtrMetaData(String atrName) 
    {
        boolean retval = ("Comment".equals(atrName) || "Description".equals(atrName));
        return retval;
    }
    
    /**
     * Lists are created lazily per node name. A service is added once for each NodeRef that names
     * the node, so duplicate NodeRefs give duplicate entries.
     */
    private void addServiceNodeRef(String nodeName,Service service) {
        Object obj = m_nodeRefMap.get(nodeName);
        List serviceList;
        if(obj == null) {
            serviceList = new ArrayList();
            m_nodeRefMap.put(nodeName,serviceList);
        }
        else {
            serviceList = (List) obj;
        }
        serviceList.add(service);
    }
    
    
    /**
     * Builds mellanoCommon/config/Deployer: hidden Types holding three templates, Generator and
     * Transporter lists with one APM instance each, and an APM deployment unit wired to both.
     * Returns the config node.
     */
    public ApmNode addDeployer() throws ConfigException {
    
        // The Types holder keeps three templates. Class and URL are mandatory in every
        // non-template node because the expression is false only directly under Types, while
        // DestinationURL is never mandatory. The Types node is hidden once everything is built.
        ApmNode root = (ApmNode) m_configManager.getRoot();
        ApmNode parent = null;
        ApmNode child = null;
        ApmNode instanceNode = null;
        CNode paramNode = null;
        
        //the condition is root/Types
        Expression mandatoryForSubclassExpr = new Expression("if(name($node/../../..)='Types','false','true')"); 
        
        ApmNode mellanoCommonNode = getOrCreateNode(root,"mellanoCommon");
        ApmNode configNode = getOrCreateNode(mellanoCommonNode,"config");
        ApmNode deployNode = getOrCreateNode(configNode,"Deployer");
        ApmNode typesNode = getOrCreateNode(deployNode,"Types");
        //TemplateGenerator
        parent =  getOrCreateNode(typesNode,"TemplateGenerator");
        child = getOrCreateNode(parent,"Class");
        child.setType(4);
        child.addMetaData(new IsMandatory(mandatoryForSubclassExpr));
        
        child = getOrCreateNode(parent,"URL");
        child.setType(4);
        child.addMetaData(new IsMandatory(mandatoryForSubclassExpr));

        
        parent =  getOrCreateNode(typesNode,"TemplateTransporter");
        child = getOrCreateNode(parent,"Class");
        child.setType(4);
        child.addMetaData(new IsMandatory(mandatoryForSubclassExpr));

        child = getOrCreateNode(parent,"DestinationURL");
        child.setType(4);

        parent =  getOrCreateNode(typesNode,"TemplateDeploymentUnit");
        child = getOrCreateNode(parent,"Transporter");
        ChildTemplate childTemplate = new ChildTemplate();
        childTemplate.setSelectFromExpr("../../../../TransporterList/*");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Assign Transporter");
        childTemplate.setNameExpr("name($selected)");
        child.addMetaData(childTemplate);
        
        child = getOrCreateNode(parent,"Generator");
        childTemplate = new ChildTemplate();
        childTemplate.setSelectFromExpr("../../../../GeneratorList/*");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Assign Generator");
        childTemplate.setNameExpr("name($selected)");
        child.addMetaData(childTemplate);
        
        //GeneratorList
        child = getOrCreateNode(deployNode,"GeneratorList");
        childTemplate = new ChildTemplate();
        childTemplate.setExtendExpr("../../Types/TemplateGenerator");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Create New Generator");
        child.addMetaData(childTemplate);
        
        // The APM generator and transporter are the single preset entries of their lists. Their
        // Class values name implementation classes, and the generator's URL is fixed.
        instanceNode = getOrCreateNode(child,"ApmGenerator");
        instanceNode.setInheritFrom("../../Types/TemplateGenerator");
        paramNode = instanceNode.getChildNode("Class");
        paramNode.setTypedValue("mellano.epi.configuration.deployer.GeneratorImpl");
        
        paramNode = instanceNode.getChildNode("URL");
        paramNode.setTypedValue("Nodes/Application");


        
        child = getOrCreateNode(deployNode,"TransporterList");
        childTemplate = new ChildTemplate();
        childTemplate.setExtendExpr("../../Types/TemplateTransporter");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Create New Transporter");
        child.addMetaData(childTemplate);
        
        instanceNode = getOrCreateNode(child,"ApmTransporter");
        instanceNode.setInheritFrom("../../Types/TemplateTransporter");
        paramNode = instanceNode.getChildNode("Class");
        paramNode.setTypedValue("mellano.epi.configuration.deployer.TransporterImpl");
        paramNode = instanceNode.getChildNode("DestinationURL");
        
        // DestinationURL is computed from the Java system property mellano.apm.configStagingDirUrl.
        Expression envVarExpr = new Expression("exit-point('com.mellano.config.core.model.xpath.exitpoint.JavaSysProp','mellano.apm.configStagingDirUrl')");
        ((ApmNode)paramNode).addMetaData(envVarExpr);

        
        child = getOrCreateNode(deployNode,"DeploymentUnits");
        childTemplate = new ChildTemplate();
        childTemplate.setExtendExpr("../../Types/TemplateDeploymentUnit");
        childTemplate.setExtendType("inherit");
        childTemplate.setActionName("Create New Deployment Unit");
        child.addMetaData(childTemplate);
        
        // The APM deployment unit inherits the template and gets one Transporter and one Generator
        // child, each inheriting the matching list entry four levels up.
        ApmNode depUnitNode = getOrCreateNode(child,"ApmDeploymentUnit");
        depUnitNode.setInheritFrom("../../Types/TemplateDeploymentUnit");
        
        ApmNode transporterNode = (ApmNode) depUnitNode.getChildNode("Transporter");
        instanceNode = getOrCreateNode(transporterNode,"ApmTransporter");
        instanceNode.setInheritFrom("../../../../TransporterList/ApmTransporter");
        ApmNode generatorNode = (ApmNode) depUnitNode.getChildNode("Generator");
        instanceNode = getOrCreateNode(generatorNode,"ApmGenerator");
        instanceNode.setInheritFrom("../../../../GeneratorList/ApmGenerator");
        typesNode.addMetaData(new IsHidden(Boolean.TRUE));
        
        return configNode;
    }
    
    /**
     * Returns the existing array template. If there is none, it returns whatever addArrayItem
     * gives for that name.
     */
    private ApmNode getOrCreateArrayTemplate(ApmNode parentNode,String validFieldName) throws ConfigException
    {
        ApmNode retval = (ApmNode) parentNode.getArrayTemplate(validFieldName);
        if(retval == null) {
            retval = (ApmNode) parentNode.addArrayItem(validFieldName);
        }
        return retval;
    }
    
    /**
     * The element is looked up on the template's parent, since array elements live beside the
     * template. A missing element is appended, so the caller must request indexes in ascending
     * order.
     */
    private ApmNode getOrCreateArrayItem(ApmNode arrayTemplateNode,String validArrayItemName,int idx) throws ConfigException {
        ApmNode retval = null;
        try {
            retval = ((ApmNode)arrayTemplateNode.getParent()).getArrayElement(validArrayItemName,idx);
        }
        catch(ConfigException e) {
            // getArrayElement throws if the element does not exist
        }
        if(retval == null) {
            retval = (ApmNode) ((ApmNode)arrayTemplateNode.getParent()).addArrayItem(validArrayItemName);
        }
        return retval;
    }
    
    /**
     * Returns a new list even when the node has no elements, so callers can remove rows while
     * iterating it.
     */
    private List copyArrayElements(ApmNode node,String name) throws ConfigException
    {
        List elements = node.getArrayElements(name);
        return elements != null ? new ArrayList(elements) : new ArrayList();
    }
    
    /**
     * Example: the path "../" for a mandatory property gives "../IsEnabled/text()", so the
     * parameter is mandatory exactly while its service's IsEnabled is true.
     */
    private void setIsMandatory(ApmNode propValNode,String pathToIsEnabledParam,String serviceName,String propertyName) throws ConfigException 
    {
        boolean isMandatory = isMandatoryProperty(serviceName,propertyName);
        if(isMandatory)
        {
            Expression isEnabledExpr = getEnabledExpr(pathToIsEnabledParam + "IsEnabled" + "/text()",propValNode);
            IsMandatory mandatoryMD = new IsMandatory(isEnabledExpr);
            propValNode.addMetaData(mandatoryMD);
        }
    }
    
    private static SecurityContext createAscSecurityContext() throws ConfigException 
    {
        SecurityContext context = new UAMSSecurityContext("SysCtcUser","ASC");
        return context;
    }
    
    /**
     * Logs out any current session before installing a fresh security context from
     * createAscSecurityContext, so the manager never keeps the old context.
     */
    private static void initializeUAMS(ConfigManager configManager) throws ConfigException {
            MiscUtility.logoutConfigManager(configManager);
            SecurityContext context = createAscSecurityContext();
            configManager.setSecurityContext(context);
    }
    
}
