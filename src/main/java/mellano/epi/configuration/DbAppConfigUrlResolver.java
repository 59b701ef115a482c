/*
 * Resolves db: URLs by matching them with the pattern owned by DatabaseConfigInitializer, and
 * hands the reading to a new DatabaseConfigInitializer.
 */
package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.management.ManagementException;
import mellano.epi.util.params.StringHolder;

import java.io.InputStream;
import java.util.regex.Matcher;

class DbAppConfigUrlResolver
extends AbstractAppConfigUrlResolver
{
	public DbAppConfigUrlResolver()
	{
	}
	public boolean matches( final String urlString )
	{
		// The pattern is anchored, so both "db:/x" and "db:x" match, but "db:" alone fails because
		// at least one character must follow.
		Matcher m = DatabaseConfigInitializer.s_urlPattern.matcher(urlString);
		return m.matches();
	}
	
	/** *NOT* really an "opener", just set the new returned name */
	public InputStream openInputStream(String urlString, StringHolder o_newUrlString ) throws ManagementException 
	{
		// No stream is opened: the URL passes through unchanged and null comes back, because
		// readConfiguration does the reading.
		o_newUrlString.value = urlString;
		return null;
	}
	
	public CNodeAccessor readConfiguration(AppConfig appConfig)
   		throws Exception
  	{
		ConfigInitializer initializer = 
				new DatabaseConfigInitializer();
  		return initializer.readConfiguration(appConfig);
  	}
} // class DbAppConfigUrlResolver
