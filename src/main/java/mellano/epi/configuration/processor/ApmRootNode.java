package mellano.epi.configuration.processor;

import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApmRootNode
{
	private static final Log log = LogManagerFactory.get().find(ApmRootNode.class);

	private final CNode m_rootNode;
	private final CNode m_servicesNode;
	
	public ApmRootNode(CNode rootApmNode)
	{
		m_rootNode = rootApmNode;
		
		// Resolved once at construction. getServicesNode then returns this same node.
		m_servicesNode = CNodeUtility.requireChildNode(m_rootNode, ApmConfigConstants.SERVICES);
	}
	
	public CNode getNode(String nodeName)
	{
		try
		{
			return m_rootNode.getNode( nodeName );
			
		} catch ( ConfigException ce )
		{
			// A ConfigException is turned into null, so callers must test for null.
			return null;
		}
	}
	
	public CNode getRootNode()
	{
		return m_rootNode;
	}
	
	public CNode getServicesNode()
	{
		return m_servicesNode;
	}
	
	/**
	 * Collects the services node and the child nodes of "Nodes" that are based on the ComplexTypes node.
	 * @return The list of possible context nodes
	 */
	public List getPossibleContextNodes()
	{
		final List retval = new ArrayList(4);
		// Always pass the services root node
		
		retval.add(m_servicesNode);

		final CNode nodesNode = CNodeUtility.requireChildNode(m_rootNode, ApmConfigConstants.NODES);		
		
		final List children = CNodeUtility.requireChildren(nodesNode);
		final Iterator i = children.iterator();
		while (i.hasNext())
		{
			try
			{
				// Any failure for one child, including a ClassCastException, is logged and that
				// child is skipped.
				final ExpandedNode child = (ExpandedNode) i.next();
				// Currently only dealing with ApM nodes  
				final String inheritedNodePath = child.getInheritedNodePath();
				// Two levels up from the child is the parent of Nodes, so this resolves its
				// sibling ComplexTypes/Node.
				final CNode complexTypesNode = child.getNode("../../" + ApmConfigConstants.COMPLEX_TYPES +
						ApmConfigConstants.SLASH + ApmConfigConstants.NODE); 
				// Either inherits from, or reflects, the ComplexTypes node
				if ((inheritedNodePath != null &&
						inheritedNodePath.indexOf("../" +ApmConfigConstants.COMPLEX_TYPES + ApmConfigConstants.SLASH + ApmConfigConstants.NODE) >= 0)
					|| (complexTypesNode != null && complexTypesNode == CNodeUtility.getFirstReflectedNode(child)))
				{
					retval.add(child);
				}
			}catch ( Throwable t )
			{
				// Just LOG error and continue
				log.error("Unable to determine child node for " + nodesNode.getPath(),t);
			}
		}
		return retval;
	}

}
