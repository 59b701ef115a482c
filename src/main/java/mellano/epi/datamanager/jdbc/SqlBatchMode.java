/*
 * Defines three fixed batching modes as singleton instances, each with a name and an int code. A
 * static table is filled at class load and backs lookups by name, by localized name and by code.
 * readResolve swaps a deserialized copy for the matching singleton, so comparing modes by identity
 * keeps working.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/** <p>Type-safe enum.</p>
 * 
 *
 */
public final class SqlBatchMode implements Serializable, LocalizedEnum {

  static final long serialVersionUID = 1L;

  public final int value;
  private final String name;

  public static final SqlBatchMode noneCN = new SqlBatchMode("none", 0);
  public static final SqlBatchMode sqlBatchingCN = new SqlBatchMode("sqlBatching", 1);
  public static final SqlBatchMode jdbcBatchingCN = new SqlBatchMode("jdbcBatching", 2);

  public static final int noneEnumValCN = 0;
  public static final int sqlBatchingEnumValCN = 1;
  public static final int jdbcBatchingEnumValCN = 2;

  /**
   * Lookups by name scan this table in the order that init fills it.
   */
  private static final SqlBatchMode[] objects = new SqlBatchMode[3];

  static {
    // This static block runs after the three constants because static initializers run in text
    // order. If it were moved above them, the table would hold nulls.
    init();
  }

  private static void init() {
    int i = -1;
    objects[++i] = noneCN;
    objects[++i] = sqlBatchingCN;
    objects[++i] = jdbcBatchingCN;
  } // init

  private SqlBatchMode(String name, int value) {
    this.value = value;
    this.name = name;
  }

  public String toString() {
    return name;
  }


  public String toString(Locale l) {
    String packageName = "mellano.epi.datamanager.jdbc";
    String key = "SqlBatchMode_" + name;
    // Looks up a key such as "SqlBatchMode_jdbcBatching". A null or empty result falls back to the
    // plain name.
    String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
    if (retval == null || retval.equals("")) {
      if (System.getProperty("mellano.epi.DEVEL") != null)
        System.out.println("Failed to localize " +
                           packageName + ":" + key + " in Locale " + l);

      retval = this.toString();
    }
    return retval;
  }


  public static SqlBatchMode valueOf(String s) {
    int num = objects.length;
    for (int i = 0; i < num; i++)
      if (objects[i].name.equals(s))
        return objects[i];
    throw new NoSuchElementException("SqlBatchMode.valueOf " + s);
  }

  /**
   * Matches s exactly against each mode's localized text, which may be the plain name when no
   * translation exists.
   */
  public static SqlBatchMode valueOf(String s, Locale l) {
    int num = objects.length;
    for (int i = 0; i < num; i++)
      if (objects[i].toString(l).equals(s))
        return objects[i];
    throw new NoSuchElementException("SqlBatchMode.valueOf " + s);
  }

  /**
   * Only codes 0, 1 and 2 map to a mode; any other value throws.
   */
  public static SqlBatchMode valueOf(int val) {
    switch (val) {
      case noneEnumValCN:
        return noneCN;
      case sqlBatchingEnumValCN:
        return sqlBatchingCN;
      case jdbcBatchingEnumValCN:
        return jdbcBatchingCN;
      default:
        throw new NoSuchElementException("SqlBatchMode.valueOf " + val);
    }
  }

  public static final SqlBatchMode[] getObjects() {
    // Returns a copy, so callers cannot change the lookup table.
    SqlBatchMode[] retVal = new SqlBatchMode[objects.length];
    for (int i = 0; i < objects.length; i++)
      retVal[i] = objects[i];
    return retVal;
  }

  public int getValue() {return value;}

  private Object readResolve() throws ObjectStreamException {
    // An unknown code in the stream throws NoSuchElementException here.
    return valueOf(value);
  }
}// Enum (type-safe)
