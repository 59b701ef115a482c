package mellano.epi.configuration;

import mellano.epi.management.ManagementException;
import mellano.epi.util.params.StringHolder;

import java.io.InputStream;
import java.net.URL;

/**
 * This is what is used when all other resovlers do not match.
 */
class StandardAppConfigUrlResolver extends AbstractAppConfigUrlResolver
{
    //================================================================================
    // Construction
    //================================================================================

    /** Standard Constructor */
   public StandardAppConfigUrlResolver() {}


    //================================================================================
    // AbstractAppConfigUrlResolver methods to override
    //================================================================================

    /**
     * @return always true; this resolver accepts any string.
     */
    @Override
    public boolean matches(String urlString)
    {
        // Because this matches every string, it works as the fallback. Any more specific resolver
        // has to be consulted before it, or it will never be reached.
        return true;
    }

    /**
     * @param urlString the string to convert to a stream
     * @param o_newUrlString Output location to place the passed urlString.
     * @return a newly opened inputstrea on the string
     * @throws ManagementException if the passed string does not represent a valid url
     *         string or the stream cannot be opened.
     */
    @Override
    public InputStream openInputStream(String urlString, StringHolder o_newUrlString) throws ManagementException
    {
        // The holder gets the input unchanged, and it is set before opening, so it still carries
        // the string when the open fails.
        o_newUrlString.value = urlString;
        try
        {
            URL url = new URL( urlString );
            return url.openStream();
        }
        catch( Exception e)
        {
            // A malformed URL and a failed open are reported with the same message, with the
            // original exception kept as the cause.
            String msg = Msg.def.get( Msg.expFailedToResolveAppConfigUrlCN, urlString );
            throw new ManagementException( msg, e );
        }
    }


}
