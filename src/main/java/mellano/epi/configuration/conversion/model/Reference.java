/*
 * Select-from metadata written as an md:reference child.
 */
package mellano.epi.configuration.conversion.model;

public class Reference extends SelectFromMetaData
{
   public Reference()
   {
      super("md:reference");
   }

}
