package mellano.epi.resourcepool;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 *<pre>
 * Purpose: section containing the messages of the resource pool component
 *</pre>
 *
 */
public class Msg extends LocalizedStringMap
{
  public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.resourcepool");
  public static final String pkgName = "mellano.epi.resourcepool";

 // Define unique message codes.

  public static final int expBadParamCN = 0;
  /**
   * Each code is the index of its key in values. New codes must be appended in the same position
   * as their keys.
   */
  public static final int expBadPoolSizeCN = 1;
  public static final int expCannotInstantiateCN = 2;
  public static final int expNoResourceFactoryCN = 3;
  public static final int expZeroMinPoolSizeCN = 4;



	// Now the array of all key messages
	public final static String[] values =
	{
	    "expBadParam", // expBadParamCN
	    "expBadPoolSize", // expBadPoolSizeCN
	    "expCannotInstantiate", // expCannotInstantiateCN
	    "expNoResourceFactory", // expNoResourceFactoryCN
	    "expZeroMinPoolSize" // expZeroMinPoolSizeCN
    };

  /**
   * Keys are resolved through values, which is returned by getContents.
   */
  public Msg(Locale locale)
  {
    super(Msg.class, locale);
  }

  @Override
  public String[] getContents()
  {
    return values;
  }
}
