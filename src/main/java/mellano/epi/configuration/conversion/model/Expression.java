/*
 * Metadata written as an md:expression child whose value is a string or another Expression.
 */
package mellano.epi.configuration.conversion.model;

public class Expression extends AbstractMetaData
{
   public Expression(String expression)
   {
      super("md:expression", expression);
   }

   public Expression(Expression expression)
   {
      super("md:expression", expression);
   }
}
