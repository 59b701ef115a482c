/*
 * Provides a read-only XMLToResource backed by one URL. getXMLInputStream opens that URL again on
 * each call. createResource derives another resource from a relative path, trying the class loader
 * first and then this URL's directory. Every saveXML variant throws UnsupportedOperationException,
 * canSave and canSaveURL return false and both output getters return null, so callers must check
 * those before writing. exists probes the resource by opening and closing its stream.
 */
package mellano.epi.configuration.util;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

public class ReadOnlyClassLoaderXMLToResource implements XMLToResource
{

    /**
     * Can be replaced through setXMLURL; when it is null, exists() returns false and
     * createResource skips its directory fallback.
     */
    URL m_url;
    /**
     * Only stored and returned, never used to locate the resource; resources made by
     * createResource start with it unset.
     */
    String m_location;
    private IConfigLogger m_logger;

    public ReadOnlyClassLoaderXMLToResource(URL url)
    {
        m_url = url;
        m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
    }

    public void setXMLURL(URL url){
    	m_url = url;
    }

    public URL getXMLURL(){
    	return m_url;
    }

    public InputStream getXMLInputStream() throws ConfigException
    {
        try
        {
            InputStream is = m_url.openStream();
            // A null stream is reported the same way as a missing resource.
            if (is == null){
                throw new ConfigResourceNotFoundException("not found: " + m_url);
            }
            return is;
        }
        catch (IOException ioe)
        {
            // I/O failures are rethrown as ConfigResourceNotFoundException with the cause
            // attached, so callers see one exception type for an unreachable resource.
            throw new ConfigResourceNotFoundException("Unable to call openStream on: " + m_url, ioe);
        }
    }

    public byte[] getXMLBytes() throws ConfigException
    {
        // Content is available only through getXMLInputStream.
        throw new UnsupportedOperationException("getXMLBytes() is not implemented ...");
    }

    /**
     * Saving is not supported by this read-only resource.
     */
    public void saveXML(String xml) throws ConfigException
    {
        throw new UnsupportedOperationException("read-only resource only...");
    }

    public boolean isUpToDate() throws ConfigException
    {
        // Both freshness checks throw an unchecked RuntimeException instead of a ConfigException.
        throw new RuntimeException("unsupported");
    }

    public long lastModifiedDate() throws ConfigException
    {
        throw new RuntimeException("unsupported");
    }

    /**
     * Create a new XMLToResource
     * 
     * The path is first resolved through the class loader (also with a leading '/'),
     * then relative to the directory of this resource's URL.
     */
    public XMLToResource createResource(String relativePath) throws ConfigException
    {
        // Class.getResource resolves a name without a leading '/' relative to this class's
        // package, so a second lookup with '/' added is made from the class path root.
        URL configUrl = this.getClass().getResource(relativePath);
        if (configUrl == null  &&  relativePath != null && !relativePath.startsWith("/")){
            relativePath = "/" + relativePath;
            configUrl = this.getClass().getResource(relativePath); // try again with a leading '/'
        }
        // Falls back to the directory of this resource's URL. Example: with m_url
        // "file:/cfg/main.xml" and "seg.xml" turned into "/seg.xml" above, the new URL is
        // "file:/cfg" + "/seg.xml" = "file:/cfg/seg.xml".
        if (configUrl == null  &&  m_url != null)
        {
            String urlStr = m_url.toExternalForm();
            String relativeUrlStr = urlStr.substring(0, urlStr.lastIndexOf('/')) + relativePath;
            try{
                // A malformed URL leaves configUrl null, so the not-found exception below is
                // thrown.
                configUrl = new URL(relativeUrlStr);
            } catch (MalformedURLException mue){
                // ignore...
            }
        }
        if (configUrl == null)
        {
            // The message shows the path after any leading '/' has been added.
            String message = m_logger.format("config_FileNotFound", relativePath);
            throw new ConfigResourceNotFoundException(message);
        }
        // The URL is not opened here, so the returned resource may still fail to read;
        // exists(String) probes it separately.
        return new ReadOnlyClassLoaderXMLToResource(configUrl);
    }

    public String getEncoding()
    {
        // The encoding is fixed and not read from the XML.
        return "UTF-8";
    }

    public void setXMLLocation(String location)
    {
        m_location = location;
    }

    public String getXMLLocation()
    {
        return m_location;
    }

    public boolean canSave(String relativePath)
    {
        return false;
    }

    /**
     * Opening the stream is the only check: any Throwable while opening counts as absent, and a
     * failure to close is ignored once the open has succeeded.
     */
    public boolean exists()
    {
        boolean retval = false;
        if (m_url != null)
        {
            InputStream is = null;
            try
            {
                is = m_url.openStream();
            }
            catch (Throwable e)
            {
                ; // ignored
            }
            finally
            {
                if (is != null)
                {
                    retval = true;
                    try
                    {
                        is.close();
                    }
                    catch (Exception e)
                    {
                        ; // ignored...
                    }
                }
            }
        }
        return retval;
    }

    // todo: dummy implementation for now...
    public boolean checkSegmentLocation(XMLToResource xmlToResource)
    {
        // No segment location is ever accepted.
        return false;
    }

    /**
     * Returns whether <code>createResource</code> succeeds for the given name and the resource
     * it gives can be opened.
     * 
     * @see com.mellano.config.core.model.XMLToResource#exists(java.lang.String)
     */
    public boolean exists(String name) throws ConfigException
    {
        // createResource forms a fallback URL without opening it, so the resource is probed too.
        try
        {
            XMLToResource xml2Resource = createResource(name);
            // The cast holds because createResource only ever returns this class.
            return xml2Resource != null && ((ReadOnlyClassLoaderXMLToResource) xml2Resource).exists();
        }
        catch (ConfigException ce)
        {
            return false;
        }
    }

    public String getResourceName() throws ConfigException
    {
        // Throws unchecked, and the message includes the current location and URL for diagnosis.
        throw new RuntimeException("unsupported: getResourceName():  m_location=" + m_location + "; m_url=" + m_url);
    }

    public boolean canSaveURL()
    {
        return false;
    }

    public OutputStreamWriter getOutputStreamWriter() 
    {
        return null;
    }

    public OutputStream getOutputStream() throws ConfigException 
    {
        return null;
    }

    /**
     * Like the overloads below, this refuses to write whatever flags are passed.
     */
    public void saveXML(ExpandedNode root) throws ConfigException {
        throw new UnsupportedOperationException("read-only resource only...");
        
    }

    public void saveXML(ExpandedNode root, boolean flattenInclude, boolean expand) throws ConfigException {
        throw new UnsupportedOperationException("read-only resource only...");
        
    }

    public void saveXML(ExpandedNode root, boolean flattenInclude, boolean writeInclude, boolean expand) throws ConfigException {
        throw new UnsupportedOperationException("read-only resource only...");
        
    }

    /**
     * Sets whether missing segment files should be ignored.
     * 
     * @param aIsIgnoreMissingSegmentFiles
     */
    public void setIsIgnoreMissingSegmentFiles(boolean aIsIgnoreMissingSegmentFiles)
    {
        // unsupported; the value is ignored
    }

    /**
     * Returns whether missing segment files should be ignored.
     * 
     * @return boolean
     */
    public boolean getIsIgnoreMissingSegmentFiles()
    {
        // unsupported for now...
        return false;
    }

    /**
     * Alias of getIsIgnoreMissingSegmentFiles, so it also returns false.
     */
    public boolean isIgnoreMissingSegmentFiles() {
        return getIsIgnoreMissingSegmentFiles();
    }
}
