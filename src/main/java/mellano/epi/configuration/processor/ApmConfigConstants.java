package mellano.epi.configuration.processor;

/**
 * Constants related to APM XML configuration and also to APM configuration parts.
 * 
 */
public interface ApmConfigConstants
{
  /**
   * Separator joined into every XPATH constant below, so changing it changes all of them.
   */
  public static final String SLASH = "/";
  
  // APM
  public static final String APM = "APM";
  // TOP Nodes in the APM configurations
  public static final String APM_PRODUCT = "ApmProduct";
  public static final String SERVICES = "Services";
  public static final String SERVICE = "Service";
  public static final String DEPENDENCY_LIST = "DependencyList";
  public static final String COMPLEX_TYPES = "ComplexTypes"; // ApM mapping
  public static final String SERVICE_TEMPLATES = "ServiceTemplates"; // ApM mapping
  public static final String BASE_SERVICE_TYPE = "BaseServiceTemplate"; // ApM mapping  
  public static final String DATA_STORE_SERVICE_TMPL = "DataStoreServiceTemplate";
  public static final String UDA_LISTENER_SERVICE_TMPL = "UdaListenerServiceTemplate";
  public static final String XML_CONVERTER_SERVICE_TMPL = "XmlConverterServiceTemplate";
  public static final String JMS_MANAGER_SERVICE_TMPL = "JmsManagerServiceTemplate";
  public static final String DUMMY = "Dummy"; // ApM mapping
  public static final String NODES = "Nodes";
  public static final String NODE = "Node"; // A generic md-node
  public static final String NAME = "Name"; // A generic name
  public static final String SERVICE_NAME = "ServiceName";
  public static final String DEPENDENCY = "Dependency";
  public static final String IS_GENERIC = "IsGeneric";
  public static final String INFO_CLASS = "InfoClass";
  public static final String APPSERVERS = "AppServers";
  public static final String APPSERVER = "AppServer";
  public static final String REMOTE_DEPENDENCIES = "RemoteDependencies";
  public static final String TITLE = "Title";
  public static final String VERSION = "Version";
  public static final String INCLUDE_REGEXP = "IncludeRegExp";
  public static final String EXCLUDE_REGEXP = "ExcludeRegExp";
  public static final String UNKNOWN = "unknown";
  public static final String NOT_APPLICABLE = "N/A";
  public static final String CLASS_NAME = "ClassName";
  public static final String IS_ENABLED = "IsEnabled";
  public static final String AUTO_START = "AutoStart";	
  public static final String VERBOSE = "Verbose";
  public static final String SERVICE_TYPE = "ServiceType";
  public static final String DELAY = "Delay";
  public static final String CRON = "Cron";
  public static final String PERIOD = "Period";
  public static final String ITERATIONS = "Iterations";
  public static final String LEGACY_DEPENDENCY_RANK = "LegacyDependencyRank";
  // A generic domain name attribute
  public static final String DOMAIN_NAME = "DomainName";
	
  public static final String APM_APPLICATION = "ApmApplication";
  public static final String APM_DEPLOYMENT = "ApmDeployment";
	
  public static final String APM_PROJECT = "ApmProject";
  /**
   * Yields "ApmProject.conf".
   */
  public static final String APM_PROJECT_FILE_NAME = APM_PROJECT + ".conf";
	
  public static final String AIF_PRODUCT_NODE_NAME = "Aif";
  public static final String AIF_PRODUCT_FILE_NAME = "AifProduct.conf";
	
  public static final String MELLANO_CORE_NODE_NAME = "mellanoCore";
  public static final String CORE_PRODUCT_FILE_NAME = "CoreProduct.conf";
	
  public static final String MELLANO_ROOT  = "root";
  /**
   * Yields "root.conf". MELLANO_ROOT has the same value as DEFAULT_ROOT_NODE_NAME.
   */
  public static final String MELLANO_ROOT_FILE_NAME    = MELLANO_ROOT+".conf";
	
  public static final String APM_PRODUCT_FILE_NAME    = "ApmProduct.conf";
	
  public static final String APM_DEPLOYER_FILE_NAME = "MellanoApmDeployer.conf";
	
  public static final String DEFAULT_ROOT_NODE_NAME = "root";
	
  public static final String DEFAULT_CONFIG_VERSION = "1.1";

  // A predefined unique name that is implicitly set during the file-order building process
  public static final String MELLANO_COMMON = "mellanoCommon";
  /**
   * Relative paths built with SLASH. For example, SERVICES_XPATH becomes
   * "mellanoCommon/ApmProduct/Services" and CORE_PRODUCT_XPATH becomes "mellanoCommon/mellanoCore".
   */
  public static final String APM_PRODUCT_XPATH   = MELLANO_COMMON + SLASH + APM_PRODUCT;
  public static final String AIF_PRODUCT_XPATH   = MELLANO_COMMON + SLASH + AIF_PRODUCT_NODE_NAME;
  public static final String CORE_PRODUCT_XPATH  = MELLANO_COMMON + SLASH + MELLANO_CORE_NODE_NAME;
  /**
   * Rooted at APM rather than mellanoCommon, giving "APM/ApmProject".
   */
  public static final String APM_PROJECT_XPATH   = APM + SLASH + APM_PROJECT;
  /**
   * Depends on APM_PRODUCT_XPATH, so it must stay declared after it.
   */
  public static final String SERVICES_XPATH      = APM_PRODUCT_XPATH +SLASH + SERVICES;
	
  // Support a redundancy on the external-configuration obj-generator.xml configuration
  public static final String OBJ_GENERATOR_XML_FILE = "OBJ_GENERATOR_XML_FILE";
  public static final String UAMS_OBJECTS_XML_FILE = "uams_objects.xml";
	
  // The APM service xpath key associated with the application-config.
  public static final String APM_SERVICE_XPATH_KEY = "mellano.apm.service.config.xpath";
}
