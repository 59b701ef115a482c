/*
 * Maps this package's message constants to localized strings: each int constant is an index into
 * values, and the entry at that index is the key that def looks up, so errInvArgCN = 2 selects
 * "errInvArg".
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap
{
  public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.xml.internal.datatypes");
  public static final String pkgName = "mellano.epi.xml.internal.datatypes";
  public static final int errConvertCN = 0;
  public static final int errHexBinaryCN = 1;
  public static final int errInvArgCN = 2;
  public static final int errInvalidDateCN = 3;
  public static final int errInvalidTimeCN = 4;
  public static final int errNotDayCN = 5;
  public static final int errNotMonthCN = 6;
  public static final int expBadFacetCN = 7;

  /**
   * The order must match the constants above; inserting a key in the middle shifts every later
   * index, so those constants would name the wrong message.
   */
  public static final String[] values = {
      "errConvert", // 0
      "errHexBinary", // 1
      "errInvArg", // 2
      "errInvalidDate", // 3
      "errInvalidTime", // 4
      "errNotDay", // 5
      "errNotMonth", // 6
      "expBadFacet" // 7
  };
  public Msg (Locale locale)
  {
    super (Msg.class, locale);
  }
  public String[] getContents()
  {
    return (values);
  }
}
