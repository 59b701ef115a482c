package mellano.epi.reflect;

import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * The String "Constants" (immutable class wrapper) for the known set of
 * ObjectDifferenceType enumeration values.
 */
public final class ObjectDifferenceType implements Serializable, LocalizedEnum {
  /**
   * Keep this fixed so serialized instances stay readable.
   */
  static final long serialVersionUID = -4839333280061070579L;

  // Keys to be used in messages propertie equalCN value for 'equal' ObjectDifferenceType
  public static final ObjectDifferenceType equalCN =
     new ObjectDifferenceType("equal", 10);

  // Keys to be used in messages propertie addedCN value for 'added' ObjectDifferenceType
  public static final ObjectDifferenceType addedCN =
     new ObjectDifferenceType("added", 20);

  // Keys to be used in messages propertie removedCN value for 'removed' ObjectDifferenceType
  public static final ObjectDifferenceType removedCN =
     new ObjectDifferenceType("removed", 30);

  // Keys to be used in messages propertie differCN value for 'differ' ObjectDifferenceType
  public static final ObjectDifferenceType differCN =
     new ObjectDifferenceType("differ", 40);

  // Keys to be used in messages propertie differentClassesCN value for 'differentClasses' ObjectDifferenceType
  public static final ObjectDifferenceType differentClassesCN =
     new ObjectDifferenceType("differentClasses", 50);

  // enum value for how this enum refers to 'equal' ObjectDifferenceType.
  public static final int equalEnumValCN = 10;

  // enum value for how this enum refers to 'added' ObjectDifferenceType.
  public static final int addedEnumValCN = 20;

  // enum value for how this enum refers to 'removed' ObjectDifferenceType.
  public static final int removedEnumValCN = 30;

  // enum value for how this enum refers to 'differ' ObjectDifferenceType.
  public static final int differEnumValCN = 40;

  // enum value for how this enum refers to 'differentClasses' ObjectDifferenceType.
  public static final int differentClassesEnumValCN = 50;

  public final int value;
  private final String name;

  /**
   * The size must equal the number of constants, and the order filled in by init is the order
   * getObjects returns.
   */
  private static final ObjectDifferenceType[] objects = new ObjectDifferenceType[5];
  static {
    // Static initializers run in textual order, so the constants must stay declared above this
    // block or the array would hold nulls.
    init();
  }

  private static void init() {
    int i = -1;
    objects[++i] = equalCN;
    objects[++i] = addedCN;
    objects[++i] = removedCN;
    objects[++i] = differCN;
    objects[++i] = differentClassesCN;
  }

  private ObjectDifferenceType(String name, int value) {
    this.value = value;
    this.name = name;
  }

  public String toString() {
    return name;
  }

  public String toString(Locale l) {
    String packageName = "mellano.epi.reflect";
    String key = "ObjectDifferenceType_" + name;
    String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
    // A missing or empty localization falls back to the plain name. Setting the mellano.epi.DEVEL
    // system property also prints a note.
    if (retval == null || retval.equals("")) {
      if (System.getProperty("mellano.epi.DEVEL") != null) {
        System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
      }
      retval = toString();
    }
    return retval;
  }

  public static ObjectDifferenceType valueOf(String s) {
    int num = objects.length;
    for (int i = 0; i < num; i++) {
      if (objects[i].name.equals(s)) {
        return objects[i];
      }
    }
    throw new NoSuchElementException("ObjectDifferenceType.valueOf " + s);
  }

  /**
   * Matches against each constant's text in locale l. If two constants share a text, the one
   * earlier in the array wins.
   */
  public static ObjectDifferenceType valueOf(String s, Locale l) {
    int num = objects.length;
    for (int i = 0; i < num; i++) {
      if (objects[i].toString(l).equals(s)) {
        return objects[i];
      }
    }
    throw new NoSuchElementException("ObjectDifferenceType.valueOf " + s);
  }

  /**
   * These cases must match the numbers given to the constructors and the EnumValCN constants; any
   * other number throws.
   */
  public static ObjectDifferenceType valueOf(int val) {
    switch (val) {
      case equalEnumValCN:
        return equalCN;
      case addedEnumValCN:
        return addedCN;
      case removedEnumValCN:
        return removedCN;
      case differEnumValCN:
        return differCN;
      case differentClassesEnumValCN:
        return differentClassesCN;
      default:
        throw new NoSuchElementException("ObjectDifferenceType.valueOf " + val);
    }
  }

  /**
   * Returns a copy, so callers cannot replace entries in the shared array.
   */
  public static final ObjectDifferenceType[] getObjects() {
    ObjectDifferenceType[] retVal = new ObjectDifferenceType[objects.length];
    for (int i = 0; i < objects.length; i++) {
      retVal[i] = objects[i];
    }
    return retVal;
  }

  public int getValue() {
    return value;
  }

  /**
   * Swaps a deserialized copy for the existing constant so that == comparisons hold. A stream
   * value outside 10 to 50 throws NoSuchElementException here.
   */
  private Object readResolve() throws ObjectStreamException {
    return valueOf(value);
  }
}
