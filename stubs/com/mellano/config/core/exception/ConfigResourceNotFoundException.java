// Stand-in for the configuration-tree library's exception for a .conf resource that cannot be read.
package com.mellano.config.core.exception;

public class ConfigResourceNotFoundException extends ConfigException
{
    public ConfigResourceNotFoundException(String message)
    {
        super(message);
    }

    public ConfigResourceNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
