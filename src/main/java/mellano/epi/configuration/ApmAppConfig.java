/*
 * Builds an application configuration from a bootstrap XML document, which is read once, at
 * construction. The constructor stores the bootstrap URL and the deployment-name override, then
 * initialize opens the document through the URL resolver that accepts it. parse copies the
 * document's tags into the AppConfig setters. If the mellano.epi.configurationUrl system property
 * is set, it replaces the parsed configuration URL. Finally the autostart flag is handed to the
 * Bootstrap, and any failure surfaces from the constructor as ManagementException.
 */
package mellano.epi.configuration;

import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.util.params.StringHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ApmAppConfig extends AppConfig {

    String m_bootstrapConfigUrl;
    private String m_OverriddenDeploymentName;

    private ApmAppConfig() {
    }


    /**
     * An empty override is treated like null, so the deploymentName tag from the document is used
     * instead.
     */
    public ApmAppConfig(String bootstrapConfigUrl, String overriddenDeploymentName) throws ManagementException {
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
    public String getBootstrapConfigUrl() {
        return m_bootstrapConfigUrl;
    }


    private InputStream getInputStream()
            throws IOException, ManagementException {
        InputStream myStream = null;

        String appConfigResourceName = getBootstrapConfigUrl();
        if (appConfigResourceName == null) {
            throw new ManagementException(Msg.def.get(Msg.expUrlNotRecognizedCN, appConfigResourceName));
        }
        // Asks ConfigUtility for a resolver for this URL. A null result means the URL form is not
        // recognised, and loading stops.
        AppConfigUrlResolver matchingResolver = ConfigUtility.findMatchingResolver(appConfigResourceName);
        if (matchingResolver == null) {
            String msg = Msg.def.get(Msg.expUrlNotRecognizedCN, appConfigResourceName);
            throw new ManagementException(msg);
        }
        StringHolder o_newUrl = new StringHolder();
        // Besides the stream, the resolver reports through the holder the location it actually
        // resolved.
        myStream = matchingResolver.openInputStream(appConfigResourceName, o_newUrl);
        String actualApmXmlUrl = o_newUrl.value;
        if (!actualApmXmlUrl.equals(appConfigResourceName)) {
        }
        // A resolver may return a null stream, as the classpath resolver does for a missing
        // resource. That case is reported as a load failure.
        if (myStream == null) {
            throw new ManagementException(Msg.def.get(Msg.expLoadResourceCN, appConfigResourceName));
        }
        return myStream;
    }

    private void parse(InputStream myStream) throws IOException, ManagementException {
        Map appSettings = MiscUtility.getSimpleXmlAsMap(myStream);

        String activeConfigTypeStr = (String) appSettings.get(activeConfigTypeTagCN);
        // With no activeConfigType value the lookup receives null, which matches no type, so
        // ConfigType.valueOf throws NoSuchElementException.
        setActiveConfigType(ConfigType.valueOf(activeConfigTypeStr));

        setCustomApmUrl((String) appSettings.get(aceAppConfigUrlTagCN));

        String startSvcsVal = (String) appSettings.get(startApmServicesTagCN);
        boolean bStartSvcs = true;
        // Services start unless the value is exactly "false". A missing or empty value, or one
        // such as "FALSE" or "no", leaves autostart on.
        if (startSvcsVal == null || startSvcsVal.compareTo("") == 0)
            bStartSvcs = true;
        else
            bStartSvcs = (startSvcsVal.compareTo("false") != 0);

        setAutostartServices(bStartSvcs);

        String lisReqVal = (String) appSettings.get(isListenerRequiredTagCN);
        if (lisReqVal == null || lisReqVal.compareTo("") == 0)
            lisReqVal = "false";

        setAppServerId((String) appSettings.get(appServerNameTagCN));

        String depName = (String) appSettings.get(deploymentNameTagCN);
        // A non-null override given to the constructor wins over the deploymentName tag.
        if (m_OverriddenDeploymentName != null) {
            depName = m_OverriddenDeploymentName;
        }
        setDeploymentId(depName);

    }

    private void initialize() throws ManagementException {

        InputStream myStream = null;

        try {
            if (getBootstrapConfigUrl() == null) {
                throw new ManagementException(Msg.def.get(Msg.expLoadResourceCN, String.valueOf(getBootstrapConfigUrl())));
            }
            myStream = getInputStream();
            if (myStream == null)
                throw new ManagementException(Msg.def.get(Msg.expLoadResourceCN, getBootstrapConfigUrl()));

            // The system property is read before parsing so that, when set, it can replace the
            // configuration URL the document supplied.
            String xmlConfigUrl = System.getProperty(xmlUrlPropertyCN);

            parse(myStream);

            if (xmlConfigUrl == null)
                xmlConfigUrl = getCustomApmUrl();
            else
                setCustomApmUrl(xmlConfigUrl);


            Bootstrap bootstrap = BootstrapFactory.get();
            // The parsed autostart flag is also handed to the Bootstrap returned by
            // BootstrapFactory.
            bootstrap.setAutostartServices(getAutostartServices());

        }
        catch (IOException e) {
            throw new ManagementException(Msg.def.get(Msg.errReadAppConfigCN, getBootstrapConfigUrl()), e);
        }
        finally {
            // The stream is closed on every exit. A ManagementException thrown from this finally
            // block replaces any exception already leaving the try block.
            if (myStream != null) {
                try {
                    myStream.close();
                }
                catch (IOException ioe) {
                    throw new ManagementException(Msg.def.get(Msg.errReadAppConfigCN, "InputStream.close(): " + getBootstrapConfigUrl()), ioe);
                }
            }
        }
    }
};
