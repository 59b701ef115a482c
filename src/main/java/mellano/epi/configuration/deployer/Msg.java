/*
 * Lists this package's localized message keys; each CN constant is the index of its key in values,
 * which getContents returns to LocalizedStringMap.
 */
package mellano.epi.configuration.deployer;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap
{
   public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.configuration.deployer");
   public static final String pkgName = "mellano.epi.configuration.deployer";
   public static final int expNullArgCN = 0;
   public static final int expUnexpectedExceptionCN = 1;
   /**
    * Order must match the CN indices, so index 1 gives expUnexpectedException.
    */
   public static final String[] values = {"expNullArg","expUnexpectedException",};

   public Msg(Locale l)
   {
      super(Msg.class,l);
   }

   public String[] getContents()
   {
      return values;
   }
}
