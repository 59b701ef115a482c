package mellano.epi.reflect;

import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * The Filter can tell the walk how to proceed. 
 * The constructor takes the int and string of each value.
 */
public final class FilterAction implements Serializable, LocalizedEnum
{
  /**
   * Must stay fixed so that serialized instances stay readable.
   */
  static final long serialVersionUID = -1185547912187186194L;

  /**
   * keep going
   */
  public static final FilterAction continueCN = new FilterAction( "continue", 0 );
  /**
   * stop the entire walk
   */
  public static final FilterAction quitCN = new FilterAction( "quit", 1 );
  /**
   * continue with next instance
   */
  public static final FilterAction skipCN = new FilterAction( "skip", 2 );


  /**
   *Int equivalent to this enumerations value
   */
  public static final int continueEnumValCN = 0;
  /**
   *Int equivalent to this enumerations value
   */
  public static final int quitEnumValCN = 1;
  /**
   *Int equivalent to this enumerations value
   */
  public static final int skipEnumValCN = 2;

  /**
   * Length must equal the number of constants, and init fills it in value order, so objects[value]
   * is the matching constant.
   */
  private static final FilterAction[] objects = new FilterAction[3];

  /**
   * Static initializers run in textual order, so this must stay below the constant declarations.
   * Otherwise the array is filled with nulls.
   */
  static 
  {
    init();
  }
  
  private static void init() 
  {
  	int ix = -1;
    objects[++ix] = continueCN;
    objects[++ix] = quitCN;
    objects[++ix] = skipCN;
  }


  /** ordinal value */
  public final int value;
  
  /** string */
  private final String name;
  
  private FilterAction(String name, int value)
  {
    this.value = value;
    this.name = name;
  }


  public String toString() {

    return name;
  }
  
  public String toString(Locale l) {
  	String packageName = "mellano.epi.reflect";
		String key = "FilterAction_" + name;
  	String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
  	// An empty or missing translation falls back to the plain name. The diagnostic is printed only
  	// when mellano.epi.DEVEL is set.
  	if (retval == null || retval.equals("")) {
  		if (System.getProperty("mellano.epi.DEVEL") != null) {
  			System.out.println("Failed to localize "+packageName+":"+key+" in Locale "+l);
  		}
  		retval = toString();
  	}
  	return retval;
  }

   /** Enumerated string value 
    * @param s literal expression which was the name of the enumeration value.
    * @exception NoSuchElementException if the parameter is not a valid name
    **/
  public static FilterAction valueOf (String s) {
    for (int i = 0, num = objects.length; i < num; i++)
      if (objects[i].name.equals(s))
        return objects[i];
    throw new NoSuchElementException("FilterAction.valueOf "+s);
  }

  /** Localized Enumerated string value 
    * @param s localized string used to display to user
    * @param l Locale specifies how to localized value
    * @throws NoSuchElementException if the parameter is not a valid name
    **/
  public static FilterAction valueOf (String s, Locale l) {
    // Matches against each constant's localized text. Because of the fallback, the plain name also
    // matches when a locale has no translation.
    for (int i = 0, num = objects.length; i < num; i++)
    	if (objects[i].toString(l).equals(s))
    		return( objects[i] );
    throw new NoSuchElementException("FilterAction.valueOf "+s);
  }


   /** Enumerated string value 
    * @param val ordinal value defining enumration.
    * @exception NoSuchElementException if the parameter is not a valid value
    **/
  public static FilterAction valueOf (int val) {
    // The case labels must equal the values passed to the constructors above.
    switch( val ) {
    	case continueEnumValCN:
		return( continueCN );
    	case quitEnumValCN:
		return( quitCN );
    	case skipEnumValCN:
		return( skipCN );
    	default:
    		throw new NoSuchElementException("FilterAction.valueOf "+val);
    }
  }

  /** returns All Defined objects
    */
  public static final FilterAction [] getObjects() {

    // Returns a copy so callers cannot change the lookup table.
    final FilterAction [] retVal = new FilterAction[objects.length];
    for( int ix = 0;ix < objects.length;ix++ )
      retVal[ix] = objects[ix];

    return( retVal );
  
   }

  /** 
   * Return int value of this enumeration.
   * You can use this like the enumValCN values defined on the enumerated
   * class to write switch statements with the int value.
   */
  public int getValue() {
    return( value );
  }


  /**
   * Replaces a deserialized copy with the shared constant so == comparisons keep working. An
   * unknown value throws NoSuchElementException.
   */
  private Object readResolve() throws ObjectStreamException {
    return valueOf(value);
  }

}
