/*
 * Contract for nodes of the conversion model: a MutableNode that can attach MetaData children,
 * reach array elements and its super node, mark include files, and set a comment even when one
 * exists. ApmNodeFactory creates ApmNodeImpl instances of it.
 */
package mellano.epi.configuration.conversion.model;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableNode;

/**
 * Root interface for all APM node types
 *
 */
public interface ApmNode extends MutableNode
{
	public CNode addMetaData(MetaData metaData) throws ConfigException;
	
	public boolean isInstance() throws ConfigException;	
	
	public ApmNode getArrayElement(String name, int index) throws ConfigException;
	
	public ApmNode getSuperNode() throws ConfigException;
  
	public String getChildString( String mdName ) throws ConfigException ;	
	
	public boolean isArray();
	
	public void setInclude( String filePath ) throws ConfigException;
	
	public void forceSetComment( String comment ) throws ConfigException;	
}
