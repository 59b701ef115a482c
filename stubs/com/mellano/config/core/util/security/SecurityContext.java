// Stand-in for the configuration-tree library's security context (encrypts password values).
package com.mellano.config.core.util.security;

import com.mellano.config.core.exception.ConfigException;

public interface SecurityContext
{
    boolean isEncrypted(String value) throws ConfigException;
    String encrypt(String value) throws ConfigException;
    String decrypt(String value) throws ConfigException;
}
