package mellano.epi.expression;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Enumeration for expression evaluation performance.
 */
public final class PerformanceKind implements Serializable, LocalizedEnum {
  /**
   * Fixed so that serialized instances stay readable; changing it makes existing serialized
   * streams fail to load.
   */
  static final long serialVersionUID = 8980760032543873357L;
  /** @exclude
   */
  public final int value;
  private final String name;

  /**
   * Evaluate the expression a few times.
   */
  public static final PerformanceKind evalFewTimesCN = new PerformanceKind("evalFewTimes",0);

  /**
   * Evaluate the expression many times.
   */
  public static final PerformanceKind evalManyTimesCN = new PerformanceKind("evalManyTimes",1);

  /** The value of {@link #evalFewTimesCN} for IDL enums. */
  public static final int evalFewTimesEnumValCN = 0;
  /** The value of {@link #evalManyTimesCN} for IDL enums. */
  public static final int evalManyTimesEnumValCN = 1;

  /**
   * Length must equal the number of constants, and init stores them in value order, so
   * objects[i].value == i.
   */
  private static final PerformanceKind [] objects = new PerformanceKind[2];
  static {
    // Static initializers run in textual order, so this must stay below the constants or the table
    // would hold nulls.
    init();
  }
  private static void init(){
    int i = -1;
    objects[++i] = evalFewTimesCN;
    objects[++i] = evalManyTimesCN;
  }

  private PerformanceKind(String name, int value) {
    this.value = value;
    this.name = name;
  }


  /** Returns a programmatic string for this object.
   * @return a programmatic string value for this object, never null.
   */
  @Override
  public String toString(){
    return name;
  }


  /** Returns a localized string for this object.
   * @param l the locale to use.
   * @return a localized string value for this object, never null.
   */
  @Override
  public String toString(Locale l){
    String packageName = "mellano.epi.expression";
    // For example "PerformanceKind_evalFewTimes".
    String key = "PerformanceKind_" + name;

    String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);

    // A missing or empty translation falls back to the programmatic name, so the result is never
    // null.
    if ( (retval==null) || retval.equals("") ) {
      // The diagnostic prints only when the mellano.epi.DEVEL system property is set.
      if ( System.getProperty("mellano.epi.DEVEL") != null ) {
        System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
      }
      retval = toString();
    }
    return retval;
  }


  /** Checked convertion of a programmatic string to a valid object.
   * @param s the programmatic string.
   * @return the object identified by <CODE>s</CODE>.
   * @throws NoSuchElementException if no such element can be identified.
   */
  public static PerformanceKind valueOf(String s){
    int num = objects.length;
    for(int i=0;i<num;i++) {
      // A null s matches nothing and ends in NoSuchElementException.
      if (objects[i].name.equals(s)){
        return objects[i];
      }
    }
    throw new NoSuchElementException("PerformanceKind.valueOf " + s);
  }


  /** Checked convertion of a localized string to a valid object.
   * @param s the localized string.
   * @param l the locale to use.
   * @return the object identified by <CODE>s</CODE>.
   * @throws NoSuchElementException if no such element can be identified.
   */
  public static PerformanceKind valueOf(String s, Locale l){
    int num = objects.length;
    for(int i=0;i<num;i++) {
      // Because a missing translation yields the programmatic name, that name also matches here.
      if (objects[i].toString(l).equals(s)){
        return objects[i];
      }
    }
    throw new NoSuchElementException("PerformanceKind.valueOf " + s);
  }


  /** Checked convertion of an IDL enum value to a valid object.
   * @param val the enum value.
   * @return the object identified by <CODE>val</CODE>.
   * @throws NoSuchElementException if no such element can be identified.
   */
  public static PerformanceKind valueOf(int val){
    // Cases must agree with evalFewTimesEnumValCN and evalManyTimesEnumValCN.
    switch(val) {
      case evalFewTimesEnumValCN : return evalFewTimesCN;
      case evalManyTimesEnumValCN : return evalManyTimesCN;
      default : throw new NoSuchElementException("PerformanceKind.valueOf " + val);
    }
  }


  /** Returns the static list of objects of this class.
   * @return an array of objects. the array are defensivly copied and can be modified to avoid undersired side effects.
   */
  public static final PerformanceKind[] getObjects() {

    // A fresh array, so writes by callers never reach the internal table.
    PerformanceKind[ ] retVal = new PerformanceKind[ objects.length ];
    for ( int i = 0; i < objects.length; i ++ ) {
      retVal[ i ] = objects[ i ];
    }
    return retVal;
  }


  /** Returns an IDL enum value for this object.
   * @return an IDL enum value for this object.
   */
  @Override
  public int getValue(){
    return value;
  }


  /**
   * Swaps a deserialized copy for the shared constant so identity comparison keeps working. An
   * unknown value throws NoSuchElementException.
   */
  private Object readResolve() throws ObjectStreamException {
    return valueOf(value);
  }


}
