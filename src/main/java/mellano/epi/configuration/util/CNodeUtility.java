package mellano.epi.configuration.util;

import mellano.epi.configuration.CNodeAlreadyExistsException;
import mellano.epi.configuration.InheritanceType;
import mellano.epi.configuration.conversion.model.Encrypted;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Provides advanced functionality to manipulate CNodes.
 */
@SuppressWarnings("unchecked")
public class CNodeUtility
{
	
  private static final Log log = LogManagerFactory.get().find(CNodeUtility.class);
	/**
	 * Private constructor; this class cannot be instantiated.
	 */
	private CNodeUtility()
	{
	}
	
	/**
	 * Returns the child node as determined by the specified childNodeName or else 
	 * throws an exception. This method is functionally equivalent to 
	 * "node.getChildNode(childNodeName)". However, this method will never return 
	 * a null but rather will throw an exception.
	 * @param node - The node off which to search for the specified childNodeName.
	 * @param childNodeName - The name of the child node to return.
	 * @return CNode - The specified child node.
	 * @throws EpiIllegalArgumentException if the child node does not exist.
	 */
	public static CNode requireChildNode(CNode node, String childNodeName)
	{
		if (node == null)
		{
			// The child name goes through String.valueOf, so a null name still yields a message.
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullContextNodeCN, String.valueOf(childNodeName)));
		}
		if (childNodeName == null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgWithContextCN, "childNodeName", getAbsolutePath(node)));
		}
		try
		{
			CNode childNode = node.getChildNode(childNodeName);
			if (childNode == null)
			{
				throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNodeDoesntExistCN, childNodeName, getAbsolutePath(node)));
			}
			return childNode;
		}
		catch (ConfigException ce)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNodeDoesntExistCN, childNodeName, getAbsolutePath(node)), ce);
		}
	}	
	
	/**
	 * Returns the node as determined by the specified xpath or else 
	 * throws an exception. This method is functionally equivalent to 
	 * "node.getNode(String xpath)". However, this method will never return 
	 * a null but rather will throw an exception if the resulting node cannot
	 * be found.
	 * @param node - The source node off which to search for the specified xpath.
	 * @param xpath - The xpath of the node segment to return.
	 * @return CNode - The specified node segment
	 * @throws EpiIllegalArgumentException if a null node is returned.
	 */
	public static CNode requireNode(CNode node, String xpath)
	{
		if (node == null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullContextNodeCN, String.valueOf(xpath)));
		}
		if (xpath == null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgWithContextCN, "xpath", getAbsolutePath(node)));
		}
		try
		{
			CNode someNode = node.getNode(xpath);
			if (someNode == null)
			{
				throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNodeDoesntExistCN, xpath, getAbsolutePath(node)));
			}
			return someNode;
		}
		catch (ConfigException ce)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNodeDoesntExistCN, xpath, getAbsolutePath(node)), ce);
		}
	}
	
  /**
   * Returns all first level children of the given node. This method is 
   * functionally equivalent to calling node.getChildren() but it prevents a 
   * checked exception from being thrown, instead an EpiIllegalArgumentException
   * will be thrown. A null list of children is returned as an empty list.
   * @param node - The node to get the children of.
   * @return the list of children.
   */
  public static List requireChildren(CNode node)
  {
    if (node == null)
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "node"));
    }
    try
    {
      List children = node.getChildren();
      if (children == null)
      {
        // A null child list becomes the shared immutable empty list, so callers must not add to
        // the result.
        children = Collections.EMPTY_LIST;
      }
      return children;
    }
    catch (ConfigException ce)
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNodeDoesntExistCN, "*", getAbsolutePath(node)), ce);
    }
  }
	
	/** This method returns the String value of the Parameter marked by name. */
	public static String getRequiredStringParam(CNode node, String paramName)
	{
	  // Null checks on node and paramName come from requireChildNode. A value that cannot be read
	  // as the requested type is rethrown as EpiIllegalArgumentException, and the boolean, int and
	  // long variants below do the same.
	  CNode nameNode = requireChildNode(node, paramName);
	  try
	  {
	    String retval = nameNode.getString();
	    return retval;
	  }
	  catch (ConfigException ce)
	  {
	    throw new EpiIllegalArgumentException(Msg.def.get(Msg.expParameterGetValueFailedCN, paramName, String.valueOf(node)), ce);
	  }
	}
	
	 /** This method returns the boolean value of the Parameter marked by name. */
  public static boolean getRequiredBooleanParam(CNode node, String paramName)
  {
    CNode nameNode = requireChildNode(node, paramName);
    try
    {
      boolean retval = nameNode.getBoolean();
      return retval;
    }
    catch (ConfigException ce)
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expParameterGetValueFailedCN, paramName, String.valueOf(node)), ce);
    }
  }
	
	 /** This method returns the int value of the Parameter marked by name. */
  public static int getRequiredIntParam(CNode node, String paramName)
  {
    CNode nameNode = requireChildNode(node, paramName);
    try
    {
      int retval = nameNode.getInt();
      return retval;
    }
    catch (ConfigException ce)
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expParameterGetValueFailedCN, paramName, String.valueOf(node)), ce);
    }
  }
	
	 /** This method returns the long value of the Parameter marked by name. */
  public static long getRequiredLongParam(CNode node, String paramName)
  {
    CNode nameNode = requireChildNode(node, paramName);
    try
    {
      long retval = nameNode.getLong();
      return retval;
    }
    catch (ConfigException ce)
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expParameterGetValueFailedCN, paramName, String.valueOf(node)), ce);
    }
  }

	
	public static void setNodeTypeByClass(CNode node, Class type)
	  throws ConfigException
	{
	  if (node == null)
	  {
	    throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "node"));
	  }
	  // Only a MutableNode can have its type changed. The exception message is the node's class
	  // name.
	  if (!(node instanceof MutableNode))
	  {
	    throw new EpiIllegalArgumentException(node.getClass().getName());
	  }
    int nodeType = getNodeTypeByClass(type);
	  ((MutableNode)node).setType(nodeType);
	}
	
  
	public static int getNodeTypeByClass(Class clazz)
	{
	  // A null class maps to 0 rather than throwing.
	  int ascType = 0;
	  if (clazz == null)
	  {
	    return ascType;
	  }
	  // All Encrypted types share a single node type
	  if (Encrypted.class.isAssignableFrom(clazz))
	  {
	    return 7;
	  }
	  return ConfigUtil.convertTypeClassToInt(clazz);
	}
	
	/**
	 * Returns true if the specified object is either null, or a String
	 * instance is whitespace, zero-length or non-printable, returns
	 * false otherwise.
	 * @param obj - The Object to test for emptiness.
	 */
	public static boolean isEmptyObject(Object obj)
	{
	  boolean retval = false;
	  if (obj == null)
	  {
	    retval = true;
	  }
	  else if (obj instanceof String)
	  {
	    // Non-null objects other than String are never considered empty.
	    retval = ConfigUtil.isEmptyString((String)obj);
	  }
	  return retval;
	}

  public static void flatten(MutableNode root) throws ConfigException
  {
    // Include nodes are gathered first and removed afterwards, so the tree is not changed while it
    // is being walked. The Set keeps a node from being removed twice.
    Set includeNodes = new HashSet();
    accumulateIncludeNodes(root, includeNodes);
    Iterator i = includeNodes.iterator();
    while (i.hasNext())
    {
      MutableNode includeNode = (MutableNode)i.next();
      boolean isRemoved = includeNode.remove();
      // A failed remove falls back to forceRemove. If that fails too, the outcome is only logged
      // and the remaining include nodes are still processed.
      if (!isRemoved)
      {
        log.info(Msg.def.get(Msg.msgUnableToRemoveNodeCN, String.valueOf(includeNode)));
        isRemoved = includeNode.forceRemove();
        if (isRemoved) 
        {
          log.info(Msg.def.get(Msg.msgForceRemoveSucceededCN, String.valueOf(includeNode)));
        }
        else
        {
          log.error(Msg.def.get(Msg.msgForceRemoveFailedCN, String.valueOf(includeNode)));
        }
      }
    }
  }
  /**
   * A recursive push through all of the cnodes in the configuration to harvest and accumulate
   * all of the the "md:include" nodes in a "Set".
   * 
   * This is a private method called only by the public CNodeUtility.flatten(MutableNode root) 
   * method. 
   * 
   * @param node
   * @param includeNodes
   * 
   * @throws ConfigException
   */
  private static void accumulateIncludeNodes(MutableNode node, Set includeNodes) throws ConfigException
  {
    // Parameters are treated as leaves: neither they nor anything below them is searched. Every
    // child is cast to MutableNode.
    if (ConfigUtil.isParameter(node))
    {
      return;
    }
    // If we are not dealing with a Parameter we will fall through to this code.
    MutableNode includeNode = (MutableNode)node.getChildNode("md:include");
    if (includeNode != null)
    {
      includeNodes.add(includeNode);
    }
    List children = CNodeUtility.requireChildren(node);
    Iterator i = children.iterator();
    while (i.hasNext())
    {
      MutableNode childNode = (MutableNode)i.next();
      accumulateIncludeNodes(childNode, includeNodes);
    }
  }
  
  
  /**
   * Takes a request for a new child node named newNodeName. It first looks for an 
   * existing child of "parent" under the valid form of the name, then for any child 
   * whose name equals newNodeName. 
   *    
   *    LocalNode == LocalParent + NewNodeName
   *    
   *    +----------------+
   *    |                |
   *    | LocalParent    |
   *    |                |
   *    +----------------+
   *      |
   *      |
   *      |
   *     (+)
   *      |
   *      |
   *    +----------------+    
   *    |                |
   *    | LocalNode      |
   *    |                |
   *    +----------------+
   * 
   * If no such LocalNode exist, the request is honored with a call to createChildNode(newNode) on the 
   * LocalParent.       
   *    
   * @param parent
   * 
   * @param newNodeName
   *        New child to be appended to "parent".
   * @return
   *        Returns the existing or newly created node  
   * @throws ConfigException
   *        Thrown if an argument is null or some other error occurs
   *        
   */
  public static MutableNode getOrCreateNode(MutableNode parent, String newNodeName) throws ConfigException
  {
    //Sanity Checks Begin
    if (parent == null)
    {
      throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "parent"));
    }

    if (newNodeName == null)
    {
      throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "newNodeName"));
    }
    //   Sanity Checks End
    
    
    //Example md:include md:instanceOf, md:this, XX (any other special impl chrs)
   
    String validNodeName = MiscUtility.getValidNodeName(newNodeName);
    // Two-step lookup: the sanitized name first, then the raw name across getAllChildren. A child
    // already stored under the raw name is reused rather than duplicated, and a new child is
    // always created under the sanitized name.
    MutableNode retval = (MutableNode) parent.getChildNode(validNodeName);
    
    if (retval == null)
    {
      List allChildren = parent.getAllChildren();
      Iterator i = allChildren.iterator();
      while (i.hasNext())
      {
        MutableNode child = (MutableNode)i.next();
        if (newNodeName.equals(child.getName()))
        {
          return child;
        }
      }
      
      retval = (MutableNode) parent.createChildNode(validNodeName); 
    }
    return retval;
  }
  
  public static MutableNode createBranch(MutableNode contextNode, String xpath) throws ConfigException
  {
    if (ConfigUtil.isEmptyString(xpath))
    {
      throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "xpath"));
    }
    // Only one leading slash is removed, so "/a/b" and "a/b" build the same branch and return b. A
    // bare "/" is kept and splits into no segments, so contextNode itself is returned. "a//b"
    // passes an empty segment to getOrCreateNode.
    if (xpath.startsWith("/") && xpath.length() > 1)
    {
      xpath = xpath.substring(1);
    }
   MutableNode parent = contextNode;
   String[] nodeNames = xpath.split("/");
   for (int i = 0; i < nodeNames.length; i++)
   {
     parent = getOrCreateNode(parent, nodeNames[i]);
   }
   return parent;
  }
  
  private static MutableNode createInheritedNode(MutableNode contextNode,
                                          MutableNode superNode, 
                                          String xpathToNewNode,
                                          InheritanceType inheritanceType)
    throws ConfigException, CNodeAlreadyExistsException
  {
    if (contextNode == null)
    {
      throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "contextNode"));
    }
    if (superNode == null)
    {
      throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "superNode"));
    }
    if (xpathToNewNode == null)
    {
      throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "xpathToNewNode"));
    }
    // First check to see if a node already exists there, 
    // if so throw an exception, we do not overwrite at this level of the API.
    CNode existingNode = contextNode.getNode(xpathToNewNode);
    if (existingNode != null)
    {
      throw new CNodeAlreadyExistsException(Msg.def.get(Msg.expNodeAlreadyExistsCN, xpathToNewNode));
    }
    MutableNode newLayerNode = createBranch(contextNode, xpathToNewNode);
    // An existing reflected super node is accepted only if its path equals superNode's path. In
    // that case the node is returned without writing any inheritance marker; a different path
    // raises ConfigException.
    CNode existingSuperNode = getFirstReflectedNode(newLayerNode);
    // Now if the node is non-null we accept it under two conditions.
    // 1) We check to see if it's already pointing to the correct super node, if so no-op.
    // 2) Otherwise it points to another super node, which is an error.
    if (existingSuperNode != null)
    {
      if (superNode.getPath().equals(existingSuperNode.getPath()))
      {
        return newLayerNode;
      }
      else
      {
        throw new ConfigException(Msg.def.get(Msg.expSuperNodeAlreadyExistsCN, newLayerNode.getPath() + "  " + existingSuperNode.getPath()));
      }
    }
    
    // The inheritance target is stored as a path relative to the new node, not as superNode's
    // absolute path.
    String superXpath = ConfigUtil.absoluteToRelativeConfig(newLayerNode.getPath(), superNode.getPath());
    if (inheritanceType == null)
    {
      inheritanceType = InheritanceType.inheritCN;
    }
    // Value 0 writes the relative path into an "md:customize" child, 2 sets instanceOf, and every
    // other value sets inheritFrom. A null type was defaulted to inheritCN just above.
    switch (inheritanceType.value)
    {
      case InheritanceType.customizeEnumValCN:
        MutableNode mdNode = (MutableNode)newLayerNode.getChildNode("md:customize");
        if (mdNode == null)
        {
          mdNode = (MutableNode)newLayerNode.createChildNode("md:customize");
        }
        if (mdNode != null)
        {
          mdNode.setValue(superXpath);
        }
        else
        {
          throw new ConfigException(Msg.def.get(Msg.expCannotCreateObjectCN, newLayerNode.getPath() + "/" + "md:customize"));
        }
       break;
      case InheritanceType.instanceEnumValCN:
        newLayerNode.setInstanceOf(superXpath);
        break;
      default:
        newLayerNode.setInheritFrom(superXpath);
    };
    newLayerNode.isInherited(); // called for its side effects only; the result is unused.
    return newLayerNode;
  }
  
  /**
   * Points the given segment node at the specified resource by way of an "md:include" child.
   * An existing "md:include" with a different value is removed first; a null filePath only
   * removes it.
   * 
   * @param nodeSegment 
   *        A node that would at most contain a child "md:include"
   * @param filePath
   *        The resource path the node segment should include, or null.
   * @return
   *        Returns "true" if the node was modified (the md:include was either created or deleted.), "false" otherwise.
   *        
   * @throws ConfigException
   *        Thrown if an existing md:include cannot be removed.
   */
  public static boolean setInclude(MutableNode nodeSegment, String filePath) throws ConfigException
  {
    boolean wasModified = false; 
    // See if a md:include already exists for this segment node.
    MutableNode includeNode = (MutableNode)nodeSegment.getChildNode("md:include");
    if (includeNode != null)
    {
      String existingFilePath = includeNode.getString();
      // A matching value returns false with no write. A present include whose value is null is
      // always removed, even when filePath is null, and counts as a modification.
      if (existingFilePath != null && existingFilePath.equals(filePath))
      {
        return wasModified; // It already matches, return....
      }
      // at this point, <include/> is non null and has something that does not match, so obliterate it.
      boolean isRemoved = includeNode.remove();
      if (!isRemoved)
      {
        isRemoved = includeNode.forceRemove();
      }
      // If neither remove nor forceRemove succeeds, a ConfigException is thrown and no new include
      // is set.
      if (!isRemoved)
      {
        throw new ConfigException(Msg.def.get(Msg.expCannotDeleteObjectCN, includeNode.getPath()));
      }
      // Removed, ready to create now.
      wasModified = true;
    }
    // At this point no md:include is left, set it as a segment.
    if (filePath != null)
    {
      nodeSegment.setNodeAsSegment(filePath);
      wasModified = true;
    }
    return wasModified;
  }
  
  /**
   * Creates an inherited node at xpathToNewNode below contextNode and, when both
   * segmentXpath and segmentResource are given, sets the include of the segment node.
   * 
   * @param contextNode
   * @param superNode
   * @param xpathToNewNode
   * @param inheritanceType
   * @param segmentXpath
   * @param segmentResource
   * 
   * @return
   *        The newly created node.
   * 
   * @throws ConfigException
   * @throws CNodeAlreadyExistsException
   */
  public static MutableNode createApmTier(MutableNode contextNode, 
                                   MutableNode superNode, 
                                   String xpathToNewNode,
                                   InheritanceType inheritanceType,
                                   String segmentXpath,
                                   String segmentResource)
    throws ConfigException, CNodeAlreadyExistsException
  {
    // The inherited node is created before the segment node is looked up, so a missing segment
    // raises ConfigException after the new node already exists. segmentXpath is resolved from
    // contextNode, not from the new node.
    MutableNode newLayerNode = createInheritedNode(contextNode, superNode, xpathToNewNode, inheritanceType);
    if (segmentXpath != null && segmentResource != null)
    {
      MutableNode segmentNode = (MutableNode)contextNode.getNode(segmentXpath);
      if (segmentNode == null)
      {
        throw new ConfigException(Msg.def.get(Msg.expCannotFindObjectCN, segmentXpath));
      }
      setInclude(segmentNode, segmentResource);
    }
    return newLayerNode;
 }
  
  
  public static boolean isParameterInArray(CNode node)
  {
    if (node == null)
    {
      return false;
    }
    if (!ConfigUtil.isParameter(node))
    {
      return false;
    }
    // Null nodes, non-parameters and any ConfigException while reading the parent all give false.
    boolean retval = false;
    try
    {
      CNode parent = node.getParent();
      if (parent != null)
      {
        if (parent.isArrayElement())
        {
          retval = true;
        }
        // At this point we know that we are not a non-template array member.
        // We need to determine if we are a template array member in an dynamically 
        // created ascItem.
        else
        {
          if (parent instanceof ExpandedNode)
          {
            retval = ((ExpandedNode)parent).isArrayTemplate();
          }
        }
      }
    }
    catch (ConfigException ce)
    {
    }
    return retval;
  }
  
  public static int getValueTypeFromArrayTemplate(CNode node)
  {
    int valueType = 0;
    try
    {
      // The node's own value type is the fallback, and a matching template parameter overrides it.
      // If this first call fails, the result is 0.
      valueType = node.getValueType();
      CNode templateParam = findParamInArrayTemplate(node);
      if (templateParam != null)
      {
        valueType = templateParam.getValueType();
      }
    }
    catch (ConfigException ce)
    {
      //TODO: excpetion swallowed!!!, to fix
    }
    return valueType;
  }
  
  public static CNode findParamInArrayTemplate(CNode node)
  {
    CNode templateParam = null;
    try
    {
      CNode parent = node.getParent();
      if (parent != null)
      {
        if (parent.isArrayElement())
        {
          // For an array element, the template is looked up on the grandparent by the element's
          // name, and the parameter by this node's name. Any missing step gives null.
          CNode arrayField = parent.getParent();
          if (arrayField != null && arrayField instanceof ExpandedNode)
          {
            CNode arrayTemplate = ((ExpandedNode)arrayField).getArrayTemplate(parent.getName());
            if (arrayTemplate != null)
            {
              templateParam = arrayTemplate.getChildNode(node.getName());
            }
          }
        }
        // At this point we know that we are not a non-template array member.
        // We need to determine if we are a template array member in an dynamically 
        // created ascItem.
        else if (parent instanceof ExpandedNode && ((ExpandedNode)parent).isArrayTemplate())
        {
          templateParam = node;
        }
      }
    }
    catch (ConfigException ce)
    {
      // Just return null
    }
    return templateParam;
  }
  
  /**
   * Returns the second entry of the node's reflected node list, or null if there is none.
   * @param node
   *        Must be an ExpandedNode.
   * @return
   * @throws ConfigException
   *        Thrown if node is null.
   */
  public static CNode getFirstReflectedNode(CNode node) throws ConfigException
  {
    if (node == null)
    {
      throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "node")); 
    }
    if (!(node instanceof ExpandedNode))
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNodeDoesntExistCN, 
                                                        "ExpandedNode: " + node.getPath(), 
                                                        node.toString())); 
    }
    CNode retval = null;
    List reflectedNodeList = ((ExpandedNode)node).getReflectedNode();
    // Index 1 is read, not index 0. For a reflected list [a, b, c] the result is b, and a list of
    // zero or one entries gives null.
    if (reflectedNodeList != null && reflectedNodeList.size() > 1)
    {
      retval= (CNode)reflectedNodeList.get(1);
    }
    return retval;
  }
  
  /**
   * Returns the absolute path of a NodeImpl, or the path of any other node.
   * @param node
   * @return
   */
  public static String getAbsolutePath(CNode node) 
  {
    if (node == null)
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "node"));
    }
    String retval;
    // NodeImpl nodes report their absolute path; other nodes fall back to getPath.
    if (node instanceof NodeImpl)
    {
      retval = ((NodeImpl)node).getAbsolutePath(); 
    }
    else
    {
      retval = node.getPath();
    }
    return retval;
  }
  
  /**
   * Simple wrapper into getDependentNodes() for the public API used to return
   * all of the virtual nodes that fall under a given super node ("superNode")
   *         
   * @param superNode
   * @return
   * @throws ConfigException
   */
  public static List getAllDescendents(MutableNode superNode) throws ConfigException
  {
    return getDescendents(superNode, true);
  }
  /**
   * Simple wrapper into getDependentNodes() for the public API used to return
   * all of the physical (insance of) nodes that fall under a given super node ("superNode")
   * @param superNode
   * @return
   * @throws ConfigException
   */
  public static List getPhysicalDescendents(MutableNode superNode) throws ConfigException
  {
    // Passing false skips the wait for the tree context to resolve. Null and non-physical nodes
    // are dropped below.
    List mixedBag = getDescendents(superNode, false);
    List physicalNodes = new ArrayList(mixedBag.size());
    Iterator i = mixedBag.iterator();
    while (i.hasNext())
    {
      MutableNode descendent = (MutableNode)i.next();
      if (descendent != null && descendent.isPhysical())
      {
        physicalNodes.add(descendent);
      }
    }
    return physicalNodes;
  }
  
  /**
   * Simple wrapper into getDependentNodes() for the API to return a list of the
   * nodes that fall under a given super node ("superNode").
   * 
   * @param superNode
   *        The super node of which to return the descendants.
   * @param getAllVirtualDescendentNodes
   *        If set to true, waits until the node's tree context is fully resolved
   *        before the dependent nodes are read.
   * @return
   *        A list of descendents.
   * @throws ConfigException
   *        Thrown if the dependent nodes cannot be read.
   */
  private static List getDescendents(MutableNode superNode, boolean getAllVirtualDescendentNodes) throws ConfigException
  {
    if (superNode == null)
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "superNode"));
    }  
    if (getAllVirtualDescendentNodes)
    {
      // Blocks the caller, polling every two seconds until the tree context reports fully
      // resolved. The wait has no upper bound; an interrupt ends it early and keeps the flag set. The
      // cast requires superNode to be a NodeImpl.
      while (!(((NodeImpl)superNode).getTreeContext()).isFullyResolved())
      {
        try
        {
          Thread.sleep(2000);
        }
        catch (InterruptedException e) 
        {
          //TODO: log message?
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    return superNode.getDependentNodes();
  }
  
  public static boolean setValueIfNotEqual(CNode parameterNode, String val)
  {
    boolean changed = false;
    try
    {
      String existingVal = parameterNode.getString();
      // Writes only when the values differ under MiscUtility.areEquivalent, and the result is what
      // setValue reports. A ConfigException is logged and gives false.
      if (!MiscUtility.areEquivalent(existingVal, val)) 
      {
        changed = parameterNode.setValue(val);
      }
    }
    catch (ConfigException e)
    {
      log.error(Msg.def.get(Msg.expParameterSetValueFailedCN, String.valueOf(val), String.valueOf(parameterNode)), e);
    }
    return changed; 
  }
  
  public static boolean setValueIfEmpty(CNode parameterNode, String val)
  {
    boolean changed = false;
    try
    {
      String existingVal = parameterNode.getString();
      // Writes only when the current value is empty per ConfigUtil.isEmptyString, so a non-empty
      // value is never overwritten.
      if (ConfigUtil.isEmptyString(existingVal)) 
      {
        if (!MiscUtility.areEquivalent(existingVal, val)) 
        {
          changed = parameterNode.setValue(val);
        }
      }
    }
    catch (ConfigException e)
    {
      log.error(Msg.def.get(Msg.expParameterSetValueFailedCN, String.valueOf(val), String.valueOf(parameterNode)), e);
    }
    return changed; 
  }
  
  
  public static String getUniqueRelativePath(CNode sourceNode, CNode targetNode)
  {
    String relativePath = null;
    try
    {
      String sourceNodePath = sourceNode.getUniquePath();
      String targetNodePath = targetNode.getUniquePath();
      relativePath = ConfigUtil.absoluteToRelativeConfig(sourceNodePath, targetNodePath);
    }
    catch (ConfigException e)
    {
      // Turns the checked ConfigException into an unchecked RuntimeException that keeps the cause.
      throw new RuntimeException(e.getMessage(), e);
    }
    return relativePath;
  }

  public static List getAllPhysicalChildren(ExpandedNode superNode)
  throws ConfigException
  {
    List mixedBag = superNode.getAllChildren();
    List physicalNodes = new ArrayList(mixedBag.size());
    Iterator i = mixedBag.iterator();
    while (i.hasNext())
    {
      // Every child must be an ExpandedNode. Null and non-physical children are dropped.
      ExpandedNode child = (ExpandedNode)i.next();
      if (child != null && child.isPhysical())
      {
        physicalNodes.add(child);
      }
    }
    return physicalNodes;
  }
  
  /**
   * Returns the children of parentNode whose names fully match the given regular expression.
   * @param parentNode
   * @param regexp
   * @return
   *        The matching children; empty if parentNode is null.
   * @throws ConfigException
   *        Thrown if regexp is not a valid pattern.
   */
  public static List getMatchingChildren(CNode parentNode, String regexp) throws ConfigException
  {
    List retval = new ArrayList();
    // A null parent returns an empty list before the pattern is compiled, so an invalid regexp is
    // not reported in that case.
    if (parentNode == null)
    {
      return retval;
    }
    List children = parentNode.getChildren();
    Pattern p = null; 
    Matcher m1 = null;
    try
    {
      p = Pattern.compile(regexp);
    }
    catch (PatternSyntaxException e)
    {
      throw new ConfigException(e.getLocalizedMessage(), e);
    }
    
    int sz = children == null ? 0 : children.size();
    for (int i = 0; i < sz; i++)
    {
      CNode child = (CNode)children.get(i);
      // matches() requires the whole name to match: "ab.*" accepts "abc", but "b" does not accept
      // "abc".
      m1 =  p.matcher(child.getName());
        if (m1.matches())
      {
        retval.add(child);
      }
    }
    
    return retval;
  }
 
}
