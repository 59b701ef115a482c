/*
 * Reads configuration through a new ApmAscProcessor on each call and keeps no state between calls.
 */
package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.processor.ApmAscProcessor;

public class DefaultConfigInitializer
   	implements ConfigInitializer
{
	public CNodeAccessor readConfiguration(AppConfig appConfig)	throws Exception
	{
		return new ApmAscProcessor().loadConfiguration(appConfig);
	} 
}
