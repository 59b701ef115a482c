/*
 * Fixed set of three validation severities, info, warning and error, with numeric values 20, 30
 * and 40, written as a serializable enumeration class whose constructor is private. Instances are
 * found by internal name, by localized text or by number. readResolve maps a deserialized copy
 * back to the matching constant. toString(Locale) looks up a resource keyed by the class name and
 * the internal name, and falls back to the plain name.
 */
package mellano.epi.management.intermediate;

import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;
import java.util.NoSuchElementException;

public final class ValidationType implements java.io.Serializable, mellano.epi.reflect.LocalizedEnum {
  static final long serialVersionUID = -1328935053228471883L;
  private static void init() {
    // Called from the static block after the constants exist, so the array receives the three
    // constants in rising order rather than nulls.
    int i = -1;
    objects[++i] = infoCN;
    objects[++i] = warningCN;
    objects[++i] = errorCN;
  }

  public static final ValidationType infoCN =
    new ValidationType("info", 20);
  public static final ValidationType warningCN =
    new ValidationType("warning", 30);
  public static final ValidationType errorCN =
    new ValidationType("error", 40);

  /**
   * These values must match the ones passed to the constructors above, because valueOf(int) and
   * readResolve depend on them.
   */
  public static final int infoEnumValCN = 20;
  public static final int warningEnumValCN = 30;
  public static final int errorEnumValCN = 40;

  public final int value;
  private final String name;
  private ValidationType(String name, int value) {
      this.value = value;
      this.name = name;
  }
  public String toString() {
      return this.name;
  }
  public String toString(Locale l) {
      String packageName = "mellano.epi.management.intermediate";
      // Example: warningCN looks up the key "ValidationType_warning".
      String key = "ValidationType" + "_" + this.name;
      String retval = LocalizedStringMap.findString(l,
                                                    packageName,
                                                    key,
                                                    ArrayUtil.emptyStringArrayCN);
      // A missing or empty localization falls back to the plain name. The miss is printed only
      // when the mellano.epi.DEVEL system property is set.
      if (retval == null || retval.equals("")) {
          if (System.getProperty("mellano.epi.DEVEL") != null) {
             System.out.println("Failed to localize " +
                                packageName + ":" +
                                key + " in Locale " +
                                l);
          }
          retval = this.toString();
      }
      return retval;
  }
  public static ValidationType valueOf(String s) {
      int num = objects.length;
      for (int i=0; i<num; i++) {
          // The comparison is exact and case-sensitive. A null s matches nothing, so it throws
          // NoSuchElementException.
          if (objects[i].name.equals(s)) {
              return objects[i];
          }
      }
      throw new NoSuchElementException("ValidationType.valueOf " + s);
  }
  public static ValidationType valueOf(String s, Locale l) {
      int num = objects.length;
      for (int i=0; i<num; i++) {
          // Each constant is localized for l on every call, so the match uses the same text that
          // toString(l) produces, including its fallback to the plain name.
          if (objects[i].toString(l).equals(s)) {
              return objects[i];
          }
      }
      throw new NoSuchElementException("ValidationType.valueOf " + s);
  }
  public static ValidationType valueOf(int val) {
      switch (val) {
        case infoEnumValCN:
          return infoCN;
        case warningEnumValCN:
          return warningCN;
        case errorEnumValCN:
          return errorCN;
        default:
          throw new NoSuchElementException
                ("ValidationType.valueOf " + val);
      }
  }
  public final static ValidationType[] getObjects() {
      // Returns a copy so that callers cannot alter the lookup array.
      ValidationType[] retVal = new ValidationType[objects.length];
      for (int i=0; i<objects.length; i++) {
          retVal[i] = objects[i];
      }
      return retVal;
  }
  /**
   * Declared after the constants. Static initializers run in textual order, so the constants
   * already exist when the static block calls init.
   */
  private final static ValidationType[] objects =
      new ValidationType[3];

  static { init(); }
      public int getValue()    {
        return this.value;
      }

  private Object readResolve() throws java.io.ObjectStreamException {
    // Resolves by numeric value so that deserialized objects are the same instances as the
    // constants and == comparisons keep working.
    return valueOf(value);
  }
}
