// Stand-in for the configuration-tree library's checked exception.
package com.mellano.config.core.exception;

public class ConfigException extends Exception
{
    public ConfigException(String message)
    {
        super(message);
    }

    public ConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
