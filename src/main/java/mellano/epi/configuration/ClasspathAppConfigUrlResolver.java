/*
 * Handles URLs of the form classpath:path by stripping the prefix and loading the rest as a
 * class-loader resource, always through the base class's read-only path.
 */
package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.params.StringHolder;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClasspathAppConfigUrlResolver extends AbstractAppConfigUrlResolver
{
    /**
     * The prefix and at most one slash are dropped: classpath:/conf/app.xml and
     * classpath:conf/app.xml both give conf/app.xml in group 1.
     */
    private static final Pattern s_urlPattern = Pattern.compile("^classpath:/?(.+)$");

    public ClasspathAppConfigUrlResolver()
    {
    }


    public boolean matches(String urlString)
    {
        Matcher m = s_urlPattern.matcher(urlString);
        return m.matches();
    }


    public InputStream openInputStream(String url,
            StringHolder o_newUrlString)
    {
        Matcher m = s_urlPattern.matcher(url);
        if (!m.matches())
        {
            String msg = Msg.def.get(Msg.expIllegalUrlForResolverCN, url);
            throw new EpiIllegalArgumentException(msg);
        }
        String path = m.group(1);
        ClassLoader ldr = getClass().getClassLoader();
        URL resourceUrl = ldr.getResource(path);
        if (resourceUrl != null)
        {
            // The holder receives the resolved resource URL, or the original string when the
            // resource is missing.
            o_newUrlString.value = resourceUrl.toString();
        }
        else
        {
            o_newUrlString.value = url;
        }
        // Returns null when the resource is missing; the bootstrap readers report that as a load
        // failure.
        return ldr.getResourceAsStream(path);
    }


    public String translateCustomUrlIntoOfficialUrl(String customUrlString)
    {
        Matcher m = s_urlPattern.matcher(customUrlString);
        if (!m.matches())
        {
            String msg = Msg.def.get(Msg.expIllegalUrlForResolverCN, customUrlString);
            throw new EpiIllegalArgumentException(msg);
        }
        String officialUrl = m.group(1);
        return officialUrl;
    }


    public CNodeAccessor readConfiguration(AppConfig appConfig)
        throws Exception
    {
        // Every URL goes through readReadOnlyConfiguration, where the translated path is looked up
        // on the class loader.
        return readReadOnlyConfiguration(appConfig);
    }
}
