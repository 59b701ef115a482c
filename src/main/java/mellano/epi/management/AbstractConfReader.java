/*
 * Shared base for configuration readers: it loads a configuration into a root object only when
 * none is set yet. Setting that root prints it in debug mode, lets the subclass register per-node
 * include and exclude matchers, and then applies the stored deployment and app server names. Node
 * lookup walks the subclass's possible-node list and picks the first node whose include matcher
 * accepts a name and whose exclude matcher rejects it. Subclasses supply the parsing, node names,
 * service settings and the app server info class, which is built reflectively from a settings map.
 */
package mellano.epi.management;

import mellano.epi.configuration.processor.StringMatcher;
import mellano.epi.configuration.processor.StringMatcherFactory;
import mellano.epi.util.ClassUtil;
import mellano.epi.util.TypedCollection;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractConfReader implements ConfReader
{
   /**
    * Set through setRootConfigObject; while it is null, getAllServiceSettings loads the
    * configuration file first.
    */
   protected Object   rootConfigObject = null;

   // Parsing of the file results in the following objects
   private Object          theDeployment = null;
   private Object          theAppServer  = null;
   private Object          theNode       = null;
   /**
    * A non-null stream turns on debug mode, so setRootConfigObject prints the configuration to it.
    */
   private PrintStream     debugPrintStream = null;
   /**
    * Stays -1 until setAppGroupPort is called.
    */
   private int             groupPort = -1;
   private String          theAppServerName  = "Generic";
   private String          theDeploymentName  = "Generic";

   /**
    * registerRegexp puts one entry here and one in the exclude map for each node; matchesNodeName
    * needs both.
    */
   protected Map   m_IncludeMatcherMap = new HashMap(4); // map is keyed by node
   protected Map   m_ExcludeMatcherMap = new HashMap(4); // map is keyed by node

   public static final String detectAppServerCN = "detect";

   public AbstractConfReader()
   {
   }

   /**
    * Loads the file only while no root configuration exists, then returns a new ArrayList copy of
    * the subclass's settings list for the current node, or null if loading left the root unset.
    * The node is read before loading, so it is whatever setApmNode last stored.
    */
   public ArrayList getAllServiceSettings(String fileName, String nodeName) throws ManagementException
   {
      Object node = getApmNode();
      if (getRootConfigObject() == null)
      {
         loadAppConfiguration(fileName);
      }
      if (getRootConfigObject() != null)
      {
         List returnedList = getServiceSettingsList(node);
         ArrayList retval = new ArrayList(returnedList);
         return retval;
      }
      else return null;
   }

   /**
    * Any failure to close is rethrown as ManagementException, with the original exception as its
    * cause.
    */
   protected void closeStream(InputStream stream) throws ManagementException
   {
      try {
         stream.close();
      }
      catch (Exception e) {
         String msg = Msg.def.get(Msg.expFailedToCloseStreamCN);
         throw new ManagementException(msg, e);
      }
   }

   public void setDebugPrintStream(PrintStream stream) {
      debugPrintStream = stream;
   }
   public PrintStream getDebugPrintStream() {
      return debugPrintStream;
   }
   public abstract void printConfiguration(PrintStream stream, Object configObject);
   public boolean isDebugMode() {
      return (debugPrintStream != null);
   }
   public int getAppGroupPort() throws ManagementException {
      return groupPort;
   }
   public void setAppGroupPort(int portNum) {
      groupPort = portNum;
   }

   public String getAppServerName() {
      return theAppServerName;
   }
   /**
    * Null, empty or any case of "Generic" all store "Generic", so "GENERIC" becomes "Generic";
    * other names are kept as given.
    */
   public void setAppServerName(String name) {
      if ((name != null) && (name.length() > 0)) {
         if (name.equalsIgnoreCase("Generic")) {
            theAppServerName = "Generic";
         }
         else {
            theAppServerName = name;
         }
      }
      else {
         theAppServerName = "Generic";
      }
   }
   /**
    * Unlike the app server name, only null or empty falls back to "Generic"; other values keep
    * their case.
    */
   public void setDeploymentName(String name) {
      if ((name != null) && (name.length() > 0)) {
         theDeploymentName = name;
      }
      else {
         theDeploymentName = "Generic";
      }
   }
   public String getDeploymentName() {
      return theDeploymentName;
   }

   /**
    * Adds the current deployment and app server names to the caller's map, builds the class named
    * by the subclass through its public constructor taking a Map, and registers the result if it
    * is Registerable. Any failure, such as a missing class or constructor, becomes a
    * ManagementException carrying the cause's message.
    */
   protected void initializeAppServerInfoClass(Map settings) throws ManagementException
   {
      settings.put("deploymentName", theDeploymentName);
      settings.put("appServerName", theAppServerName);
      String infoClass = getAppServerInfoClass();
      try {
         Class appServerClass = Class.forName(infoClass);
         Constructor constructor = appServerClass.getConstructor(Map.class);
         Object appServerObj = constructor.newInstance(settings);
         if (appServerObj instanceof Registerable) {
            ((Registerable)appServerObj).register();
         }
      }
      catch (Exception e) {
         throw new ManagementException(e.getMessage(), e);
      }
   }

   /**
    * Both matchers are fetched unchecked, so registerRegexp must have run for this node. A name
    * matches only when the include matcher accepts it and the exclude matcher does not; the
    * exclude test is skipped when the include test fails.
    */
   protected boolean matchesNodeName(Object node, String otherName) {
      StringMatcher incMatcher = (StringMatcher) m_IncludeMatcherMap.get(node);
      StringMatcher excMatcher = (StringMatcher) m_ExcludeMatcherMap.get(node);
      boolean retval = incMatcher.matches(otherName);
      if (retval) {
         retval = (!excMatcher.matches(otherName));
      }
      return retval;
   }
   /**
    * A null include pattern means the node's own name as a literal, and a null exclude pattern
    * means a matcher that accepts nothing, so with both null only the exact node name matches.
    * Registering the same node again replaces both matchers.
    */
   protected void registerRegexp(Object node, String incRegexpStr, String excRegexpStr) throws ManagementException
   {
      StringMatcherFactory smFactory = StringMatcherFactory.getFactory();
      StringMatcher includeMatcher = null;
      StringMatcher excludeMatcher = null;
      String nodeName = getApmNodeName(node);
      if (incRegexpStr == null) {
         try {
            includeMatcher = smFactory.getMatcherForLiteral(nodeName);
         }
         catch (Exception e) {
            String msg = Msg.def.get(Msg.expBadRegexpCN, nodeName, nodeName);
            throw new ManagementException(msg, e);
         }
      }
      if (excRegexpStr == null) {
         excludeMatcher = smFactory.getMatcherForNothing();
      }

      // Tracks which pattern is being compiled, so the error message names the one that failed.
      String currentReStr = null;
      try {
         if (includeMatcher == null) {
            currentReStr = incRegexpStr;
            includeMatcher = smFactory.getMatcherForPattern(incRegexpStr);
         }
         if (excludeMatcher == null) {
            currentReStr = excRegexpStr;
            excludeMatcher = smFactory.getMatcherForPattern(excRegexpStr);
         }
      }
      catch (Exception e) {
         String msg = Msg.def.get(Msg.expBadRegexpCN, nodeName, currentReStr);
         throw new ManagementException(msg, e);
      }
      m_IncludeMatcherMap.put(node, includeMatcher);
      m_ExcludeMatcherMap.put(node, excludeMatcher);
   }
   /**
    * Returns the first node, in the collection's iteration order, that matches, or null when none
    * does.
    */
   protected Object getMatchingNode(String appServerNodeName)
   {
      Object node = null;
      TypedCollection possibleNodes = getPossibleNodeList();
      for (Iterator i = possibleNodes.iterator();
           i.hasNext(); ) {
         Object nodeInList = i.next();
         if (matchesNodeName(nodeInList, appServerNodeName)) {
            node = nodeInList;
            break;
         }
      }
      return node;
   }

   protected abstract String getApmNodeName(Object node);
   protected abstract TypedCollection getPossibleNodeList();

   protected Object getApmNode() {
      return theNode;
   }
   protected void setApmNode(Object node) {
      theNode = node;
   }

   protected Object getApmDeployment() {
      return theDeployment;
   }
   protected void setApmDeployment(Object obj) {
      theDeployment = obj;
   }

   protected Object getApmAppServer() {
      return theAppServer;
   }
   protected void setApmAppServer(Object obj) {
      theAppServer = obj;
   }

   protected Object getRootConfigObject() {
      return rootConfigObject;
   }
   /**
    * After the root is stored, the subclass hooks run in this order: debug print, initRE, then
    * setDeployment and setAppServer. The last two use the names stored at this moment, so names
    * set later do not reach them.
    */
   protected void setRootConfigObject(Object obj) throws ManagementException {
      rootConfigObject = obj;
      if (isDebugMode()) {
         printConfiguration(getDebugPrintStream(), rootConfigObject);
      }
      initRE();
      setDeployment(getDeploymentName());
      setAppServer(getAppServerName());
   }

   /**
    * Starts from "Generic", is replaced by the current node's name if one is set, and is replaced
    * again by a node matching nodeName; for example, current node "A" plus a node "B" whose
    * include pattern accepts nodeName gives "B".
    */
   public String getConfNodeName(String nodeName) {
      String name = "Generic";
      Object apmNode = getApmNode();
      if (apmNode != null) {
         name = getApmNodeName(apmNode);
      }
      Object matchingNode = getMatchingNode(nodeName);
      if (matchingNode != null) {
         name = getApmNodeName(matchingNode);
      }
      return name;
   }

   protected abstract List getServiceSettingsList(Object node) throws ManagementException;
   protected abstract String getAppServerInfoClass();
   protected abstract void initRE() throws ManagementException;
   public abstract void setNode(String nodeName) throws ManagementException;
   protected abstract void setDeployment(String deploymentName)throws ManagementException;
   protected abstract void setAppServer(String appServerName) throws ManagementException;

   /**
    * Only the value "detect" is changed. If ClassUtil.safeForName can load the named admin service
    * factory class, the first fixed id is returned; on ClassNotFoundException, the second. Any
    * other value, including null, is returned unchanged.
    */
   protected static String detectAppServerId(String appServerId)
   {
      String retval = appServerId;
      if (detectAppServerCN.equals(retval))
      {
         String className = "com.ibm.websphere.management.AdminServiceFactory";
         try
         {
            ClassUtil.safeForName(className);
            retval = "websphere_7";
         }
         catch (ClassNotFoundException e)
         {
            retval = "weblogic_10";
         }
      }
      return retval;
   }
}
