/*
 * Select-from metadata written as an md:proxy child.
 */
package mellano.epi.configuration.conversion.model;

public class Proxy extends SelectFromMetaData
{
   public Proxy()
   {
      super("md:proxy");
   }

}
