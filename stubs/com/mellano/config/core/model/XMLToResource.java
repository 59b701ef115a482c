// Stand-in for the configuration-tree library's resource: where the XML of a tree (or of one of its
// md:include segments) is read from and saved to.
package com.mellano.config.core.model;

import com.mellano.config.core.exception.ConfigException;

import java.io.InputStream;

public interface XMLToResource
{
    InputStream getXMLInputStream() throws ConfigException;
    /** The resource of a file named relative to this one (an md:include). */
    XMLToResource createResource(String relativePath) throws ConfigException;
    void saveXML(String xml) throws ConfigException;
    String getXMLLocation();
    boolean canSaveURL();
    long lastModifiedDate() throws ConfigException;
}
