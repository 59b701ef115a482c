package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.management.ManagementException;
import mellano.epi.util.params.StringHolder;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrmAppConfigUrlResolver
	extends AbstractAppConfigUrlResolver
{
	/** 
	 * Protocol prefix of URLs that are resolved through CRM.
	 */
	public final static String crmProtocolCN = "crm:";

	/** regexp pattern used by matches */
	private final static Pattern s_urlPattern =  Pattern.compile( "^crm:/?(.+)$");

	/**
	 * @param urlString the URL or resource name
	 */
	public boolean matches( final String urlString )
	{
		// Needs "crm:" plus at least one more character. "crm:x" and "crm:/x" match; "crm:" and
		// "crm:/" alone do not.
		Matcher m = s_urlPattern.matcher(urlString);
		return m.matches();
	}

	/** *NOT* really an "opener", just set the new returned name */
	public InputStream openInputStream(String urlString, StringHolder o_newUrlString ) throws ManagementException 
	{
		// No stream is opened; the URL is passed on unchanged, and the node is read later through
		// readConfiguration.
		o_newUrlString.value = urlString;
		return null;
	}
	public CNodeAccessor readConfiguration(AppConfig appConfig)
   		throws Exception
  	{
  		// Yields null when the CRM classes are not loadable.
  		return ConfigUtility.getCrmApmContextNode(appConfig);
  	}
} // CrmAppConfigUrlResolver
