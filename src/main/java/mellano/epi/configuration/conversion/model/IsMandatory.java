/*
 * Metadata written as an md:ismandatory child holding a Boolean or an Expression.
 */
package mellano.epi.configuration.conversion.model;

public class IsMandatory extends AbstractMetaData
{
   public IsMandatory(Boolean boolVal)
   {
      super("md:ismandatory", boolVal);
   }

   public IsMandatory(Expression expression)
   {
      super("md:ismandatory", expression);
   }
}
