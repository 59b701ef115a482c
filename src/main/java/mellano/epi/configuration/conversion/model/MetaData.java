/*
 * Contract for metadata that attaches itself as a named child of an ApmNode and then reports that
 * node as its parent.
 */
package mellano.epi.configuration.conversion.model;

import com.mellano.config.core.exception.ConfigException;

public interface MetaData
{
   public ApmNode addMetaData (ApmNode parent) throws ConfigException;

   public ApmNode getParent();

   public void setValue(Object val);
   public Object getValue();

   public boolean isValueExpression();

   public String getMetaDataName();

}
