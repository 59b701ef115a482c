package mellano.epi.xml;

import mellano.epi.error.AssertionException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.util.IoUtil;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <pre>
 * This class implements the EntityResolver interface used by SAX.
 * It allows overriding the standard entity resolution from the default (to avoid needing a URL)
 *  </pre>
 */
public class XmlEntityResolver
	implements EntityResolver
{
	private static final Log log = LogManagerCls.findLog(XmlEntityResolver.class);

	protected static final String slashCN = "/";
	static final int MAX_BYTES = 4096;
	static final String filePrefixCN = "file:";
	static final String httpPrefixCN = "http://";
	static final String schemaFilePrefixCN = "file://";
  static final int filePrefixLenCN = filePrefixCN.length();
	static final int schemaFilePrefixLenCN = schemaFilePrefixCN.length();

	final Collection resolvedLocations;
	final boolean useCache;
	final boolean searchPreviousLocations;
	final Map entityCache;

	/**
	 * Contructor
	 *
	 * @param useCache - use cache
	 */
	public XmlEntityResolver(boolean useCache)
	{
	  this(useCache, false);
	}
	
	/**
	 * Contructor
	 *
	 * @param useCache - use cache
	 * @param searchPreviousLocations - true if previously resolved locations are to be searched
	 * for a new file of a resource based on a relative path to a sibling resource.
	 */
	public XmlEntityResolver(boolean useCache, boolean searchPreviousLocations)
	{
		this.useCache = useCache;	
		this.searchPreviousLocations = searchPreviousLocations;

		// create a thread safe map
		if( this.useCache )
			entityCache = JdkCompatibilityHelperFactory.get().createConcurrentHashMap( );
		else
			entityCache = Collections.EMPTY_MAP;

		// create a set that is synchronized; only one thread will access this information at a time
	  if (this.searchPreviousLocations)
	    resolvedLocations = Collections.synchronizedSet(new HashSet(1));
		else
			resolvedLocations = Collections.EMPTY_SET;
	}

	/**
	 * Resolves the entities for SAX parsing
	 *
	 * @see EntityResolver#resolveEntity
	 */
	public InputSource resolveEntity(String publicId, String systemId)
	throws SAXException, IOException
	{
	  InputSource retval = null;

	  // if there is no systemid just return null in which case this will fall through to jdk
	  if (systemId == null)
	    return null;

	  final boolean isHttpId = systemId.startsWith(httpPrefixCN);

	  // if cached, return the bytes as an input source
	  if( useCache )
	  {
	    CachedResolvedLocation rl = (CachedResolvedLocation)entityCache.get(systemId);
	    if( rl != null )
	    {
	      // get the bytes
	      final byte[] inBytes = rl.getBytes();
  
	      // create a byte array
	      retval = new InputSource(new ByteArrayInputStream( inBytes ));
  
	      initInputSource(retval, publicId, rl.getResolvedLocation());
	      
	      return retval;
	    }
	  }

	  String id = systemId;
	  if (id.startsWith(schemaFilePrefixCN))
	  	id = id.substring(schemaFilePrefixLenCN);
    else if (id.startsWith(filePrefixCN))
	  	id = id.substring(filePrefixLenCN);

		if (!id.startsWith(slashCN) && !isHttpId && !id.startsWith("../"))
	  	id = slashCN + id;

	  InputStream in;
	  if (isHttpId)
	  {
	  	URL url = new URL(systemId);
	  	in = url.openStream();
	  } else {
	    in = getClass().getResourceAsStream(id);
	  }

	  // if the file is not in the classpath look for just the filename, not the complete path
	  if (in == null)
	  {
	    int lastSlashIdx = id.lastIndexOf('/');
	    String fileTail = id.substring(lastSlashIdx);
	    in = getClass().getResourceAsStream(fileTail);

	    // is file in the classpath?
	    if (in == null)
	    {
	      // look for it in the file system
	      File file = new File(id);
	      if (file.exists())
	      {
	        // yes, found it
	        try
	        {
	          in = new FileInputStream(file);
	        }
	        catch (IOException ioe)
	        {
	          // this should never ever happen!
	          throw new AssertionException(Msg.def.get(Msg.expUnCreatCN, id), ioe);
	        }
	      }
	      else
	      {
		      if (searchPreviousLocations)
	        {	
	        	// search through previously resolved locations and attempt to resolve relative path to location
		      	StringBuffer foundId = new StringBuffer(systemId.length());
		      	in = getRelativeLocationFromRelativePath(systemId, foundId);
		      	if( in != null)
			      	id = foundId.toString();
	        }
		      
		      if( in == null )
		      	throw new AssertionException(Msg.def.get(Msg.expBadLinkCN, id));
	      }
	    }
	  }

	  if (useCache && !isHttpId)
	  {
	    // User requested that the schema file be cached; the stream is read until its end
	    final byte[] bytes;
	    try
	    {
	      bytes = IoUtil.readStreamAsByteArray(in);
	    }
	    finally
	    {
	      in.close();
	    }

	    // add byte[] to the map
	    entityCache.put( systemId, new CachedResolvedLocation(id, bytes));
	    if (log.canLogDebug())
	      log.debug(systemId + " is being cached");

	    retval = new InputSource(new ByteArrayInputStream(bytes));
	  }

	  if (retval == null)
	    retval = new InputSource(in);

	  if (searchPreviousLocations)
	  {
	  	// remember the directory of the resolved location so relative paths
	  	// of sibling resources can be resolved against it later
	  	int resolvedLocLastSlash = id.lastIndexOf('/');
	  	if (resolvedLocLastSlash != -1)
	  		resolvedLocations.add(id.substring(0, resolvedLocLastSlash+1));
	  	else // add complete location, even if it's not in the normal '/' format
	  		resolvedLocations.add(id);
	  }
	  
    initInputSource(retval, publicId, id);
	  
    return retval;
	}
	
	private InputStream getRelativeLocationFromRelativePath(String origSystemId, StringBuffer foundId)
	{
		InputStream in = null;
		
		String relativePath = origSystemId;
		int numParents = 0;
		try
		{
			while (relativePath.startsWith("../"))
			{
				numParents++;
				relativePath = relativePath.substring(3);
			}
	
			synchronized (resolvedLocations)
			{
			Iterator i = resolvedLocations.iterator();
			while (i.hasNext())
			{
				String resolvedLocation = (String)i.next();
		  	
				if (log.canLogDebug())
					log.debug("resolveEntity(): Searching previously resolved location '" + resolvedLocation + "'");
				
				int lastSlashIdx = resolvedLocation.lastIndexOf('/');
				if (lastSlashIdx != -1)
				{
					String resolvedPath = resolvedLocation.substring(0, lastSlashIdx);
					// adjust path based on number of "../" parents seen in systemId relative path
					for (int j=1; j<=numParents; j++)
					{
						lastSlashIdx = resolvedPath.lastIndexOf('/');
						if (lastSlashIdx != -1)
							resolvedPath = resolvedPath.substring(0, lastSlashIdx);
					}
					String newFileLocation = resolvedPath + "/" + relativePath;
					
					// check if the file exists at the adjusted path location
					in = getClass().getResourceAsStream(newFileLocation);
					if (in != null)
					{
						foundId.append(newFileLocation);
						break;
					}
				}
			}
			}
		}
		catch (Throwable t)
		{
			if (log.canLogError())
				log.error(Msg.def.get(Msg.expBadLinkCN, origSystemId), t);
		}
		
		if (log.canLogDebug())
		{
			if (in != null)
				log.debug("resolveEntity(): Resolved location for systemId ('" + origSystemId + "'):  " + foundId.toString());
			else
				log.debug("resolveEntity(): Unable to resolve location for systemId ('" + origSystemId + "')");
		}
		
		return in;
	}
	
	private static void initInputSource(InputSource is, String publicId, String systemId)
	{
    is.setPublicId(publicId);
    is.setSystemId(systemId);
	}

	/**
	 * contains resolved location and bytes associated with an EntityResolver cache entry
	 */
	private static class CachedResolvedLocation
	{
		private final String resolvedLocation;
		private final byte[] bytes;
		
		public CachedResolvedLocation(String location, byte[] bytes)
		{
			this.resolvedLocation = location;
			this.bytes = bytes;
		}
		
	  String getResolvedLocation()
	  {
	  	return resolvedLocation;
	  }
	  
	  byte[] getBytes()
	  {
	  	return bytes;
	  }
	}
	
}
