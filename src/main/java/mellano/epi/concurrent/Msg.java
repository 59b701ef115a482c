package mellano.epi.concurrent;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Key table of the messages of the thread pools. Each code is the index of its key in values.
 */
public class Msg extends LocalizedStringMap
{
  public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.concurrent");
  public static final String pkgName = "mellano.epi.concurrent";

  public final static String[] values =
  {
    "expUnknownPool",
    "expBadIntSetting",
    "expThreadPoolAlreadySet",
    "expThreadPoolNotSet",
    "expBadPoolEntry",
    "hdrClientPools",
    "msgClientPoolsTotal",
    "strKeepAliveForever",
    "expNotAnArray",
    "expNoDefaultPool",
    "strNoJndiName",
    "hdrAppserverPools",
    "hdrJobTypes",
    "hdrPoolJobs",
    "msgAppserverPoolsTotal",
    "strNotAvailable",
    "strUnlimited"
  };

  public Msg(Locale locale)
  {
    super(Msg.class, locale);
  }

  public String[] getContents()
  {
    return values;
  }
}
