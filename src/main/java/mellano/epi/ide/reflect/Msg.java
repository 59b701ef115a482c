/*
 * Maps int message constants to the string keys passed to LocalizedStringMap for this package.
 */
package mellano.epi.ide.reflect;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap {
  public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.ide.reflect");
  public static final String pkgName = "mellano.epi.ide.reflect";
  
  /**
   * Each constant is an index into values; for example, expDeletedObjectCN 3 selects
   * "expDeletedObject". The order of both lists must stay in step.
   */
  public static final int expAccessorFailedCN = 0;
  public static final int expArrayCopyFailedCN = 1;
  public static final int expConstructorFailedCN = 2;
  public static final int expDeletedObjectCN = 3;
  public static final int expKnownClassNotFoundCN = 4;
  public static final int expMissingJavaExportCN = 5;
  public static final int expMissingSnapAttributeCN = 6;
  public static final int expMissingSnapMethodCN = 7;
  
  public static final String[] values = {
    "expAccessorFailed",
    "expArrayCopyFailed",
    "expConstructorFailed",
    "expDeletedObject",
    "expKnownClassNotFound",
    "expMissingJavaExport",
    "expMissingSnapAttribute",
    "expMissingSnapMethod",
  };

  public Msg(Locale locale) {
    super(Msg.class,locale);
  }
  
  /**
   * Returns the key array itself, not a copy.
   */
  public String[] getContents() { return values; }
}
