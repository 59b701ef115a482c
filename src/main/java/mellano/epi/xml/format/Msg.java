/*
 * Holds the message keys for this package. Each int constant indexes the values array, and def
 * turns a constant into localized text, as in Msg.def.get(Msg.errInvArgCN, "data") used by the
 * formatters.
 */
package mellano.epi.xml.format;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap {
  public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.xml.format");
  public final static String pkgName = "mellano.epi.xml.format";
  public static final int errBitSetCN = 0;
  public static final int errClsAtrNotFndCN = 1;
  public static final int errClsMethodNotFndCN = 2;
  public static final int errClsNotFndCN = 3;
  public static final int errInvArgCN = 4;
  public static final int errInvalidDateCN = 5;
  public static final int expInvalidClsCN = 6;
  /**
   * Each constant must equal the position of its key in this array, so a new key belongs at the
   * end with the next number.
   */
  public static final String[] values = {

            "errBitSet",  					//        0
            "errClsAtrNotFnd",			//1
            "errClsMethodNotFnd",		//2
            "errClsNotFnd", 				//    3
            "errInvArg",    			//          4
            "errInvalidDate", 			//    5
            "expInvalidCls"};
  /**
   * Hands its own class and the requested locale to the base map, which loads the strings for that
   * locale.
   */
  public Msg(Locale locale) {
    super(Msg.class, locale);
  }
  @Override
  public String [] getContents() { return values; }
}
