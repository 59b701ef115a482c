package mellano.epi.configuration.conversion;

import mellano.epi.configuration.ConfigManagerType;
import mellano.epi.configuration.conversion.model.ApmNodeConfigManager;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.error.EpiFileException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state here is static and shared by every caller in the JVM.
 */
public class AscConfigManagerCache
{
    //================================================================================
    // what is currently cached
    //================================================================================

    /** contains the name of the file manage by the configPrvd cache. */
    private static String m_configFile = null;

    /** caches the configPrvd reference */
    private static ConfigManager m_configManager = null;
    /**
     * When this is set, getCurrentConfigManager returns it in preference to m_configManager.
     */
    private static ConfigManager m_crmConfigManager = null;

    /** contains last modified time for all files that were read to create a config */
    private static final Map fileLastModTimeMap = new HashMap(4);

    public static void setCrmConfigManager(ConfigManager crmConfigManager)
    {
        // A non-null CRM manager discards the file-loaded manager. Passing null clears only the
        // CRM manager and leaves m_configFile unchanged.
        if (crmConfigManager != null)
            m_configManager = null;
        m_crmConfigManager = crmConfigManager;
        // The CRM root location becomes the current file, so loadConfigFile compares requested
        // files against it.
        if(m_crmConfigManager!=null)
        m_configFile = m_crmConfigManager.getRootXmlLocation();
	}

    public static String getCurrentConfigFile()
    {
        return m_configFile;
    }

    public static ConfigManager getCurrentConfigManager()
    {
        if(m_crmConfigManager != null)
            return m_crmConfigManager;
        return m_configManager;
    }

    public static boolean isMutable()
    {
        return getCurrentConfigManager() != null && getCurrentConfigManager() instanceof MutableConfigManager;
    }

    public static void clearConfigManagerCache()
    {
        // m_crmConfigManager is not reset, so a CRM manager stays current after clearing.
        m_configFile = null;
        fileLastModTimeMap.clear();
        m_configManager = null;

    }

    /**
     * For example, "\conf\root.conf" and "/conf/root.conf" compare equal. The comparison is
     * case-sensitive, and only one leading slash is stripped.
     */
    private static boolean areFilesEquivalent(String file1, String file2)
    {
        // convert both strings to linux conventions and remove any leading '/' chars
        // and then string equals the two files

        String s1 = file1.replace('\\', '/');
        String s2 = file2.replace('\\', '/');

        if (s1.startsWith("/"))
        {
            s1 = s1.substring(1);
        }
        if (s2.startsWith("/"))
        {
            s2 = s2.substring(1);
        }

        return s1.equals(s2);
    }

    /**
     * Load config should only be called when necessary
     */
    public static ConfigManager loadConfig(String projectDirName, ConfigManagerType cfgMgrType) throws ConfigException
    {
        // For example, "proj" becomes "proj/root.conf" when the separator is '/'.
        String urlName = projectDirName + File.separator + "root.conf";
        return loadConfigFile( urlName, false, cfgMgrType );
    }

    /**
     * Retrieve the config manager of the requested type from a config file or url,
     * reloading it when needed.
     */
    public static ConfigManager loadConfigFile(String confXmlFile, boolean loadLatest, ConfigManagerType cfgMgrType)
    {
        // The tracked names are copied into a list, because needsRefresh may add entries to the
        // map while working through that list.
        Set filesKeySet = fileLastModTimeMap.keySet();
        boolean refreshNeeded = isRefreshNeededFor(confXmlFile, new ArrayList( filesKeySet ));

        // A cached manager of the wrong kind forces a reload even when no file has changed.
        if (!refreshNeeded && cfgMgrType == ConfigManagerType.mutableCN && getCurrentConfigManager()!=null && !(getCurrentConfigManager() instanceof MutableConfigManager))
            refreshNeeded = true;

        if (!refreshNeeded && cfgMgrType == ConfigManagerType.conversionCN && getCurrentConfigManager()!=null && !(getCurrentConfigManager() instanceof ApmNodeConfigManager))
            refreshNeeded = true;

        // A reload also happens when it is forced, when nothing is loaded yet, or when a different
        // file is requested.
        if ( loadLatest || refreshNeeded || m_configFile == null || !areFilesEquivalent(m_configFile, confXmlFile) )
        {
            try
            {
                m_configFile = confXmlFile;
                m_configManager = MiscUtility.loadGlobalAscConfig( confXmlFile, cfgMgrType );
                fileLastModTimeMap.clear();
                setConfigFileModTimes();
            }
            catch ( ConfigException e )
            {
                // On failure the whole cache is dropped so the next call starts clean. The
                // ConfigException is wrapped in EpiFileException, which this method's signature
                // does not declare.
                clearConfigManagerCache();
                throw new EpiFileException( confXmlFile, e );
            }
        }

        // This returns the CRM manager if one is set, even right after a file was loaded.
        return getCurrentConfigManager();
    }

    /**
     * This will added the last modification time for both the main and
     * included files into the list
     *
     */
    private static void setConfigFileModTimes() throws ConfigException
    {
        fileLastModTimeMap.clear();

        ConfigManager configMgr = getCurrentConfigManager();
        XMLToResource baseResource = configMgr.getXmlToResource();

        String baseLocation = baseResource.getXMLLocation();

        long baseModTime = 0;
        // Only file-backed resources are timestamped; other resources record 0.
        if (baseResource instanceof XMLFileToResourceImpl )
        {
            baseModTime = getModTimeFor( baseLocation );
        }

        // needsRefresh looks entries up by the slash-prefixed name from
        // getResourceCompatibleLocationName, so the entries are stored under that form.
        fileLastModTimeMap.put( getResourceCompatibleLocationName( baseLocation ), JdkCompatibilityHelperFactory.get().makeLong( baseModTime ) );

        Set includedResources = MiscUtility .getIncludedResources( configMgr );
        Iterator i = includedResources.iterator();
        while( i.hasNext() )
        {
            XMLToResource includedResource = (XMLToResource)i.next();
            String relativeLocation = includedResource.getXMLLocation();

            long modTime = 0;
            if ( includedResource instanceof XMLFileToResourceImpl )
            {
                modTime = getModTimeFor( relativeLocation );
            }
            fileLastModTimeMap.put( getResourceCompatibleLocationName( relativeLocation ), JdkCompatibilityHelperFactory.get()
                .makeLong( modTime ) );
        }
    }

    /**
     * This returns true if we need to reload the config data.
     *
     * @param rootConfFile The root file of the project that we are trying to access via
     *        ascAccessUtil
     * @param confFiles The included files that are used by the project we are trying to
     *        access via ascAccessUtil
     *
     * @return True if the config data has to be reloaded
     */
    public static boolean isRefreshNeededFor(String rootConfFile, List confFiles)
    {
        if (rootConfFile == null)
        {
            // no file given, not loading config, so no need for refresh
            return false;
        }

        if (m_configFile == null)
        {
            // no file loaded, so refresh needed
            return true;
        }

        // we're using crmConfigManager, we have no modified info so just return false
        if(m_crmConfigManager != null)
            return false;

        // see if any of the files are new or modified on disk
        return needsRefresh(rootConfFile, confFiles);
    }

    /**
     * Returns true if a conf file is found with a modified date newer than the date
     * when it was last read, otherwise false is returned.
     *
     * @param rootConfFileName The root conf file
     * @param refConfFilesOriginal A <code>List</code> of conf files of the referenced project,
     * used only when no config manager is currently loaded.
     *
     * @return True if a cached file has been modified since it was read
     */
    private static boolean needsRefresh(String rootConfFileName, List refConfFilesOriginal )
    {

        // An empty map means nothing has been timestamped yet, so everything is treated as
        // changed.
        if (fileLastModTimeMap.isEmpty())
            return true;   // read everything

        List refConfFiles = refConfFilesOriginal;
        ConfigManager mgr = getCurrentConfigManager();
        // When a manager is loaded, its own included resources replace the list passed in.
        if ( mgr != null )
        {
            refConfFiles = new ArrayList();
            Set includedResources = MiscUtility.getIncludedResources( mgr );
            Iterator i = includedResources.iterator();
            while( i.hasNext() )
            {
                XMLToResource includedResource = (XMLToResource)i.next();
                String relativeLocation = includedResource.getXMLLocation();
                refConfFiles.add( relativeLocation );
            }
        }

        // need to do the rootconf first as that will include the other files
        String rootConfFile = getResourceCompatibleLocationName( rootConfFileName );
        Long lastModTimeLong = (Long)fileLastModTimeMap.get( rootConfFile );

        if ( lastModTimeLong != null )
        {
            // A newer time on disk triggers a reload. For example, stored 1000 and on disk 2000
            // reloads. A deleted file reports -1, which is never newer, so deletion alone does not
            // reload.
            if ( lastModTimeLong < getModTimeFor( rootConfFileName ) )
            {
                return true;
            }
        }
        else
        {
            // A root file that is not yet tracked is recorded with its current time and is not
            // counted as changed.
            fileLastModTimeMap.put( rootConfFile, JdkCompatibilityHelperFactory.get()
                                    .makeLong( getModTimeFor( rootConfFileName ) ) );
        }

        for ( int i = 0; i < refConfFiles.size(); i++ )
        {
            String confFile = getResourceCompatibleLocationName( (String)refConfFiles.get( i ));
            // The break skips the put for files that are already tracked. Untracked files are
            // recorded and not reported as changed.
            lastModTimeMap: {
                lastModTimeLong = (Long)fileLastModTimeMap.get( confFile );
                if ( lastModTimeLong != null )
                {
                    if ( lastModTimeLong < getModTimeFor( (String)refConfFiles.get( i ) ) )
                    {
                        return true;
                    }
                    break lastModTimeMap;
                }
                fileLastModTimeMap.put( confFile, JdkCompatibilityHelperFactory.get()
                                        .makeLong( getModTimeFor( (String)refConfFiles.get( i ) ) ) );
            }
        }

        return false;
    }

    /**
     * ensure paths are consistent (linux style) and start with a slash
     * (Resource requires this)
     */
    private static String getResourceCompatibleLocationName(String filename)
    {
        String retval = filename.replace( '\\', '/' );
        // An empty name stays empty. For example, "a\b" becomes "/a/b".
        if ( retval.length() > 0 && retval.charAt( 0 ) != '/' )
        {
            retval = "/" + retval;
        }
        return retval;
    }

    /**
     * This returns the last modification time for the given filename, returning -1 if the
     * file does not exist and 0 if it cannot be examined
     *
     * @param fileName
     * @return The last modified time.
     */
    private static long getModTimeFor(String fileName)
    {
        // This local variable shadows the static m_configFile, so the cached name is untouched.
        File m_configFile = null;
        long lastModDate = 0;
        try
        {
            m_configFile = new File( fileName );
            // This returns -1 for a missing file, and 0 when the check throws.
            if (!m_configFile.exists())
            {
                return -1;
            }

            lastModDate = m_configFile.lastModified();
        }
        catch ( Exception e )
        {
            // ignored.
        }

        return lastModDate;
    }

    /**
     * Save the AscConfig object
     */
    public static boolean saveConfigFile()
    {
        try
        {
            // Without write permission the method returns false and saves nothing.
            if(!MiscUtility.hasWritePermissions(getCurrentConfigManager()))
                return false;

            getCurrentConfigManager().saveAs(null);
            // Timestamps are re-read after the save so the write itself does not trigger a reload
            // on the next check.
            setConfigFileModTimes();
            return true;
        }
        catch ( ConfigException e )
        {
            return false;
        }
    }


}
