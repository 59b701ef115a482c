/*
 * Base for metadata entries that each write themselves as one named child under an ApmNode. A
 * subclass fixes the child name in its constructor and may hold a value. addMetaData creates the
 * child through the parent's createChildNode and stores the value by its runtime type. The parent
 * is recorded only after the child exists, so a failed call leaves getParent unchanged.
 */
package mellano.epi.configuration.conversion.model;

import com.mellano.config.core.exception.ConfigException;

abstract class AbstractMetaData implements MetaData
{
   protected AbstractMetaData(String mdName)
   {
      m_metaDataName = mdName;
   }

   protected AbstractMetaData(String mdName, Object val)
   {
      this(mdName);
      setValue(val);
   }

   public ApmNode getParent()
   {
      return m_parentNode;
   }

   protected void setParent(ApmNode parent)
   {
      m_parentNode = parent;
   }

   /**
    * Adds this metadata as a child node under the specified parent.
    *
    * @param parent ApmNode
    */
   public ApmNode addMetaData(ApmNode parent) throws ConfigException
   {
      ApmNode metaDataNode = createMetaDataNode(parent, getValue());

      setParent(parent);

      return metaDataNode;
   }

   public Object getValue()
   {
      return m_value;
   }

   public void setValue(Object val)
   {
      m_value = val;
   }

   public boolean isValueExpression()
   {
      return m_value instanceof Expression;
   }

   public String getMetaDataName()
   {
      return m_metaDataName;
   }

   protected ApmNode createMetaDataNode(ApmNode parent, Object val) throws ConfigException
   {
      return createMetaDataNode(getMetaDataName(), parent, val);
   }

   protected static ApmNode createMetaDataNode(String mdName, ApmNode parent, Object val) throws ConfigException
   {
      ApmNode metaDataNode = (ApmNode) parent.createChildNode(mdName);

      // Expression is tested first because it is itself metadata: it is nested through addMetaData
      // as its own child rather than stored as a plain value.
      if (val instanceof Expression)
      {
         metaDataNode.addMetaData((Expression) val);
      }
      else if (val instanceof String)
      {
         metaDataNode.setValue((String) val);
      }
      else if (val instanceof Boolean)
      {
         metaDataNode.setValue(((Boolean) val).booleanValue());
      }
      else
      {
         // Any other type, including null, falls through to setTypedValue.
         metaDataNode.setTypedValue(val);
      }

      return metaDataNode;
   }

   private ApmNode m_parentNode = null;
   private Object m_value = null;
   protected final String m_metaDataName;
}
