package mellano.epi.configuration.processor;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.AppConfigUrlResolver;
import mellano.epi.configuration.ConfigUtility;

import com.mellano.config.core.exception.ConfigException;

public class ApmAscProcessor
{
	/**
		 * Read up the APM configuration based on XML dir as described in {@link AppConfig#getCustomApmUrl}
		 * @param appConfig The current active Application Configuration.
		 * @return The APM node accessor of the APM configuration.
		 * @throws ConfigException And re-throw internal errors.
		 */
		public CNodeAccessor loadConfiguration(AppConfig appConfig) throws ConfigException
		{
			String fileUrlString = appConfig.getCustomApmUrl(); 
			try
			{
				AppConfigUrlResolver resolver = ConfigUtility.findMatchingResolver(fileUrlString); 
				// No registered resolver accepts this URL form.
				if (resolver == null)
				{
					throw new ConfigException(Msg.def.get(Msg.expUrlNotRecognizedCN, fileUrlString)); 
				}
				CNodeAccessor retAccessor = resolver.readConfiguration(appConfig); 
				return retAccessor;
			}
			catch (Throwable t)
			{
				// Catches Throwable, so the missing-resolver ConfigException above is wrapped
				// again here. Callers see message 5, with the original kept as the cause.
				throw new ConfigException(Msg.def.get(Msg.expCantLoadConfigCN, fileUrlString), t);
			}
		}

}
