package mellano.epi.configuration.conversion.model;

import com.mellano.config.core.exception.ConfigException;

abstract class SelectFromMetaData extends AbstractMetaData
{

   protected SelectFromMetaData(String mdName)
   {
      super(mdName);
   }

   /**
    * Gets the exclude expression
    *
    * @return a string representing an expression
    */
   public Object getExcludeExpr()
   {
      return m_excludeExpr;
   }

   /**
    * Sets the exclude expression
    *
    * @param expr -
    *            the expression to exclude
    */
   public void setExcludeExpr(Object expr)
   {
      m_excludeExpr = expr;
   }

   /**
    * Gets the Select from expression
    *
    * @return a string representing an expression
    */
   public Object getSelectFromExpr()
   {
      return m_selectFromExpr;
   }

   /**
    * Sets the Select from expression
    *
    * @param fromExpr -
    *            the expression to select from
    */
   public void setSelectFromExpr(Object fromExpr)
   {
      m_selectFromExpr = fromExpr;
   }

   /**
    * Gets the name expression
    *
    * @return a string representing an expression
    */
   public Object getNameExpr()
   {
      return m_nameExpr;
   }

   /**
    * Sets the name expression
    *
    * @param nameExpr -
    *            the expression to name the resulting parameter
    */
   public void setNameExpr(Object nameExpr)
   {
      m_nameExpr = nameExpr;
   }

   /**
    * Adds this metadata as a child node under the specified parent.
    *
    * @param parent
    *            ApmNode
    */
   public ApmNode addMetaData(ApmNode parent) throws ConfigException
   {
      ApmNode childTemplateNode = createMetaDataNode(parent, getValue());

      Object val = null;

      val = getSelectFromExpr();
      if (val != null)
      {
         createMetaDataNode("md:selectfrom", childTemplateNode, val);
      }

      val = getExcludeExpr();
      if (val != null)
      {
         createMetaDataNode("md:exclude", childTemplateNode, val);
      }

      val = getNameExpr();
      if (val != null)
      {
         createMetaDataNode("md:nameexpr", childTemplateNode, val);
      }

      setParent(parent);

      return childTemplateNode;
   }

   protected Object m_selectFromExpr = null;
   protected Object m_excludeExpr = null;
   protected Object m_nameExpr = null;
}
