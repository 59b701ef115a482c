/*
 * Sorts the direct children of a configuration node into five read-only lists by kind: references,
 * simple parameters, array parameters, group parameters and node holders. The sorting happens
 * once, in the constructor, and the getters only hand back those stored lists. Child nodes added
 * or removed after construction do not show up in them.
 */
package mellano.epi.configuration.util;

import mellano.epi.error.EpiIllegalArgumentException;

import com.mellano.config.CNode;
import com.mellano.config.NodeReference;
import com.mellano.config.core.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CNodeChildren
{

	private final CNode m_parent;
	private final List m_parameters ;
	private final List m_references;
	private final List m_groups;
	private final List m_arrays;
	private final List m_nodeholders;




	public CNodeChildren(CNode parent) 
	{
	  // A null parent is rejected before any child is read.
	  if (parent == null)
	    throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "parent"));
	  
	  m_parent = parent;
	  CNode cnode =null;
	  // requireChildren turns a null child list into an empty one and rethrows a ConfigException
	  // as EpiIllegalArgumentException.
	  List children = CNodeUtility.requireChildren(parent);
	  int sz =  children.size();

	  // The child count is an upper bound for each category, so none of these lists has to grow.
	  List tmp_parameters = new ArrayList(sz);
	  List tmp_groups = new ArrayList(sz);
    List  tmp_arrays = new ArrayList(sz);
    List tmp_nodeholders = new ArrayList(sz);
    List tmp_references = new ArrayList(sz);

    Iterator i = children.iterator();
    while (i.hasNext()) 
    {
    	  cnode = (CNode )i.next();
        // The tests run in this order and each child goes only to the first kind it matches. A
        // reference is filed as a reference even if it would also pass a parameter test. Anything
        // that matches no test becomes a node holder.
        if (NodeReference.isIt(cnode))
        {
        	  tmp_references.add(cnode);
            continue;
        }
        else if (ConfigUtil.isSimpleParameter(cnode))
        {
            tmp_parameters.add(cnode);
            continue;
        }
        else if (ConfigUtil.isArrayParameter(cnode))
        {
            tmp_arrays.add(cnode);
            continue;
        }
        else if (ConfigUtil.isGroupParameter(cnode))
        {
            tmp_groups.add(cnode);
            continue;
        }
        else
        {
        	  tmp_nodeholders.add(cnode);
        }
    }
	  
    // An empty category gets the shared Collections.EMPTY_LIST. A non-empty one is wrapped as
    // unmodifiable, so callers cannot change any returned list.
    m_parameters =  tmp_parameters.size()>0?Collections.unmodifiableList(tmp_parameters) : Collections.EMPTY_LIST;
    m_groups =  tmp_groups.size()>0?Collections.unmodifiableList(tmp_groups) :Collections.EMPTY_LIST  ;
    m_arrays =  tmp_arrays.size()>0?Collections.unmodifiableList(tmp_arrays) : Collections.EMPTY_LIST;
    m_nodeholders =  tmp_nodeholders.size()>0?Collections.unmodifiableList(tmp_nodeholders): Collections.EMPTY_LIST  ;
    m_references =  tmp_references.size()>0?Collections.unmodifiableList(tmp_references) : Collections.EMPTY_LIST;
    
	}
	
	public List getArrays()
	{
		
		return m_arrays;
	}

	public List getGroups()
	{
		return m_groups;		
	}
	public List getNodeHolders()
	{  
		return m_nodeholders;		
	}
	public List getParameters()
	{  
		return m_parameters;
	}



	public List getReferences()
	{  
		return m_references;
	}


	public CNode getParent()
	{
		return m_parent;
	}

}
