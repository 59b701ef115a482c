// Stand-in for the configuration-tree library's security context of the sign-in service. The
// sign-in service is not rebuilt: this plain stand-in holds no keys, so it encrypts nothing, reports
// no value as encrypted and passes values through unchanged.
package com.mellano.config.core.util.security;

import com.mellano.config.core.exception.ConfigException;

public class UAMSSecurityContext implements SecurityContext
{
    private boolean m_initialized;

    public UAMSSecurityContext(String user, String application) throws ConfigException
    {
        m_initialized = true;
    }

    public boolean isInitialized()
    {
        return m_initialized;
    }

    public void logout() throws ConfigException
    {
        m_initialized = false;
    }

    public boolean isEncrypted(String value) throws ConfigException
    {
        return false;
    }

    public String encrypt(String value) throws ConfigException
    {
        return value;
    }

    public String decrypt(String value) throws ConfigException
    {
        return value;
    }
}
