// Stand-in for the configuration-tree library's file resource: a .conf read from a URL, saved when
// the URL is a file.
package com.mellano.config.core.model;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class XMLFileToResourceImpl implements XMLToResource
{
    private final URL m_url;
    private final String m_location;

    public XMLFileToResourceImpl(URL url)
    {
        m_url = url;
        m_location = isFile() ? getFile().getPath() : url.toString();
    }

    private boolean isFile()
    {
        return "file".equals(m_url.getProtocol());
    }

    private File getFile()
    {
        try
        {
            return new File(m_url.toURI());
        }
        catch (Exception e)
        {
            return new File(m_url.getPath());
        }
    }

    public InputStream getXMLInputStream() throws ConfigException
    {
        try
        {
            return m_url.openStream();
        }
        catch (IOException e)
        {
            throw new ConfigResourceNotFoundException("Unable to open " + m_url, e);
        }
    }

    public XMLToResource createResource(String relativePath) throws ConfigException
    {
        try
        {
            return new XMLFileToResourceImpl(new URL(m_url, relativePath.replace('\\', '/')));
        }
        catch (MalformedURLException e)
        {
            throw new ConfigResourceNotFoundException(relativePath, e);
        }
    }

    public void saveXML(String xml) throws ConfigException
    {
        if (!isFile()) throw new ConfigException("Cannot save to " + m_url);
        File f = getFile();
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f))
        {
            out.write(xml.getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            throw new ConfigException("Unable to save " + f + ": " + e.getMessage(), e);
        }
    }

    public String getXMLLocation() { return m_location; }

    public boolean canSaveURL()
    {
        if (!isFile()) return false;
        File f = getFile();
        return f.exists() ? f.canWrite() : f.getAbsoluteFile().getParentFile() != null && f.getAbsoluteFile().getParentFile().canWrite();
    }

    public long lastModifiedDate() throws ConfigException
    {
        return isFile() ? getFile().lastModified() : 0L;
    }

    public String toString()
    {
        return m_location;
    }
}
