/*
 * Plugs a generator into the deployment framework by subclassing DefaultGenerator; its only
 * override forwards straight to the inherited generateRuntimeFormat, so behaviour is unchanged.
 */
package mellano.epi.configuration.deployer;

import com.mellano.config.core.deploy.DefaultGenerator;
import com.mellano.config.core.deploy.data.GeneratorData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;

import java.util.Map;

public class GeneratorImpl extends DefaultGenerator
{
	
	/**
	 * @see com.mellano.config.core.deploy.DefaultGenerator#generateRuntimeFormat(GeneratorData, MutableConfigManager)
	 */
	public Map generateRuntimeFormat( GeneratorData generatorData, MutableConfigManager configManager ) throws ConfigException
	{
		// Returns the parent's map unaltered, and any ConfigException from the parent propagates
		// as is.
		return super.generateRuntimeFormat(generatorData,configManager);
	}
	
}
