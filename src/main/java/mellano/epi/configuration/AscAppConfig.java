/*
 * Builds an application configuration from a bootstrap XML document at construction and fills the
 * AppConfig fields from its tags. initialize opens the document through the URL resolver that
 * accepts the bootstrap URL, reads it into a map of tag values and applies them. The configuration
 * URL comes from the ascConfigUrl tag, and the document may also set a context XPath and an
 * initializer class. Unlike ApmAppConfig, this class defaults a missing active config type and
 * leaves the Bootstrap untouched.
 */
package mellano.epi.configuration;

import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.management.ManagementException;
import mellano.epi.util.params.StringHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class AscAppConfig extends AppConfig {

    private String m_bootstrapConfigUrl;
    private String m_OverriddenDeploymentName;

    private AscAppConfig() {
    }

    /**
     * An empty override counts as null. initialize runs here, so an unreadable document makes the
     * constructor throw ManagementException.
     */
    public AscAppConfig(String bootstrapConfigUrl, String overriddenDeploymentName) throws ManagementException {
        m_bootstrapConfigUrl = bootstrapConfigUrl;
        if (overriddenDeploymentName != null && "".equals(overriddenDeploymentName)) {
            overriddenDeploymentName = null;
        }
        m_OverriddenDeploymentName = overriddenDeploymentName;
        initialize();
    }

    /**
     * Return this config manager's bootstrap configuration URL.
     *
     * @return java.lang.String
     */
    private String getBootstrapConfigUrl() {
        return m_bootstrapConfigUrl;
    }

    private void initialize() throws
            ManagementException {

        InputStream is = null;
        try {
            is = getInputStream();
            Map appSettings = MiscUtility.getSimpleXmlAsMap(is);
            // The URL is taken from the ascConfigUrl tag, but getCustomApmUrl still returns the
            // system property instead whenever that property is set.
            setCustomApmUrl((String) appSettings.get(ascAppConfigUrlTagCN));
            // An absent apmRootXpath tag leaves the XPath null, so the resolvers use the whole
            // tree.
            setApmContextNodeXpath((String) appSettings.get(apmRootXpathTagCN));
            setAppServerId((String) appSettings.get(appServerNameTagCN));
            String depName = (String) appSettings.get(deploymentNameTagCN);
            if (m_OverriddenDeploymentName != null) {
                depName = m_OverriddenDeploymentName;
            }
            setDeploymentId(depName);
            setConfigInitializerClass((String) appSettings.get(configInitializerClassTagCN));

            String activeConfigTypeStr = (String) appSettings.get(activeConfigTypeTagCN);
            // Without an activeConfigType tag the type defaults to asc, instead of failing the
            // lookup.
            if (activeConfigTypeStr == null) {
                activeConfigTypeStr = ConfigType.ascCN.toString();
            }
            setActiveConfigType(ConfigType.valueOf(activeConfigTypeStr));

            String startSvcsVal = (String) appSettings.get(startApmServicesTagCN);
            boolean bStartSvcs = true;
            // Only the exact value "false" turns autostart off; a missing or empty value keeps it
            // on.
            if (startSvcsVal == null || startSvcsVal.compareTo("") == 0) {
                bStartSvcs = true;
            } else {
                bStartSvcs = (startSvcsVal.compareTo("false") != 0);
            }
            setAutostartServices(bStartSvcs);
        }
        catch (IOException ioe) {
            throw new ManagementException(Msg.def.get(Msg.errReadAppConfigCN, getBootstrapConfigUrl()), ioe);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ioe) {
                    // A close failure also becomes ManagementException and replaces any exception
                    // already leaving the try block.
                    throw new ManagementException(Msg.def.get(Msg.errReadAppConfigCN, "InputStream.close(): " + getBootstrapConfigUrl()), ioe);
                }
            }
        }
    }

    private InputStream getInputStream()
            throws ManagementException {
        InputStream myStream = null;

        String appConfigResourceName = getBootstrapConfigUrl();
        if (appConfigResourceName == null) {
            throw new ManagementException(Msg.def.get(Msg.expUrlNotRecognizedCN, appConfigResourceName));
        }
        // No matching resolver means the URL form is not recognised.
        AppConfigUrlResolver matchingResolver = ConfigUtility.findMatchingResolver(appConfigResourceName);
        if (matchingResolver == null) {
            String msg = Msg.def.get(Msg.expUrlNotRecognizedCN, appConfigResourceName);
            throw new ManagementException(msg);
        }
        StringHolder o_newUrl = new StringHolder();
        myStream = matchingResolver.openInputStream(appConfigResourceName, o_newUrl);
        String actualApmXmlUrl = o_newUrl.value;
        if (!actualApmXmlUrl.equals(appConfigResourceName)) {
        }
        // A null stream from the resolver, for example for a missing classpath resource, is
        // reported as a load failure.
        if (myStream == null) {
            throw new ManagementException(Msg.def.get(Msg.expLoadResourceCN, appConfigResourceName));
        }
        return myStream;
    }
};
