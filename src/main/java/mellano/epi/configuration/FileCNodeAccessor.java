package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the manager and the path rather than a node, so getNode can reload the tree when a
 * recorded file changes and then look the path up again.
 */
public class FileCNodeAccessor
	implements CNodeAccessor
{
	private final ConfigManager m_configManager;
	/**
	 * Maps a location to its recorded modification time: -1 for missing, 0 for non-file or
	 * unchecked, otherwise the File time.
	 */
	private final Map /* Map<String, Long> */ fileLastModTimeMap = 
							Collections.synchronizedMap(new HashMap(4));
	private final String m_absPath;
	private final Object m_internalSyncObj = new Object();

	public FileCNodeAccessor(CNode node) throws ConfigException
	{
		m_configManager = node.getRoot().getConfigManager();
		m_absPath = node.getPath();
		// Records times up front, so the map is not empty and the first getNode does not force a
		// reload.
		setConfigFileModTimes();
	}
	
	/** 
	 * @return live view of tree node required */
	public CNode getNode()
	{
		CNode retval = null; // return null if not found
		// Only the change check and reload are serialized; the lookup below runs outside the lock
		// against whatever tree the manager holds.
		synchronized(m_internalSyncObj) 
		{
			reloadWhenNecessary();
		}
		CNode root = m_configManager.getRoot();
		if(root == null) 
		{
  			throw new EpiIllegalStateException( Msg.def.get( 
				Msg.expUnableToFindCNodeCN, "/", m_configManager.getRootXmlLocation() ) );
		}
		try {
			retval = root.getNode( m_absPath );
		}
		catch( ConfigException ce )
		{
			throw new EpiIllegalStateException( Msg.def.get( 
				Msg.expUnableToFindCNodeCN, m_absPath, m_configManager.getRootXmlLocation() ), ce );
		}
		return retval;
	}
	
  	/** 
  	 * @param filename Given file name can be absolute or relative to the working
  	 * directory. The name will be turned into
  	 * a valid resource name, which could involve converting Windows-style 
         * backslashes "\\" into '/'.
	 */	
  	private static String getResourceCompatibleLocationName(String filename)
  	{
  		// "conf\\a.xml" becomes "/conf/a.xml"; an empty name stays empty.
  		String retval = filename.replace('\\', '/');
  		if( retval.length() > 0 && retval.charAt(0) != '/' )
  			retval = "/" + retval;
  		return retval;
  	}

  	/**
  	 * @param fileName the name of the file to get the modification time for
  	 * @return -1 if the file does not exist, 0 if it cannot be checked, or the file mod time
  	 */
	private static long getModTimeFor(String fileName)
	{
		File f;
		try {
			f = new File( fileName );
			if( ! f.exists() )
				return -1L;
		}
		catch( Exception e) {
			return 0L; // unreachable file
		}
		return f.lastModified();
	}
	public ConfigManager getConfigManager()
	{
		return m_configManager;
	}
	public String getPath()
	{
		return m_absPath;
 	}
	/**
	 * The manager's resource must be an XMLFileToResourceImpl, or the cast below throws
	 * ClassCastException.
	 */
	private void setConfigFileModTimes() throws ConfigException
	{
		// first clear it to start from scratch with the most accurate info
		// whose access is synchronized of course
		fileLastModTimeMap.clear();  
		
		// get the modification time of the base configuration file
		XMLFileToResourceImpl baseResource = 
				(XMLFileToResourceImpl) m_configManager.getXmlToResource();
		String baseLocation = baseResource.getXMLLocation();
		fileLastModTimeMap.put(baseLocation, 
							JdkCompatibilityHelperFactory.get().makeLong(getModTimeFor(baseLocation)));
		// get list of all included files as well
		Set includedResources = MiscUtility.getIncludedResources(m_configManager);

		for (Iterator i = includedResources.iterator() ; i.hasNext() ; )
		{
			XMLToResource includedResource = (XMLToResource)(i.next());
			String relativeLocation = includedResource.getXMLLocation();
			long modTime = 0L; // not a file resource, so not checked
			if(includedResource instanceof XMLFileToResourceImpl)
				modTime = getModTimeFor(relativeLocation);
			fileLastModTimeMap.put(relativeLocation, JdkCompatibilityHelperFactory.get().makeLong(modTime));
		}
	} //setConfigFileModTimes

  	/**
	 * Checks the recorded configuration files for modifications. Files that have no
	 * recorded modification time yet get their current one recorded.
	 * @return true if no modification times are recorded yet, or if any recorded file
	 * has been modified since its time was recorded
	 */
  	private boolean needsRefresh(List /* List<String> */ refConfFiles)
  	{
  		// An empty map forces a reload. After a failed reload the map is cleared, so the next call
  		// retries.
  		if(fileLastModTimeMap.isEmpty()) 
  		{
  			return true;
  		}
		for(int i =0; i < refConfFiles.size(); i++)
  		{
  			// the map is looked up by the name exactly as it was recorded
	  		String confFile = (String) refConfFiles.get(i);
	  		
	  		// get registered modification time
	  		Long lastModTimeLong = (Long)fileLastModTimeMap.get(confFile);
	  		// a file never seen before is only recorded, not counted as modified
	  		if(lastModTimeLong != null) 
	  		{
		  		long lastModTimeOld = lastModTimeLong.longValue();
	  			long lastModTimeNew = getModTimeFor( confFile );
	  			// Only a newer time counts. A file that appears (-1 to a real time) triggers a
	  			// reload; a file that vanishes (now -1) does not.
	  			if( lastModTimeOld < lastModTimeNew )
	  				return true;
	  		}
	  		else
	  		{
	  			Long mtimeLong = 
	  				JdkCompatibilityHelperFactory.get().makeLong( getModTimeFor(confFile) );
	  			fileLastModTimeMap.put( confFile, mtimeLong );
	  		}
  		}
		return false;
  	} // needsRefresh()

  	/**
  	 * Reloads the config tree if necessary.
  	 */
	private void reloadWhenNecessary()
   	{
   		Set /* Set<String> */ filesKeySet = fileLastModTimeMap.keySet();
   		// Iterates a copy, because needsRefresh puts new entries into the map and would otherwise
   		// disturb the key-set iteration.
   		boolean refreshNeeded = needsRefresh(new ArrayList(filesKeySet));
   		if(refreshNeeded)
   		{
   			try 
   			{
   				fileLastModTimeMap.clear();
   				setConfigFileModTimes();
   				// Times are recorded before reloadTree, so an edit made during the reload shows up
   				// as a change on a later check.
   				m_configManager.reloadTree();
   				// Includes that first appear in the reloaded tree get their times recorded now.
   				Set includedResources = MiscUtility.getIncludedResources(m_configManager);
   				for (Iterator i = includedResources.iterator() ; i.hasNext() ; )
   				{
   					XMLToResource includedResource = (XMLToResource)(i.next());
   					String location = includedResource.getXMLLocation();
   					if(fileLastModTimeMap.containsKey(location))
   						continue;
   					long modTime = 0L; // not a file resource, so not checked
   					if(includedResource instanceof XMLFileToResourceImpl)
   						modTime = getModTimeFor(location);
   					fileLastModTimeMap.put(location, JdkCompatibilityHelperFactory.get().makeLong(modTime));
   				}
   			}
   			catch (ConfigException e)
   			{
   				// Leaves the map empty so the next getNode tries the reload again.
   				fileLastModTimeMap.clear();
   			}
   		}
   	} // reloadWhenNecessary()
} // class FileCNodeAccessor
