/*
 * Holds the settings of an application configuration, together with the XML tag names its
 * bootstrap readers use, and supplies defaults through its getters. Subclasses fill the fields
 * from a bootstrap document. The URL resolvers later read the configuration URL and the context
 * XPath back to load and narrow the configuration tree.
 */
package mellano.epi.configuration;

import com.mellano.config.core.util.ConfigUtil;

public class AppConfig {

    /**
     * Names the system property that overrides the configuration URL. getCustomApmUrl consults it
     * on every call, and ApmAppConfig reads it at start-up.
     */
    static final String xmlUrlPropertyCN = "mellano.epi.configurationUrl";

    //////////
    // XML tag names of the bootstrap configuration
    //////////

    static final String ascAppConfigUrlTagCN = "ascConfigUrl";

    static final String aceAppConfigUrlTagCN = "appConfigUrl";

    static final String apmRootXpathTagCN = "apmRootXpath";

    static final String appServerNameTagCN = "appServerName";

    static final String deploymentNameTagCN = "deploymentName";

    static final String activeConfigTypeTagCN = "activeConfigType";

    static final String startApmServicesTagCN = "startApmServices";

    static final String configInitializerClassTagCN = "configInitializerClass";

    static final String isListenerRequiredTagCN = "isListenerRequired";

    public static final String genericCN = "Generic";

    ///////////
    // Fields
    ///////////

    private String m_customApmUrl = null;
    /**
     * Null means the resolvers use the root of the loaded tree rather than a node selected by
     * XPath.
     */
    private String m_ApmContextNodeXpath = null;
    /**
     * Autostart stays on unless a bootstrap reader clears it.
     */
    private boolean m_enableAutostart = true; // default: true
    private ConfigType m_activeConfigType = null; // default: see getter
    private String m_appServerId = null; // default: see getter
    private String m_deploymentId = null; // default: see getter
    private String m_configInitializerClass = null; // default: see getter

    /**
     * A missing server id reads as "Generic", so this getter never returns null.
     */
    public String getAppServerId() {
        if (m_appServerId == null) {
            return genericCN;
        }
        return m_appServerId;
    }

    public void setAppServerId(String appServerId) {
        this.m_appServerId = appServerId;
    }

    /**
     * Same fallback as the server id: a null deployment id reads as "Generic".
     */
    public String getDeploymentId() {
        if (m_deploymentId == null) {
            return genericCN;
        }
        return m_deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.m_deploymentId = deploymentId;
    }

    public String getApmContextNodeXpath() {
        return m_ApmContextNodeXpath;
    }

    public void setApmContextNodeXpath(String xpath) {
        m_ApmContextNodeXpath = xpath;
    }

    /*
    Returns the URL of the APM XML. The system property "mellano.epi.configurationUrl",
    when set, overrides the value given through setCustomApmUrl.
     */
    public String getCustomApmUrl() {
        String overriddenUrl = System.getProperty(xmlUrlPropertyCN);
        if (overriddenUrl != null) {
            return overriddenUrl;
        }
        return m_customApmUrl;
    }

    public void setCustomApmUrl(String url) {
        m_customApmUrl = url;
    }

    public void setActiveConfigType(ConfigType configType) {
        m_activeConfigType = configType;
    }

    /**
     * An unset type reads as asc.
     */
    public ConfigType getActiveConfigType() {
        if (m_activeConfigType == null) {
            return ConfigType.ascCN; // default
        }
        return m_activeConfigType;
    }

    public boolean getAutostartServices() {
        return m_enableAutostart;
    }

    public void setAutostartServices(boolean enableAutostart) {
        m_enableAutostart = enableAutostart;
    }

    /**
     * When ConfigUtil.isEmptyString reports the stored class name as empty, the name of
     * DefaultConfigInitializer is returned.
     */
    public String getConfigInitializerClass() {
        if (ConfigUtil.isEmptyString(m_configInitializerClass))
            return DefaultConfigInitializer.class.getName();
        else
            return m_configInitializerClass;
    }

    public void setConfigInitializerClass(String className) {
        m_configInitializerClass = className;
    }

}
