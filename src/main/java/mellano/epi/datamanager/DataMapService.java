package mellano.epi.datamanager;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.xml.DatXmlReader;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.UnfoundClassResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This Class represents a Mbean for the DataMap Service.
 * The DataMap Service reads one or more xml files,
 * which defines which DataMaps exist and
 * (optionally) which object attributes exist and
 * how they get mapped.
 * DataMaps can also be defined in code.
 *
 */

public class DataMapService extends ConfigurableCls
    implements DataMapServiceMBean
{
    private static final Log log = LogManagerFactory.get().find(DataMapService.class);
   
    /** This is the file that will be read if no xml files are configured. **/
    public static final String defaultXmlFileCN = "/xml/datamaps.xml";
    
    /** The hash key that is used to get the XML file to read. */
    public static final String mapXmlFileKeyCN = "XmlFiles";
    
    /** The hash key that determines if missing xml datamap files should be ignored. */
    public static final String ignoreUnfoundXmlKeyCN = "IgnoreUnfoundXml";
    
    /** The hash key that determines if invalid datamap should be skipped. When false, report errors at startup */
    public static final String skipInvalidDataMapKeyCN = "SkipInvalidDataMap";
    
    /**
     * Prefix that load() tries for bare file names containing no '/'.
     */
    public static final String XmlPrefixCN = "/xml/";
    /** keep a list of the xml files that we have already loaded. */
    public static List loadedFiles = Collections.synchronizedList(new ArrayList());
    
    /**
     * The names of the xml files that were read.
     */
    private String[] xmlFiles;
    /**
     * Both flags are read before any file is loaded, because load(), loadFile() and the
     * unfound-class resolver consult them while parsing.
     */
    private boolean ignoreUnfoundXml = false;
    private boolean skipInvalidDataMap = false;
    /**
     * Non-null only while a file is being parsed, so resolver messages can name it; load() resets
     * it in finally.
     */
    private String parsingXml = null; // used for logging
    
    /**
     * Constructor.
     *
     */
    public DataMapService (HashMap initialSettings)
        throws ManagementException
    {
        super(initialSettings);
        
        // Every failure below, including a ClassCastException from a setting of the wrong type, is
        // rewrapped by the final catch with the whole settings map in the message.
        try
        {
            long start = System.currentTimeMillis();
            
            // IgnoreUnfoundXml
            Boolean boolValue = (Boolean) initialSettings.get(ignoreUnfoundXmlKeyCN);
            if ( boolValue != null ) ignoreUnfoundXml = boolValue.booleanValue();
            
            // SkipInvalidDataMap
            boolValue = (Boolean) initialSettings.get(skipInvalidDataMapKeyCN);
            if ( boolValue != null ) skipInvalidDataMap = boolValue.booleanValue();

            // xml files
            Object xmlFileSetting = initialSettings.get(mapXmlFileKeyCN);
            // An absent or non-array XmlFiles setting, like an empty array, falls back to the
            // default file.
            if ( xmlFileSetting != null && xmlFileSetting.getClass().isArray() )
            {
                Object[] datamapFiles = (Object[])xmlFileSetting;
                int n = datamapFiles.length;
                if ( n > 0 )
                {
                    xmlFiles = new String[n];
                    for (int i = 0 ; i < n ; i++ )
                    {
                        String name = (String)datamapFiles[i];
                        // A blank entry leaves a null slot in xmlFiles when IgnoreUnfoundXml is
                        // true, so getXmlFiles() can return nulls.
                        if ( name == null || name.trim().length() == 0 )
                        {
                            if ( ! ignoreUnfoundXml() )
                            {
                                throw new ManagementException(Msg.def.get(Msg.expXmlFailureCN, String.valueOf(name)));
                            }
                            if (log.canLogDebug()) log.debug(Msg.def.get(Msg.expXmlFailureCN, String.valueOf(name)));
                        }
                        else
                        {
                            name = name.trim();
                            // Stores the name load() actually used, which may carry the /xml/
                            // prefix.
                            xmlFiles[i] = load(name);
                        }
                    }
                }
                else
                {
                    xmlFiles = new String[1];
                    xmlFiles[0] = load(defaultXmlFileCN); // use the default file list
                }
            }
            else
            {
                xmlFiles = new String[1];
                xmlFiles[0] = load(defaultXmlFileCN); // use the default file list
            }
            
            // Called once, after every configured file has been parsed.
            DataMap.setAssociatedMapsForAllMaps();

            // look for the checkAttributeStatus setting
            Object chkAtrStatus = initialSettings.get("checkAttributeStatus");
            if (chkAtrStatus != null)
            {
                if (log.canLogInfo())
                    log.info("DataMap.checkAtrStatus = "+chkAtrStatus);
                // Only the String "true" (case-sensitive) or Boolean true turns it on; any other
                // value, such as "TRUE", sets it false.
                DataMap.checkAtrStatus = 
                    (chkAtrStatus instanceof String && ((String)chkAtrStatus).equals("true")) ||
                    (chkAtrStatus instanceof Boolean && ((Boolean) chkAtrStatus).booleanValue());
            }
            
            if (log.canLogInfo())
            {
                long elapsed = System.currentTimeMillis() - start;

                String str = Msg.def.get(Msg.infLoadTimeCN, String.valueOf(elapsed));
                log.info(str);
            }
        }
        catch (Exception e)
        {
            throw new ManagementException(Msg.def.get(Msg.expDataMapServiceCN, initialSettings.toString()), e);
        }
    }

    /**
     * Getter for the xmlFiles fields.
     * @return the xmlFiles
     */
    @Override
    public String[] getXmlFiles() { return xmlFiles; }

    /**
     * Returns the string form of every internal DataMap.
     */
    @Override
    public String[] getDataMaps()
    {
        // One entry per internal DataMap, in list order.
        String[] info = new String[DataMap.getIntDataMaps().size()];

        for (int i = 0, n = DataMap.getIntDataMaps().size(); i < n; i++) {
            info[i] = (DataMap.getIntDataMaps().get(i)).toString();
        }
        return info;
    }
    
    @Override
    public String[] getMappedClasses()
    {
        Set classes = DataMap.getAllDataMaps().keySet();
        List info = new ArrayList();
        Iterator it = classes.iterator();
        while(it.hasNext())
        {
            Class mappedCls = (Class)it.next();
            // Only abstract mapped classes are reported; concrete ones are skipped.
            if ( Modifier.isAbstract(mappedCls.getModifiers()) )
            {
                info.add(mappedCls.toString());
            }
        }
        return (String[])info.toArray(new String[info.size()]);
    }

    public boolean ignoreUnfoundXml()
    {
        return ignoreUnfoundXml;
    }
    
    public boolean skipInvalidDataMap()
    {
        return skipInvalidDataMap;
    }
    
    /**
     * Looks for fileName as a classpath resource, then as /xml/ + fileName when it has no '/',
     * then as a file on disk. Returns the prefixed name only when the prefixed resource was found.
     */
    private String load(String fileName)
        throws ManagementException
    {
        // first try to find resource xml file under jar file
        InputStream stream = DataMap.class.getResourceAsStream(fileName);
        
        if ( stream == null )
        {
            // Try to find resource xml file with xml path prefix
            if ( fileName.indexOf('/') == -1 )
            {
                // The fileName does not contain the directory prefix to XML.
                // Add it to the filename and try again.
                String newFileName = XmlPrefixCN + fileName;
                stream = DataMap.class.getResourceAsStream(newFileName);
                if ( stream == null )
                {
                    // Lastly, try to load from a directory on disk
                    stream = loadFile(fileName);
                }
                else
                {
                    fileName = newFileName;
                }
            }
            else
            {
                // Lastly, try to load from a directory on disk
                stream = loadFile(fileName);
            }
        }
        
        // see if we have loaded this file already.  This allows us to call this
        // function many times with the same fileNames without
        // incurring any errors.
        synchronized (loadedFiles) 
        {
            // Names are compared after the prefix is applied, so "a.xml" and "/xml/a.xml" count as
            // the same file when the prefixed resource exists. A name is recorded even when
            // nothing was found, so it is never retried.
            if (loadedFiles.contains(fileName))
            {
                if ( stream != null )
                {
                    try { stream.close(); } catch (IOException ignore) { }
                }
                return fileName;
            }
            loadedFiles.add(fileName);
        }
        
        // The stream is null only when the file was missing and IgnoreUnfoundXml is true; the name
        // is then returned without parsing.
        if ( stream != null )   // Found a file
        {
            // Install a resolver that handles unfound classes while parsing
            UnfoundClassResolver prevObj = UnfoundClassResolver.setResolver(new DMUnfoundClassResolver(this));
            // setResolver is static, so the previous resolver must be restored in finally even
            // when parsing fails.
            try
            {
                parsingXml = fileName; // used for logging
                DatXmlReader xmlReader = new DatXmlReader();
                xmlReader.process(stream, false);
            }
            catch (Throwable ex)
            {
                // Catches Throwable so any parser or resolver error is reported with the file
                // name.
                throw new ManagementException(Msg.def.get(Msg.expXmlFailureCN, fileName), ex);
            }
            finally
            {
                UnfoundClassResolver.setResolver(prevObj);   // Restore unfound class handler to previous state
                parsingXml = null;
            }
        }
        
        return fileName;
    }
    
    private InputStream loadFile(String path)
        throws ManagementException
    {
        File file = new File(path);
        // A missing file is the only case that can return null; an existing file that cannot be
        // opened always throws.
        if ( ! file.exists() )
        {
            if ( ignoreUnfoundXml() )
            {
                if (log.canLogDebug()) log.debug(Msg.def.get(Msg.expXmlFailureCN, path));
                return null;
            }
            throw new ManagementException(Msg.def.get(Msg.expXmlFailureCN, path));
        }
        else
        {
            try
            {
                return new FileInputStream(file);
            }
            catch (IOException ioe)
            {
                throw new ManagementException(Msg.def.get(Msg.expXmlFailureCN, path), ioe);
            }
        }
    }
    
    /**
     * Handle unfound class exception while parsing XML Data Map
     */
    public static class DMUnfoundClassResolver extends UnfoundClassResolver
    {
        private DataMapService dmService;
        
        DMUnfoundClassResolver(DataMapService service)
        {
            dmService = service;
        }
        
        @Override
        public Class resolveUnfoundClass(String message, Throwable ex, boolean isXmlData)
            throws IllegalValueException
        {
            // Returning a class instead of throwing lets parsing continue past the invalid
            // DataMap.
            if ( dmService.skipInvalidDataMap() )
            {
                if (log.canLogDebug()) log.debug(Msg.def.get(Msg.expClsNotFndCN, dmService.parsingXml, message), ex);
                return DMUnfoundClassResolver.class;
            }
            else
            {
                // Only XML-data failures carry the file name and become IllegalValueException; all
                // others become IllegalArgumentException.
                if ( isXmlData ) throw new IllegalValueException(Msg.def.get(Msg.expClsNotFndCN, dmService.parsingXml, message), ex);
                throw new IllegalArgumentException(message, ex);
            }
        }

        @Override
        public Class resolveUnfoundClass(String message, Throwable ex)
        {
            if ( dmService.skipInvalidDataMap() )
            {
                if (log.canLogDebug()) log.debug(message, ex);
                return DMUnfoundClassResolver.class;
            }
            else
            {
                throw new IllegalArgumentException(message, ex);
            }
        }
    }
}
