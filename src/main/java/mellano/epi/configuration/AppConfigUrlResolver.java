package mellano.epi.configuration;

import mellano.epi.management.ManagementException;
import mellano.epi.util.params.StringHolder;

import java.io.InputStream;

/**
 * A resolver recognises one URL form, opens it, and through ConfigInitializer reads the
 * configuration it names.
 */
public interface AppConfigUrlResolver extends ConfigInitializer
{
    /**
     * Determines if this resolver can handle the specified URL (for opening and readconfiguration)
     * @param urlString
     * @return true if can handle 
     */
    public boolean matches(String urlString);


    /**
     * Opens the resource denoted by the URL.
     * @param urlString  the URL, including its prefix (for example "classpath:/")
     * @param o_newUrlString receives the resolved URL
     * @return the opened stream
     * @throws ManagementException
     */
    public InputStream openInputStream(String urlString, StringHolder o_newUrlString)
        throws ManagementException;
}
