package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;

/**
 * Implementations may throw any Exception, so callers must handle the checked Exception.
 */
public interface ConfigInitializer
{
    /**
     * Reads the configuration described by the given application config.
     * 
     * @param appConfig
     * @return accessor for the configuration node
     * @exception Exception any exception is allowed.
     */
    public CNodeAccessor readConfiguration(AppConfig appConfig)
        throws Exception;
}
