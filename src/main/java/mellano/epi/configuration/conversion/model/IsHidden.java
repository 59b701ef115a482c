/*
 * Metadata written as an md:ishidden child holding a Boolean or an Expression.
 */
package mellano.epi.configuration.conversion.model;

public class IsHidden extends AbstractMetaData
{
   public IsHidden(Boolean boolVal)
   {
      super("md:ishidden", boolVal);
   }

   public IsHidden(Expression expression)
   {
      super("md:ishidden", expression);
   }
}
