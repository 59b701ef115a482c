/*
 * Loads an application's configuration tree from a URL and is the shared base for URL resolvers.
 * readConfiguration first passes the AppConfig custom URL through
 * translateCustomUrlIntoOfficialUrl, which subclasses may override to turn their own URL form into
 * a usable one. http and https URLs go through readReadOnlyConfiguration, which builds a resource
 * that tries the class loader before parsing the string as a URL; any other string is parsed as a
 * URL and handed straight to the config manager. Both paths build an immutable config manager,
 * take its root, narrow it to the AppConfig context XPath when one is set, and wrap the node in an
 * accessor.
 */
package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.configuration.util.ReadOnlyClassLoaderXMLToResource;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.model.XMLToResource;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

abstract class AbstractAppConfigUrlResolver implements AppConfigUrlResolver
{
    public AbstractAppConfigUrlResolver()
    {
    }


    private static final Log log = LogManagerFactory.get().find(AbstractAppConfigUrlResolver.class);


    /**
     * Looks the string up as a class-loader resource first, so a plain path such as conf/app.xml
     * resolves from the classpath. Only when no such resource exists is the string parsed as a
     * URL, which throws MalformedURLException if it is neither.
     */
    private XMLToResource createReadOnlyXmlToResource(String urlString)
        throws MalformedURLException
    {
        ClassLoader ldr = getClass().getClassLoader();
        URL resourceUrl = ldr.getResource(urlString);
        if (resourceUrl == null)
        {
            resourceUrl = new URL(urlString);
        }
        String actualUrlString = resourceUrl.toString();
        // Logs the resolved location only when it differs from the requested string, as it does
        // whenever the class loader found the resource.
        if (!actualUrlString.equals(urlString))
        {
            log.info(mellano.epi.configuration.processor.Msg.def.get(mellano.epi.configuration.processor.Msg.infActualConfigUsageCN, actualUrlString));
        }

        ReadOnlyClassLoaderXMLToResource resource = new ReadOnlyClassLoaderXMLToResource(resourceUrl);

        // The resource records the requested string as its location, not the resolved URL it reads
        // from.
        resource.setXMLLocation(urlString);

        return resource;
    }


    /**
     * The default translation returns the URL unchanged. Overriding resolvers turn their own URL
     * form into one the loading code can use.
     */
    public String translateCustomUrlIntoOfficialUrl(String customUrl)
    {
        return customUrl;
    }


    protected CNodeAccessor readReadOnlyConfiguration(AppConfig appConfig)
        throws Exception
    {
        String urlString = translateCustomUrlIntoOfficialUrl(appConfig.getCustomApmUrl());

        ConfigManager mgr = MiscUtility.createNewAscConfigManagerForApm(ConfigManagerType.immutableCN);
        XMLToResource resource = createReadOnlyXmlToResource(urlString);
        mgr.initialize(resource);
        CNode node = mgr.getRoot();
        String contextXpath = appConfig.getApmContextNodeXpath();
        // A null XPath keeps the whole tree. Otherwise requireNode narrows the tree to the node
        // the XPath selects.
        if (contextXpath != null)
        {
            node = CNodeUtility.requireNode(node, contextXpath);
        }
        return MiscUtility.createAccessorForNode(node);
   }


    public CNodeAccessor readConfiguration(AppConfig appConfig)
        throws Exception
    {
        String officialUrlString = translateCustomUrlIntoOfficialUrl(appConfig.getCustomApmUrl());
        // Web URLs take the read-only path, so they are first tried as class-loader resource names
        // before being used as URLs.
        if (officialUrlString.startsWith("http://") || officialUrlString.startsWith("https://"))
        {
            return readReadOnlyConfiguration(appConfig);
        }
        URL url = new URL(officialUrlString);

        String actualUrlString = url.toString();
        // Compares the parsed URL with the untranslated custom URL, re-read from AppConfig, so the
        // message appears whenever translation or URL parsing changed the string.
        if (!actualUrlString.equals(appConfig.getCustomApmUrl()))
        {
            log.info(mellano.epi.configuration.processor.Msg.def.get(mellano.epi.configuration.processor.Msg.infActualConfigUsageCN, actualUrlString));
        }

        ConfigManager mgr = MiscUtility.createNewAscConfigManagerForApm(ConfigManagerType.immutableCN);
        mgr.setRootXmlURI(url);
        mgr.initialize();
        CNode node = mgr.getRoot();
        String contextXpath = appConfig.getApmContextNodeXpath();
        if (contextXpath != null)
        {
            node = CNodeUtility.requireNode(node, contextXpath);
        }
        return MiscUtility.createAccessorForNode(node);
    }


    protected void closeStream(InputStream stream)
            throws ManagementException
    {
        // A null stream is accepted and ignored. A failure to close is rethrown as
        // ManagementException carrying the original cause.
        if (stream == null)
        {
            return;
        }

        try
        {
            stream.close();
        }
        catch (Exception e)
        {
            String msg = mellano.epi.configuration.processor.Msg.def.get(mellano.epi.configuration.processor.Msg.expFailedToCloseStreamCN);
            throw new ManagementException(msg, e);
        }
    }
};
