/*
 * Holds this package's message keys: values lists the key names, the int constants index into it,
 * and the listener classes fetch text through def.get with an index and an optional argument.
 */
package mellano.epi.jmslistener;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Localized messages for EPI's simple JMS listener.
 * 
 */
public class Msg extends LocalizedStringMap {
  public static final DynamicLocalMsg def = new DynamicLocalMsg(
                                    "mellano.epi.jmslistener");
  
  public Msg(Locale l) { super(Msg.class,l); }
  
  public static final String pkgName = "mellano.epi.jmslistener";
  /**
   * Each constant must equal its key's position in values; for example, expNoConnCN is 1 and
   * selects "expNoConn", so the two must be reordered together.
   */
  public static final int expInvArgCN = 0;
  public static final int expNoConnCN = 1;
  public static final String[] values =
  {  "expInvArg",    // {0}
     "expNoConn",    // {1}
  };
  public String[] getContents() { return values; }
}
