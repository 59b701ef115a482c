package mellano.epi.configuration.util;

import mellano.core.config.CNodeAccessor;
import mellano.core.config.ConstantCNodeAccessor;
import mellano.epi.appserver.ClientConnectionManagerCls;
import mellano.epi.concurrent.ThreadPoolCls;
import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.ConfigManagerType;
import mellano.epi.configuration.FileCNodeAccessor;
import mellano.epi.configuration.InheritanceType;
import mellano.epi.configuration.conversion.model.ApmNodeConfigManagerFactory;
import mellano.epi.configuration.processor.ApmAscProcessor;
import mellano.epi.configuration.processor.ApmRootNode;
import mellano.epi.configuration.processor.ApmServiceNode;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.jms.JmsManagerCls;
import mellano.epi.log.Log;
import mellano.epi.log.LogLevel;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.ExceptionUtil;
import mellano.epi.util.IoUtil;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.security.SecurityContext;
import com.mellano.config.core.util.security.UAMSSecurityContext;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; the private constructor and abstract modifier keep it from being
 * instantiated.
 */
public abstract class MiscUtility
{
  private static final Log log = LogManagerFactory.get().find(MiscUtility.class);
  /**
   * Helper method to clear the contents of the MellanoConfig file.
   * @param fileName
   * @param effectiveRoot
   * @throws IOException 
   */
  public static void clearMellanoConfigFile(final String fileName, final String effectiveRoot, final String version)
    throws IOException
  {
    final StringBuffer buf = new StringBuffer();
    buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    buf.append("<MellanoConfig xmlns:md=\"mellano.com\" version=\"" + version + "\">\n");
    buf.append("       <" + effectiveRoot + ">\n");
    buf.append("       </" + effectiveRoot + ">\n");
    buf.append("      <md:effectiveroot>" + effectiveRoot + "</md:effectiveroot>\n");
    buf.append("</MellanoConfig>\n");

    // The directory part keeps the trailing '/': "cfg/a.xml" gives "cfg/".
    final String filePath = fileName.substring(0, fileName.lastIndexOf('/') + 1);
    final File dirFile = new File(filePath);
    if (filePath.length() > 0 && !dirFile.exists())
    {
    	if (!dirFile.mkdirs())
    	{
	    	String msg = Msg.def.get(Msg.expUnableToCreateDirectoryCN, filePath);
	      throw new IOException(msg);
    	}
    }

    final File targetFile = new File(fileName);
    if (!targetFile.exists())
    {
      try
      {
        targetFile.createNewFile();
      }
      catch (final IOException ioe)
      {
      	String msg = Msg.def.get(Msg.expUnableToCreateFileCN, fileName);
        throw ExceptionUtil.initCause(
          new IOException(msg), ioe);
      }
    }
    // The file is truncated and rewritten in UTF-8, matching the encoding the header declares.
    final FileOutputStream fos = new FileOutputStream(targetFile);
    fos.write(buf.toString().getBytes("UTF-8"));
    fos.close();
  }

  /**
   * Helper method to get existing file URL or to create existing file (and
   * existing parent directories) if file does not exist.
   * @param targetAscFileName
   * @return
   * @throws IOException
   */
  public static URL getOrCreateFileURL(final String targetAscFileName)
    throws IOException
  {
    final File targetFile = new File(targetAscFileName);
    if (!targetFile.exists())
    {
      // When the file is missing, its parent directories are created if it has any. A failed
      // mkdirs is not checked here, so it shows up as a createNewFile error.
      final File dir = targetFile.getParentFile();
      if (dir != null && !dir.isDirectory())
      {
        dir.mkdirs();
      }
      targetFile.createNewFile();
    }
    return targetFile.toURL();
  }

  /**
   * No overwrite existing file.
   * @param fileName
   * @param srcDir
   * @param trgDir
   * @return
   * @throws ConfigException
   */
  public static boolean copyNoOverwrite(final String fileName, final String srcDir, final String trgDir)
    throws ConfigException
  {
    return copyFile(fileName, srcDir, trgDir, false);
  }

  /**
   * Convenience method for copying a file from source to target, allows
   *   choosing over existing file or not.
   * @param fileName
   * @param srcDir
   * @param trgDir
   * @param overwriteExistingFile
   * @return
   * @throws ConfigException
   */
  public static boolean copyFile(final String fileName, final String srcDir, final String trgDir,
    final boolean overwriteExistingFile)
    throws ConfigException
  {
    final String trgFileName = trgDir + "/" + fileName;
    final File trgFile = new File(trgFileName);
    // Returns false without touching the source when the target exists and overwriting is off. The
    // source must exist only when a copy is actually made.
    if (overwriteExistingFile || !trgFile.exists())
    {
      final String srcFileName = srcDir + "/" + fileName;
      final File srcFile = new File(srcFileName);
      if (!srcFile.exists())
      {
        throw new ConfigException("File not found: " + srcFileName);
      }
      ConfigUtil.copyFile(srcFile, trgFile);
      return true;
    }
    return false;
  }

  /**
   * Read the whole stream into a string.
   * @param fStream
   * @return
   * @throws IOException
   */
  public static String readFileAsString(final InputStream fStream)
    throws IOException
  {
    final StringBuffer fileContentsString = new StringBuffer();
    final ByteArrayOutputStream fileContentsRead = new ByteArrayOutputStream();
    int length = fStream.available();
    // The buffer size comes from available() plus one, so it is never zero-length even when
    // available() reports 0. A zero-length read would return 0 and never reach -1.
    byte[] fileContentsBytes = new byte[length + 1];
    //read till end-of-stream
    int endOfFileMark = 0;
    while (endOfFileMark != -1)
    {
      endOfFileMark = fStream.read(fileContentsBytes);
      if (endOfFileMark != -1)
      {
        // Bytes are collected here and decoded once, with the platform default charset, at the end.
        fileContentsRead.write(fileContentsBytes, 0, endOfFileMark);
      }
    }
    fileContentsString.append(new String(fileContentsRead.toByteArray()));
    return fileContentsString.toString();
  }

  /**
   * Compose a valid CNode name from a given string.
   * @param proposedNodeNameUntrimmed
   * @return
   * @throws ConfigException
   */
  public static String getValidNodeName(final String proposedNodeNameUntrimmed)
    throws ConfigException
  {
    if ( proposedNodeNameUntrimmed == null )
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "proposedNodeNameUntrimmed"));
    }
	
    final String proposedNodeName = proposedNodeNameUntrimmed.trim();
    final int len = proposedNodeName.length();
    final StringBuffer validNodeName = new StringBuffer(len);
    for (int i = 0; i < len; i++)
    {
      final char nextChar = proposedNodeName.charAt(i);
      if (nextChar == '-')
      {
        validNodeName.append(nextChar);    // Keep this one in node name
      }
      else if (nextChar == '.')
      {
        validNodeName.append(nextChar);    // Keep in node name
      }
      else if (nextChar == ' ')
      {
        validNodeName.append("_");
      }
      else if (Character.isJavaIdentifierPart(nextChar))
      {
        validNodeName.append(nextChar);
      }
      else if (nextChar == '[' || nextChar == '(' )
      {
        validNodeName.append("-_");
      }
      else if (nextChar == ']' || nextChar == ')' )
      {
        validNodeName.append("_-");
      }
      // else ignore -- do not append as part of name
    }
    
    // Input with no kept characters, such as "!!!" or blanks only, is rejected with
    // ConfigException. Null input gets EpiIllegalArgumentException instead.
    if ( validNodeName.length() == 0 )
    {
      throw new ConfigException("Cannot create " + proposedNodeName + ": " + " not a valid node identifier");
    }

    return validNodeName.toString();
  }

  /**
   *
   * @param out
   * @param list
   */
  public static void printValidationErrorList(final OutputStream out, final FixableErrorList list)
  {
    if (!list.isOk())
    {
      // Errors are numbered from 1 in iteration order. An OK list prints nothing.
      int count = 1;
      final Iterator i = list.iterator();
      while (i.hasNext())
      {
        final ValidationError err = (ValidationError)i.next();
        final String msg = Msg.def.get(Msg.msgValidationMessageCN, String.valueOf(count), err.toString());
        println(out, msg);
        count++;
      }
    }
  }
  
  /**
   * Despite the name, this is a single newline byte.
   */
  private static final byte[] crlf = "\n".getBytes();
  /**
   * 
   * @param logStream
   * @param msg
   */
  public static void println(final OutputStream logStream, final String msg)
  {
    // A null stream or message is skipped. Write errors are reported on standard output and not
    // rethrown.
    if ( logStream != null && msg != null )
    {
      try
      {
        logStream.write(msg.getBytes());
        logStream.write(crlf);
        logStream.flush();
      }
      catch (final IOException ioe)
      {
        System.out.println("Unable to log message: " + msg);
        ioe.printStackTrace();
      }
    }
  }
  
  /**
   * Private constructor to prevent instantiation of this class.
   */
  private MiscUtility()
  {
  }
  
  private static final Class[] voidParams = new Class[0]; 
  private static final Object[] voidArgs = new Object[0];
  /**
   * 
   * @param configManager
   * @throws ConfigException
   */
  public static void logoutConfigManager(final ConfigManager configManager)
    throws ConfigException
  {
    if ( configManager == null )
    {
      return;
    }
    
    // The context is logged out before it is detached from the manager. Reversing the order would
    // lose the reference.
    logout(configManager.getSecurityContext());
    configManager.setSecurityContext(null);
  }
  
  /**
   * 
   * @param context
   * @throws ConfigException
   */
  public static void logout(final SecurityContext context)
    throws ConfigException
  {
    if ( context == null )
    {
      return;
    }
    if ( context instanceof UAMSSecurityContext )
    {
	    // A UAMS context is logged out only when initialized. Any other context gets a reflective
	    // no-argument logout(), and every failure there, including a missing method, is swallowed.
	    if ( ((UAMSSecurityContext)context).isInitialized() )
	    {
	      ((UAMSSecurityContext)context).logout();
	    }	  
    }
    else
    {
    	// Other contexts: call logout() reflectively if it exists.
    	try
    	{
        final Class cls = context.getClass();
        final Method method = cls.getMethod("logout", voidParams);
        method.invoke(context, voidArgs);
    	}
    	catch (final Throwable t)
    	{
    		// Nothing to do (probably a NoSuchMethodException)
    	}
    }
  }

  /**
   * Determine if the value is encrypted or not.
   * @param context
   * @param val
   * @return
   * @throws ConfigException
   */
  public static boolean isEncrypted(final SecurityContext context, final String val)
    throws ConfigException
  {
    if (context == null)
    {
      throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "SecurityContext")); 
    }
    boolean retval = false;
    if (val != null)
    {
      try
      {
        // Null values are reported as not encrypted. So is any value whose check throws
        // ConfigException. A null context is still an error.
        retval = context.isEncrypted(val);
      }
      catch (final ConfigException ce)
      {
        // Treat as not encrypted.
      }
    }

    return retval;
  }

  /**
   * Parse a simple XML and return a map built from the contents.
   * @param inputSream
   * @return
   * @throws IOException
   */
  public static Map getSimpleXmlAsMap(final InputStream inputSream)
    throws IOException
  {
    final Document dom = parseXmlFile(inputSream);
    return parseDocument(dom);
  }

  /**
   *
   * @param inputStream
   * @return
   * @throws IOException
   */
  private static Document parseXmlFile(final InputStream inputStream)
    throws IOException
  {
    //get the factory
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    Document dom = null;
    try
    {
      // Do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);

      //Using factory get an instance of document builder
      DocumentBuilder db = dbf.newDocumentBuilder();

      //parse using builder to get DOM representation of the XML file
      dom = db.parse(inputStream);
    }
    catch (final Throwable t)
    {
      throw ExceptionUtil.initCause(
        new IOException(t.getClass().getName() + ": " + t.getMessage()), t);
    }

    return dom;
  }

  /**
   *
   * @param dom
   */
  private static Map parseDocument(final Document dom)
  {
    // A root with no children returns the shared immutable empty map, so callers must not add to
    // it.
    Map settings = Collections.EMPTY_MAP;
    //get the root element
    Element docEle = dom.getDocumentElement();

    //get the child nodes of the root element
    NodeList nl = docEle.getChildNodes();
    if (nl != null &&
        nl.getLength() > 0)
    {
      settings = new HashMap(nl.getLength());
      for (int i = 0; i < nl.getLength(); i++)
      {
        Node node = nl.item(i);
        String val = node.toString(); // Assume if item not a valid element we ignore by default
        // Only element children directly under the root are read. A repeated tag keeps the value
        // of its last occurrence.
        if ( val != null && val.trim().length() > 0 && node instanceof Element )
        {
          Element el = (Element)node;
          String tag = el.getTagName();
          Node firstChild = el.getFirstChild();
          if ( firstChild != null )
          {
            // The value is the trimmed value of the first child only. An element with no children
            // maps to null, and an element whose first child is itself an element also gives null.
            val = firstChild.getNodeValue();
            if ( val != null )
            {
              val = val.trim();
            }
          }
          else
          {
            val = null;
          }
          settings.put(tag, val);
        }
      }
    }
    return settings;
  }

  /**
   * To sort services so that a desired start order is achieved (consider
   * dependencies first and use services list order only if no dependency
   * relationships exist between 2 services). Store sorted entries in new list
   * which can be returned.
   *
   * @param services
   * @return
   */
  private static List orderServices(final List services)
  {
    Map cachedDependentErrors = new HashMap(0); // service->dependentservice error msgs key is "svc.getNodeName()+dependentSvc.getNodeName()", value is String error message.
    Map cachedDependencies = new HashMap (); // service id -> list of dependent services
    try
    {
      // First attempt to organize services according to declared LegacyDependencyRank values,
      // do so before considering ApmServiceNode.getDependencies().
      Collections.sort(services, new Comparator()
      {
        public int compare(final Object o1, final Object o2)
        {
          ApmServiceNode service1 = (ApmServiceNode) o1;
          ApmServiceNode service2 = (ApmServiceNode) o2;
          CNode cnode1 = service1.getCNode();
          CNode cnode2 = service2.getCNode();

          int retval = 0;
          try
          {
            Integer legacyRank1 = (Integer)CNodeUtility.requireChildNode(cnode1,
              "LegacyDependencyRank").getTypedValue();
            Integer legacyRank2 = (Integer)CNodeUtility.requireChildNode(cnode2,
              "LegacyDependencyRank").getTypedValue();
            if ( legacyRank1 != null && legacyRank2 != null )
            {
              int legacyRank1Int = legacyRank1.intValue();
              int legacyRank2Int = legacyRank2.intValue();
              if( legacyRank1Int == legacyRank2Int )
              {
                retval = 0;
              }
              else if ( legacyRank1Int == 0 )
              {
                retval = 1;
              }
              else if ( legacyRank2Int == 0 )
              {
                retval = -1;
              }
              else
              {
                retval = legacyRank1.compareTo(legacyRank2);
              }
            }
            else if ( legacyRank1 == null )
            {
              retval = 1;
            }
            else
            {
              retval = -1;
            }
          }
          catch (final ConfigException ce)
          {
            // Ignore, consider equal.
            retval = 0;
          }

          return ( retval );
        }
        public boolean equals(final Object obj)
        {
          return (this == obj);
        }
      });

      // Each service goes into a new list at the index getSortedIndexIn picks. The list is built
      // up one service at a time, so only services already placed are checked.
      final int numServices = services.size();
      final List ordered = new ArrayList(numServices);
      for (int i = 0, n = numServices; i < n; i++)
      {
        ApmServiceNode service = (ApmServiceNode) services.get(i);
        // if we're not the first, check for dependencies, choosing the earliest position to place ourself (if dependencies exist)
        final int index = getSortedIndexIn(ordered, service, services, cachedDependencies, cachedDependentErrors); //location to be inserted in ordered.
        ordered.add(index, service);
      }
      return ( ordered );

    }
    finally
    {
      cachedDependentErrors.clear();
      cachedDependencies.clear();
    }
  }

  private static class InitStatus
  {
    boolean isBeingInitialized = false; //true means in the middle of original caller's call to isDependentOn(), false means not in original caller's call to isDependentOn()
  }

  /**
   * From ordered list, getting the array-position of the earliest ApmServiceNode that depends on the given service.
   *
   * @param orderedServices
   * @param service
   * @param unsortedServices
   * @param cachedDependencies
   * @param cachedDependentErrors
   * @return
   */
  private static int getSortedIndexIn(final List orderedServices,
                                      final ApmServiceNode service, final List unsortedServices, final Map cachedDependencies, final Map cachedDependentErrors)
  {
    // if any of the services earlier in the list depend on this
    // service, we need to be before that service. So return the earliest
    // service that depends on us
    final List depthGraphList = new ArrayList(); // List of ApmServiceNode instances forming the current dependency graph.
    for (int i = 0, n = orderedServices.size(); i < n; i++)
    {
      final ApmServiceNode sorted = (ApmServiceNode) orderedServices.get(i);
      depthGraphList.clear();
      final Map initStatusMap = new HashMap();
      if (isDependentOn(sorted, service, unsortedServices, cachedDependencies, cachedDependentErrors, depthGraphList, initStatusMap))
      {
        return (i);
      }
    }

    return (orderedServices.size());
  }

  /**
   *
   * @param service
   * @param dependsOn
   * @param unsortedServices
   * @param cachedDependencies
   * @param cachedDependentErrors
   * @param depthGraphList
   * @param initStatusMap
   * @return
   */
  private static boolean isDependentOn(final ApmServiceNode service,
                                       final ApmServiceNode dependsOn, final List unsortedServices, final Map cachedDependencies, final Map cachedDependentErrors, final List depthGraphList,
                                       final Map initStatusMap)
  {

    // Cycle detection: a service seen again while its own traversal is still open means a circular
    // dependency. A service whose traversal has already finished is walked again without error.
    // The status map is shared across one top-level probe only.
    InitStatus initStatus = (InitStatus) initStatusMap.get(service);
    if (initStatus == null)
    {
      initStatus = new InitStatus();
      initStatus.isBeingInitialized = true;
      initStatusMap.put(service, initStatus);
    }
    else if (initStatus.isBeingInitialized)
    {
      // circular dependency
      final List sortedList = new ArrayList(depthGraphList.size());
      for (Iterator i = depthGraphList.iterator(); i.hasNext();)
      {
        final ApmServiceNode sortedNode = (ApmServiceNode) i.next();
        String nodePath = sortedNode.getCNode().getPath();
        if( ! sortedList.contains(nodePath))
        {
          sortedList.add(nodePath);
        }
      }
      Collections.sort(sortedList, new Comparator()
      {
        public int compare(final Object o1, final Object o2)
        {
          String service1 = (String) o1;
          String service2 = (String) o2;
          return ( service1.compareTo(service2) );
        }
      });
      throw new EpiIllegalStateException(Msg.def.get(Msg.expCircularDependencyCN, String.valueOf(sortedList)));
    }

    // Some of the dependent services may not be in the given list.
    final String serviceKey = service.getID();
    // Dependency lists are cached by service ID for the whole ordering. A null list is not cached
    // and is asked for again on each visit.
    List dl = (List) cachedDependencies.get(serviceKey);
    if ( dl == null )
    {
      dl = service.getDependencies();
      cachedDependencies.put(serviceKey, dl);
    }
    if (dl != null)
    {
      Iterator it = dl.iterator();
      while (it.hasNext())
      {
        final ApmServiceNode dependSvc = (ApmServiceNode) it.next();

        // Check for direct case of dependency
        if (dependSvc.getNodeName().equals(dependsOn.getNodeName()))
        {
          initStatus.isBeingInitialized = false;
          return true;
        }

        // A dependency outside the given list is reported at debug level only, once per pair. The
        // key joins both node names with no separator. The search still recurses through it, so
        // indirect dependencies are found.
        boolean relevantService = hasService(unsortedServices, dependSvc);
        if ( ! relevantService  )
        {
          String key = service.getNodeName() + dependSvc.getNodeName();
          if ( ! cachedDependentErrors.containsKey(key) )
          {
            String msg = Msg.def.get(Msg.wngMissingServiceCN, service.getNodeName(), dependSvc.getNodeName());
            cachedDependentErrors.put(key, msg);
            log.debug(msg); // Report that this dependency is not in the list.
          }
        }

        // Check services dependent upon individuals in the list (go one level deeper).
        depthGraphList.add(dependSvc); // Track the current dependency path.
        if( isDependentOn(dependSvc, dependsOn, unsortedServices, cachedDependencies, cachedDependentErrors, depthGraphList, initStatusMap))
        {
          initStatus.isBeingInitialized = false;
          return true;
        }
      }
    }

    initStatus.isBeingInitialized = false;
    return false;
  }

  /**
   *
   * @param unsortedServices
   * @param dependSvc
   * @return
   */
  private static boolean hasService(final List unsortedServices, final ApmServiceNode dependSvc)
  {
    final String id = dependSvc.getID();

    for( int i = 0; i < unsortedServices.size(); i++)
    {
      ApmServiceNode serviceInList = (ApmServiceNode) unsortedServices.get(i);
      String serviceInListId = serviceInList.getID();
      if( serviceInListId.equals(id))
      {
        return ( true );
      }
    }
    return ( false );
  }

  /**
   * Method to compare two Strings for equality after trimming (null and empty strings are equal).
   * @param s1
   * @param s2
   * @return
   */
  public static boolean areEquivalent(final String s1, final String s2)
  {
    boolean retval = false;
    // Null, empty and blank strings all count as equal. A null against a non-blank string is
    // false.
    if (ConfigUtil.isEmptyString(s1) && ConfigUtil.isEmptyString(s2))
    {
      retval = true;
    }
    else if ( s1 != null && s2 != null )
    {
      retval = s1.trim().equals(s2.trim());
    }
    return retval;
  }

  /**
   * Determine if two strings are equivalent when ignoring white space.
   * @param s1
   * @param s2
   * @return
   */
  public static boolean areEquivalentIgnoringWhitespace(final String s1, final String s2)
  {
    boolean retval = areEquivalent(s1, s2);
    if ( retval == false )
    {
      if ( s1 != null && s2 != null )
      {
        // Create a pattern, match on one, replace with second.
        Pattern p = Pattern.compile("[\\s]+");
        Matcher m1 = p.matcher("");
        Matcher m2 = p.matcher("");
        m1.reset(s1);
        m2.reset(s2);
        final String result1 = m1.replaceAll("");
        final String result2 = m2.replaceAll("");
        retval = areEquivalent(result1, result2);
      }
    }
    return retval;
  }


  /**
   * Load an ASC file into a new ConfigManager of the given type.
   * @param fileName
   * @return configManager.
   * @throws ConfigException
   */
  public static ConfigManager loadGlobalAscConfig(final String fileName, final ConfigManagerType cfgMgrType)
    throws ConfigException
  {
    // Backslashes become '/' and the file protocol is added when missing. "C:\cfg\a.asc" gives
    // "file:/C:/cfg/a.asc", "/opt/a.asc" gives "file:/opt/a.asc", and a "file:/..." name is kept
    // as is.
    String urlName = fileName.replaceAll("\\\\", "/");

    // Ensure a URI with file protocol.
    if (urlName.startsWith("/")) {
      urlName = "file:" + urlName;
    }
    else if (!urlName.startsWith("file:/")) {
      urlName = "file:/" + urlName;
    }

    try
    {
      URL url = new URL(urlName);
      ConfigManager configManager = createNewAscConfigManagerForApm(cfgMgrType);
      configManager.setRootXmlURI(url);
      // The mutable manager is initialized through its own initialize(false). Other types use the
      // plain initialize().
      if (cfgMgrType == ConfigManagerType.mutableCN)
      {
        ((MutableConfigManager)configManager).initialize(false);
      }
      else
      {
        configManager.initialize();
      }
      return configManager;
    }
    catch (final MalformedURLException urlException)
    {
      throw new ConfigException(urlName, urlException);
    }
  }

  /**
   * Returns the default tier inheritance type.
   * @return inheritCN
   */
  public static InheritanceType getDefaultTierInheritance()
  {
    return(InheritanceType.inheritCN);
  }


  /**
   * Factory method to get an independent ConfigManager instance of the given type.
   * @return 
   */
  public static synchronized ConfigManager createNewAscConfigManagerForApm(final ConfigManagerType cfgMgrType)
  {
    ConfigManager retval = null;
    // Values 0, 1 and 2 select the plain, mutable and APM node managers. Any other value returns
    // null. The method is synchronized, so creation is serialized across threads.
    switch (cfgMgrType.value)
    {
      case ConfigManagerType.immutableEnumValCN:
      {
        retval = ConfigManager.getIndependentInstance(null);
        break;
      }
      case ConfigManagerType.mutableEnumValCN:
      {
        retval = MutableConfigManager.getIndependentInstance(null);
        break;
      }
      case ConfigManagerType.conversionEnumValCN:
      {
        retval = ApmNodeConfigManagerFactory.getIndependentInstance(null);
        break;
      }
      default : {
        break;
      }
    }

    return retval;
  }

  /**
   * Returns a list of the services under the given node, optionally sorted by dependencies
   * @param enabledServicesOnly
   * @return
   */
  public static List getServices(final CNode apmNodeContext, final boolean enabledServicesOnly, final boolean doDependencySort)
  {
    List services = CNodeUtility.requireChildren(apmNodeContext);
    List enabledServices = new ArrayList(services.size());
    for (Iterator i = services.iterator(); i.hasNext();)
    {
      final CNode service = (CNode)i.next();
      // A child counts as a service only if it is not a parameter and its prime node has a
      // RemoteDependencies array template. A ConfigException on the way leaves it out.
      if (!ConfigUtil.isParameter(service))
      {
        boolean isRealService = false;
        CNode primeNode = null;
        try
        {
          primeNode = ((ExpandedNode) service).getPrimeNode();
          if ( primeNode != null )
          {
            final CNode testAtr = primeNode.getArrayTemplate("RemoteDependencies");
            if ( testAtr != null )
            {
              isRealService = true;
            }
          }
        }
        catch (final ConfigException ce)
        {
          // Just leave it as not real service.
        }
        // With enabledServicesOnly, a missing IsEnabled value counts as disabled.
        if ( isRealService && ( ! enabledServicesOnly || CNodeUtility.requireChildNode(service, "IsEnabled").getBoolean(false)))
        {
          enabledServices.add(new ApmServiceNode(service));
        }
      }
    }

    // Sorting is per context node, so dependencies are ordered only within one node's service
    // list.
    if ( doDependencySort )
    {
      // sort the list by dependencies
      enabledServices = orderServices(enabledServices);
    }

    return (enabledServices);
  }

  /**
   * Log memory status
   *
   * @param logLevel level
   * @return long used_memory
   */
  public static long logMemoryStatus( final LogLevel logLevel, final String message )
  {
    long used_memory = 0;
    // Nothing is measured, and 0 is returned, unless the level is debug, info or error and the log
    // has that level enabled.
    final boolean doLog = ( ( logLevel == LogLevel.debugCN ) && ( log.canLogDebug() ))
                          || ( ( logLevel == LogLevel.infoCN ) && ( log.canLogInfo() ))
                          || ( ( logLevel == LogLevel.errorCN ) && ( log.canLogError() ));

    if ( doLog )
    {
      // Run the GC repeatedly so collectable objects are not reported as used memory.
      for (int i = 0; i < 16; i++)
      {
        System.gc();
      }

      long total = Runtime.getRuntime().totalMemory();
      long free = Runtime.getRuntime().freeMemory();
      used_memory = total - free;

      final String usedMemMsg = Msg.def.get(Msg.msgMemoryStatusCN, String.valueOf(used_memory));
      // A null message still measures memory but logs nothing.
      if ( message != null )
      {
	      switch (logLevel.value)
	      {
	        case LogLevel.debugEnumValCN:
	          log.debug(message);
	          log.debug(usedMemMsg);
	          break;
	        case LogLevel.infoEnumValCN:
	          log.info(message);
	          log.info(usedMemMsg);
	          break;
	        case LogLevel.errorEnumValCN:
	          log.error(message);
	          log.error(usedMemMsg);
	          break;
	        default :  {
	          break;
	        }
	      }
      }
    }

    return ( used_memory );
  }

  /**
   * Returns the ID of the first element with the given name, "" if it has no ID, or null if none is found.
   * @param fileName
   * @param cnodeName
   * @return
   * @throws IOException
   */
  public static String grepFileForFirstCNodeIdByName(final String fileName, final String cnodeName)
      throws IOException
  {
    String returnString = null;
    String s = IoUtil.readFile(fileName);
    String searchString = "<"+cnodeName+" ID=\"";
    int idx = s.indexOf(searchString);
    if(idx>=0)
    {
      // Text search, not XML parsing: it matches only when ID is the first attribute, after
      // exactly one space. Example: <Foo ID="abc"> gives "abc". ID="" gives null, because the
      // start and end quotes coincide.
      int i2 = idx+searchString.length(), i2b = s.indexOf("\"",i2);
      if(i2<i2b && i2b < s.length())
      {
        returnString = s.substring(i2,i2b);
      }
    }
    else
    {
      // The bare-tag form is tried only when no ID form is found anywhere. <Foo other="x"> matches
      // neither form and gives null.
      searchString = "<"+cnodeName+">";
      idx = s.indexOf(searchString);
      if(idx>=0)
      {
        returnString = "";
      }
    }
    return returnString;
  }

  /**
   * @param n
   * @return
   * @throws ConfigException
   */
  public static CNodeAccessor createAccessorForNode(final CNode n)
    throws ConfigException
  {
    CNodeAccessor retval = null;
    final XMLToResource resource = n.getConfigManager().getXmlToResource();
    if (resource == null)
    {
      throw new ConfigException(Msg.def.get(Msg.expUnableToResolveCN, String.valueOf(n)));
    }
    // File-backed managers get a FileCNodeAccessor, with its failure rewrapped to name the XML
    // location. Every other resource type gets a ConstantCNodeAccessor.
    if ( resource instanceof XMLFileToResourceImpl )
    {
      try
      {
        retval = new FileCNodeAccessor(n);
      }
      catch (final ConfigException ce)
      {
        final String msg = Msg.def.get(Msg.expCantCreateCNodeAccessorCN, String.valueOf(n), resource.getXMLLocation());
        throw new ConfigException(msg, ce);
      }
    }
    else
    {
      retval = new ConstantCNodeAccessor(n);
    }
    return retval;
  }

  /**
   * Load runtime data (or even initialize runtime for the first time).
   *
   * @return configManager Instance representing runtime data
   * @throws ConfigException
   */
  public static ConfigManager loadRuntimeConfigData(final AppConfig appConfig)
    throws ConfigException
  {
    if (log.canLogInfo())
    {
      log.info(Msg.def.get(Msg.infLoadingFromUrlCN, appConfig.getCustomApmUrl()));
    }

    try
    {
      final ApmAscProcessor processor = new ApmAscProcessor();
      final CNodeAccessor accessor = processor.loadConfiguration(appConfig);

      if (accessor == null)
      {
        throw new ConfigException(Msg.def.get(Msg.expUnableToResolveCN, appConfig.getCustomApmUrl()));
      }

      final CNode node = accessor.getNode();
      return node.getConfigManager();
    }
    catch (final Throwable t)
    {
      final String msg = Msg.def.get(Msg.expCantFindRootCNodeCN ,appConfig.getCustomApmUrl());
      throw new ConfigException(msg, t);
    }
  }


  /**
   * @param genericLevelService
   * @return
   */
  public static CNode[] getNodeSpecificReferences( final CNode genericLevelService )
  {
    // The path is relative: the Nodes node is expected two levels above the generic service.
    final CNode nodesNode = CNodeUtility.requireNode(genericLevelService, "../../Nodes");
    final List foundServices = new ArrayList();
    try
    {
      final List nodes = nodesNode.getChildren();
      for (final Iterator i = nodes.iterator(); i.hasNext();)
      {
        final CNode node = (CNode)i.next();
        final List services = node.getChildren();
        for (final Iterator j = services.iterator(); j.hasNext();)
        {
          final CNode nodeSpecificService = (CNode)j.next();
          if ( ConfigUtil.isParameter(nodeSpecificService) )
          {
            continue;
          }
          final CNode reflectedNode = CNodeUtility.getFirstReflectedNode(nodeSpecificService);
          // Matching is by identity: only node-specific services whose first reflected node is
          // this exact instance are returned.
          if ( reflectedNode == genericLevelService )
          {
            foundServices.add(nodeSpecificService);
          }
        }
      }
    }
    catch (final ConfigException ce)
    {
      log.error("Error trying to find nodes for: " + String.valueOf(genericLevelService), ce );
    }
    return (CNode[])foundServices.toArray(new CNode[foundServices.size()]);
  }

  /**
   * @param node
   * @return
   */
  public static boolean isGenericServiceNode(final CNode node)
  {
    if ( node == null )
    {
      return false;
    }
    else if ( ConfigUtil.isParameter(node) )
    {
      return false;
    }
    boolean retval = false;
    try
    {
      final CNode parent = node.getParent();
      // Generic means the parent is named Services and has sibling Nodes and AppServers nodes.
      // Parameters, a null node and lookup failures give false.
      if ( parent != null && "Services".equals(parent.getName()) )
      {
        if ( parent.getNode("../Nodes") != null && parent.getNode("../AppServers") != null )
        {
          retval = true;
        }
      }
    }
    catch (final ConfigException ce)
    {
      retval = false;
    }
    return retval;
  }

  /**
   * @param configManager
   * @return
   * @throws ConfigException
   */
  public static boolean hasWritePermissions(final ConfigManager configManager)
    throws ConfigException
  {
    XMLToResource xmlResource = configManager.getXmlToResource();
    boolean canSaveAllSegment = false;
    // Fails fast: the main resource is checked first, then each included resource. The first one
    // that cannot save decides the result.
    canSaveAllSegment = xmlResource.canSaveURL();
    if (!canSaveAllSegment)
    {
      return canSaveAllSegment;
    }

    Set includedResources = getIncludedResources(configManager);
    for (Iterator i = includedResources.iterator(); i.hasNext();)
    {
      XMLToResource includedResource = (XMLToResource)i.next();
      canSaveAllSegment = includedResource.canSaveURL();
      if (!canSaveAllSegment)
      {
        return canSaveAllSegment;
      }
    }
    return canSaveAllSegment;
  }

  /**
   * Locate specific services by fully qualified class name in the deployment
   *   tree starting with the root deployment node.
   * @param className
   * @param deploymentNode
   * @param enabledServicesOnly
   * @param doDependencySort
   * @return
   */
  public static ApmServiceNode[] findMatchingServices(final String className,
    final ApmRootNode deploymentNode, final boolean enabledServicesOnly, final boolean doDependencySort,
    final boolean searchOnlyGenericServicesNode)
  {
    final List foundServiceNodes = new ArrayList();
    List contextNodes = null;
    if (searchOnlyGenericServicesNode)
    {
      contextNodes = new ArrayList();
      contextNodes.add(deploymentNode.getServicesNode());
    }
    else
    {
      contextNodes = deploymentNode.getPossibleContextNodes();
    }
    for (Iterator i = contextNodes.iterator(); i.hasNext();)
    {
      final CNode contextNode = (CNode)i.next();
      final List services = getServices(contextNode, enabledServicesOnly, doDependencySort);
      for (Iterator it = services.iterator(); it.hasNext();)
      {
        final ApmServiceNode serviceNode = (ApmServiceNode)it.next();
        if (serviceNode.getClassName().equals(className))
        {
          foundServiceNodes.add(serviceNode);
        }
      }
    }

    return (ApmServiceNode[])foundServiceNodes.toArray(new ApmServiceNode[foundServiceNodes.size()]);
  }

  /**
   * Locate all ThreadPool Service JNDI names contained in the ASC.
   *   NOTE: Rows without a jndi name are mapped under defaultJndi.
   * @param deploymentNode
   * @param defaultJndi
   * @return map containing JNDI names string keys mapped to JNDI rows as values.
   */
  public static Map getThreadPoolJndiNames(final ApmRootNode deploymentNode, final String defaultJndi)
  {
    final Map jndiNamesMap = new TreeMap();

    final ApmServiceNode[] serviceNodes = MiscUtility.findMatchingServices(
      ThreadPoolCls.class.getName(), deploymentNode, true, false, false);
    for (int i = 0; i < serviceNodes.length; i++)
    {
      final ApmServiceNode serviceNode = serviceNodes[i];

      try
      {
        final List rows = serviceNode.getArrayElements("threadPools");
        for (Iterator j = rows.iterator(); j.hasNext();)
        {
          final CNode row = (CNode)j.next();
          final String jndiName = getChildString(row, "jndiName");
          // Keys are kept sorted in a TreeMap. Rows without a name go under defaultJndi, and a
          // later row with the same name replaces an earlier one. A failure in one service is
          // logged and the others are still read.
          if (jndiName != null && jndiName.length() > 0)
          {
            jndiNamesMap.put(jndiName, row);
          }
          else if (defaultJndi != null && defaultJndi.length() > 0)
          {
            jndiNamesMap.put(defaultJndi, row);
          }
        }
      }
      catch (final Throwable t)
      {
        log.error(t.getMessage(), t);
      }
    }

    // If no names entered nor found, seed with the default.
    if ( jndiNamesMap.isEmpty() && defaultJndi != null && defaultJndi.length() > 0 )
    {
      jndiNamesMap.put(defaultJndi, null);
    }

    return jndiNamesMap;
  }
  
  /**
   * 
   * @param deploymentNode
   * @return
   */
  public static Map getJmsQueues(final ApmRootNode deploymentNode)
  {
    final Map jndiNamesMap = new TreeMap();

    final ApmServiceNode[] serviceNodes = MiscUtility.findMatchingServices(
      JmsManagerCls.class.getName(), deploymentNode, true, false, false);
    for (int i = 0; i < serviceNodes.length; i++)
    {
      final ApmServiceNode serviceNode = serviceNodes[i];
      try
      {
        final List queues = serviceNode.getArrayElements("queues");
        for (Iterator j = queues.iterator(); j.hasNext();)
        {
          final CNode queue = (CNode)j.next();
          final String jndiName = getChildString(queue, JmsManagerCls.jndiNameTagCN);
          // Unlike thread pools, an empty JNDI name is kept here as a key; only null is skipped.
          if ( jndiName != null )
          {
            jndiNamesMap.put(jndiName, queue);
          }
        }
      }
      catch (final Throwable t)
      {
        log.error(t.getMessage(), t);
      }
    }

    return jndiNamesMap;
  }

  /**
   * @param parentNode
   * @param childName
   * @return
   * @throws ConfigException
   */
  public static String getChildString(final CNode parentNode, final String childName)
    throws ConfigException
  {
    final CNode node = parentNode.getChildNode(childName);
    if ( node != null )
    {
      return node.getString();
    }
    return null;
  }
  
  /**
   * Locate ClientConnection Service JNDI names contained in the ASC.
   *   Rows with a missing jndi name or jndi class are reported as warnings.
   * @param deploymentNode
   * @return map containing JNDI names string keys mapped to JNDI rows as values.
   */
  public static Map getClientConnections(final ApmRootNode deploymentNode)
  {
    final Map jndiNamesMap = new TreeMap();
    final ApmServiceNode[] serviceNodes = MiscUtility.findMatchingServices(
      ClientConnectionManagerCls.class.getName(), deploymentNode, true, false, false);
    for (int i = 0; i < serviceNodes.length; i++)
    {
      final ApmServiceNode serviceNode = serviceNodes[i];
      try
      {
        final List rows = serviceNode.getArrayElements("connections");
        for (Iterator j = rows.iterator(); j.hasNext();)
        {
          final CNode row = (CNode)j.next();
          final String jndiName = getChildString(row, "jndiName");
          final String jndiClassName = getChildString(row, "jndiClass");
          // Blank names are left out of the map, but the key is the untrimmed name. A missing name
          // is warned about only when a class is given that does not contain "DataSource". A blank
          // class is always warned about separately.
          if (jndiName != null && jndiName.trim().length() > 0 )
          {
            jndiNamesMap.put(jndiName, row);
          }
          else if ( jndiClassName != null && ! jndiClassName.contains("DataSource") )
          {
            log.warning(Msg.def.get(Msg.wngMissingValueCN, "jndiName", row.getAbsolutePath()));
          }
          if ( jndiClassName == null || jndiClassName.trim().length() == 0 )
          {
            log.warning(Msg.def.get(Msg.wngMissingValueCN, "jndiClass", row.getAbsolutePath()));
          }
        }
      }
      catch (final Throwable t)
      {
        log.error(t.getMessage(), t);
      }
    }
    return jndiNamesMap;
  }

  /**
   * Returns the resources included by the given ConfigManager; any failure
   *   is rethrown as a RuntimeException.
   * @param configManager
   * @return
   */
  public static Set getIncludedResources(final ConfigManager configManager)
  {
    try
    {
      return configManager.getIncludedResources();
    }
    catch (final Throwable e)
    {
      // Any failure, checked or not, is rethrown unchecked with the original as cause.
      throw new RuntimeException(e.getLocalizedMessage(), e);
    }
  }
}
