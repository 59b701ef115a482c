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

  public static final int expUnknownPoolCN = 0;
  public static final int expBadIntSettingCN = 1;
  public static final int expThreadPoolAlreadySetCN = 2;
  public static final int expThreadPoolNotSetCN = 3;
  public static final int expBadPoolEntryCN = 4;
  public static final int hdrClientPoolsCN = 5;
  public static final int msgClientPoolsTotalCN = 6;
  public static final int strKeepAliveForeverCN = 7;
  public static final int expNotAnArrayCN = 8;
  public static final int expNoDefaultPoolCN = 9;
  public static final int strNoJndiNameCN = 10;
  public static final int hdrAppserverPoolsCN = 11;
  public static final int hdrJobTypesCN = 12;
  public static final int hdrPoolJobsCN = 13;
  public static final int msgAppserverPoolsTotalCN = 14;
  public static final int strNotAvailableCN = 15;
  public static final int strUnlimitedCN = 16;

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
