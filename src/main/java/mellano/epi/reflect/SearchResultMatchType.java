package mellano.epi.reflect;

import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 Enumeration of the match types of a search result.
 */
public final class SearchResultMatchType implements Serializable, LocalizedEnum {

	/**
	 * A fixed id keeps serialized forms compatible across recompiles.
	 */
	static final long serialVersionUID = 2128465019860451908L;

	
  /** Enforce typesafeness */
  public final int value;

  /** Returned when getting the string representation */
  private final String name;

  /** The SearchResultMatchType.yesMatchCN object. */
  public static final SearchResultMatchType yesMatchCN =
    new SearchResultMatchType("yesMatch", 10);

  /** The SearchResultMatchType.isNullCN object. */
  public static final SearchResultMatchType isNullCN =
    new SearchResultMatchType("isNull", 20);

  /** The SearchResultMatchType.isEmptyCollectionCN object. */
  public static final SearchResultMatchType isEmptyCollectionCN =
    new SearchResultMatchType("isEmptyCollection", 30);

  /** The SearchResultMatchType.noMatchCN object. */
  public static final SearchResultMatchType noMatchCN =
    new SearchResultMatchType("noMatch", 40);


  /** Integer value for a SearchResultMatchType of yesMatch. */
  public static final int yesMatchEnumValCN = 10;

  /** Integer value for a SearchResultMatchType of isNull. */
  public static final int isNullEnumValCN = 20;

  /** Integer value for a SearchResultMatchType of isEmptyCollection. */
  public static final int isEmptyCollectionEnumValCN = 30;

  /** Integer value for a SearchResultMatchType of noMatch. */
  public static final int noMatchEnumValCN = 40;


  /** Array of the defined objects. */
  private static final SearchResultMatchType[] objects =
    new SearchResultMatchType[4];

  static {
    // This block follows the constant fields, so they are assigned before init copies them. Moving
    // it above them would store nulls.
    init();
  }

  /** Initialize the array of objects. */
  private static void init() {
    // This order is the order getObjects returns and valueOf searches. The array size of 4 must
    // match the number of entries.
    int i = -1;
    objects[++i] = yesMatchCN;
    objects[++i] = isNullCN;
    objects[++i] = isEmptyCollectionCN;
    objects[++i] = noMatchCN;
  }

  private SearchResultMatchType(String name, int value) {
    this.value = value;
    this.name = name;
  }

  /**
  Get a string representation in the default Locale.
  @return the string representation
  */
  public String toString() {
    return name;
  }

  /**
  Get a string representation in the specified Locale.
  @return the string representation
  @param l the Locale in which to localize.
  */
  public String toString(Locale l) {
    // The key is, for example, "SearchResultMatchType_noMatch". A missing or empty translation
    // falls back to the plain name.
    final String packageName = "mellano.epi.reflect";
    final String key = "SearchResultMatchType_" + name;
    String retval = LocalizedStringMap.findString(l, packageName, key,
                        ArrayUtil.emptyStringArrayCN);
    if (retval == null || retval.equals("")) {
      // Only reported when the mellano.epi.DEVEL property is set.
      if (System.getProperty("mellano.epi.DEVEL") != null) {
        System.out.println("Failed to localize " + packageName + ":" + key +
          " in Locale " + l);
      }
      retval = toString();
    }
    return retval;
  }

  /** Get the SearchResultMatchType with the argument's string representation.
  @return the SearchResultMatchType
  @param s the string representation for the SearchResultMatchType */
  public static SearchResultMatchType valueOf(String s) {
    for (int i = 0, num = objects.length; i < num; ++i) {
      if (objects[i].name.equals(s))
        return objects[i];
    }
    throw new NoSuchElementException("SearchResultMatchType.valueOf " + s);
  }

  /** Get the SearchResultMatchType with the argument's string representation.
  @return the SearchResultMatchType
  @param s the string representation for the SearchResultMatchType
  @param l the Locale for which to look up the string representation */
  public static SearchResultMatchType valueOf(String s, Locale l) {
    // If two types localize to the same text, the first one in the array wins.
    for (int i = 0, num = objects.length; i < num; ++i) {
      if (objects[i].toString(l).equals(s))
        return objects[i];
    }
    throw new NoSuchElementException("SearchResultMatchType.valueOf " + s);
  }

  /** Get the SearchResultMatchType with the specified value.
  @return the SearchResultMatchType
  @param val the integer representation for the SearchResultMatchType */
  public static SearchResultMatchType valueOf(int val) {
    // The cases must match the values passed to the constructors and the EnumValCN constants.
    switch (val) {
      case(10): {
        return yesMatchCN;
      }
      case(20): {
        return isNullCN;
      }
      case(30): {
        return isEmptyCollectionCN;
      }
      case(40): {
        return noMatchCN;
      }
      default: {
        throw new NoSuchElementException("SearchResultMatchType.valueOf " + val);
      }

    }
  }

  /** Get an array consisting of all the SearchResultMatchType objects.
  @return array of SearchResultMatchType */
  public static final SearchResultMatchType[] getObjects() {
    // Returns a copy, so callers cannot alter the shared array used by valueOf.
    final SearchResultMatchType[] retVal = new SearchResultMatchType[objects.length];
    for (int i = 0; i < objects.length; ++i) {
      retVal[i] = objects[i];
    }
    return retVal;
  }

  /** Get the int value for this SearchResultMatchType.
  @return the int value */
  public int getValue() {
    return value;
  }

  /** Read resolve for serialization.
   * @exception ObjectStreamException if the deserialization fails
   * @return the object
  */
  private Object readResolve() throws ObjectStreamException {
    // Maps a deserialized copy back to its shared instance, so == comparisons keep working. An
    // unknown value throws NoSuchElementException.
    return valueOf(value);
  }

}
