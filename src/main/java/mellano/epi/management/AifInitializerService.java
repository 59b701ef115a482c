/*
 * Initializes AIF once, during construction, from a configuration accessor that the base class
 * builds from a required xpath setting and an optional URL setting. Missing settings, and anything
 * thrown by AifInitializer, surface as ManagementException naming this service.
 */
package mellano.epi.management;

import mellano.core.config.CNodeAccessor;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import com.mellano.aif.AifInitializer;

import java.util.HashMap;

public class AifInitializerService
    extends ConfigurableCls implements AifInitializerServiceMBean {

  private static final Log log = LogManagerFactory.get().find(
	    AifInitializerService.class);

  public static final String KEY_AIF_CONFIG_XPATH = "AifConfigXpath";
  public static final String KEY_AIF_CONFIG_URL = "AifConfigUrl";

  public AifInitializerService(HashMap initialSettings) throws
	  ManagementException
  {
	  super(initialSettings);
	  String xpath = (String) initialSettings.get(KEY_AIF_CONFIG_XPATH);
	  String urlStr = (String) initialSettings.get(KEY_AIF_CONFIG_URL);
	  // A blank URL is treated the same as a missing one.
	  if (null != urlStr && 0==urlStr.trim().length()) urlStr = null;

	  if (null == xpath) {
		  throw new ManagementException(Msg.def.get(Msg.expMissingConfigValCN,
				  KEY_AIF_CONFIG_XPATH, getName()));
	  }

	  /**
	   * Either a configuration accessor passed to the base class or a
	   * configuration URL is needed to build the accessor for AIF.
	   */

	  CNodeAccessor defaultAccessor = getCNodeAccessor();
	  // Without an accessor from the base class, the URL is the only source left, so it must be
	  // present.
	  if (null == defaultAccessor && null == urlStr) {
	    throw new ManagementException(Msg.def.get(Msg.expMissingConfigValCN,
	    		KEY_AIF_CONFIG_URL, getName()));
	  }

	  CNodeAccessor aifCNodeAccessor = getCNodeAccessor(xpath, urlStr);
	  initAif(aifCNodeAccessor);
  }

  /**
   * Initializes AIF with the given configuration accessor.
   *
   * @param aifCNodeAccessor CNodeAccessor
   * @throws ManagementException
   */
  protected void initAif(CNodeAccessor aifCNodeAccessor) throws ManagementException
  {
	  try {
		  AifInitializer.initialize(aifCNodeAccessor);
	  } catch (Throwable thrownByAif) {
		  throw new ManagementException(Msg.def.get(Msg.errServicesFailedCN,
				  getName()), thrownByAif);
	  }
  }
}
