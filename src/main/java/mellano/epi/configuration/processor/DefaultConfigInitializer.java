/*
 * Default ConfigInitializer that returns null, so the reader leaves its config manager as it was
 * and falls back to its own loading.
 */
package mellano.epi.configuration.processor;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.ConfigInitializer;

public final class DefaultConfigInitializer implements ConfigInitializer{
      
    public CNodeAccessor readConfiguration(AppConfig appConfig) 
        throws Exception
    {        
        return null;
    }
}
