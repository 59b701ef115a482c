package mellano.epi.xml.internal;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
* An enumerated type used to indicate the grammar used in an XML object
 */

public final class GrammarType implements Serializable,LocalizedEnum {

  /**
   * The serial version unique identifier (SUID)
   */
  static final long serialVersionUID = 8008660618062293766L;

  /**
   * The value of the Enum
   */
  public final int value;

  /**
   * The String name of the Enum
   */
  private final String name;

  /*================= BEGIN enumerated Values ===============*/

  /**
   * no grammar is know
   */
  public static final GrammarType unknownCN = new GrammarType("unknown",0);

  /**
   * Document Type Definition (DTD) grammar
   */
  public static final GrammarType DtdCN = new GrammarType("Dtd",1);

  /**
   * XSD (XML Schema) grammar
   */
  public static final GrammarType SchemaCN = new GrammarType("Schema",2);


  /*================= END Values ===============*/
  /**
   * The Constant That represents unknown
   */
  public static final int unknownEnumValCN = 0;

  /**
   * The Constant That represents Dtd
   */
  public static final int DtdEnumValCN = 1;

  /**
   * The Constant That represents Schema
   */
  public static final int SchemaEnumValCN = 2;

  /**
   * This array holds all of the possible Enum objects
   */
  private static final GrammarType[] objects = new GrammarType[3];

  /**
   * loads the objects array
   */

  static { init( ); }

  /**
   * Must run after the objects array is created; the static block calling it has to stay below
   * that declaration, or the array is still null. Entries go in value order, so objects[i].value
   * == i, and the array size, these assignments and the cases in valueOf(int) change together.
   */
  private static void init( )
  {
    int i = -1;
    objects[++i] = unknownCN;
    objects[++i] = DtdCN;
    objects[++i] = SchemaCN;
  }


  /**
   * Constructor
   *
   * @param name the name of the Enum
   * @param value the value of the Enum
   */
  private GrammarType( String name, int value ) {
    this.value=value;
    this.name = name;
  }

  /**
   * get the name of the Enum
   *
   * @return the name of Enum
   */
  public String toString( ) { return name; }

  /**
   * get the name of the Enum by the given locale
   *
   * @param l the Locale of the wanted Resource
   * @return the name of Enum
   */
  public String toString( Locale l )
  {
    String packageName= "mellano.epi.xml.internal";
    // For example, the Dtd entry is looked up as "GrammarType_Dtd".
    String key= "GrammarType_" + name;
    String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
    // A missing or empty translation falls back to the plain name; the diagnostic line is printed
    // only when the mellano.epi.DEVEL system property is set.
    if( retval == null || retval.equals("") ){
      if( System.getProperty("mellano.epi.DEVEL") != null )
        System.out.println("Failed to localize " + packageName +":"+key+" in Locale " + l );
     retval = toString( );
    }
    return retval;
  }

  /**
   * returns the Enum with the given name
   *
   * @param s the given name
   * @return the wanted Enum
   */
  public static GrammarType valueOf( String s )
  {
    int num = objects.length;

    for( int i=0; i < num ; i++ )
    {
      // Matching is exact and case sensitive; a null or unknown name throws NoSuchElementException
      // instead of returning null.
      if( objects[i].name.equals( s ) )
        return objects[i];
    }
    throw new NoSuchElementException( "GrammarType.valueOf " + s );
  }

  /**
   * returns the Enum with the given name
   *
   * @param s the given name
   * @param l the Locale of the wanted Resource
   * @return the wanted Enum
   */
  public static GrammarType valueOf ( String s, Locale l )
  {
    int num = objects.length;

    for( int i=0; i < num ; i++ )
    {
      // Compares localized names, so a name taken from one locale may not match under another.
      if( objects[i].toString(l).equals( s ) )
        return objects[i];
    }
    throw new NoSuchElementException( "GrammarType.valueOf " + s );
  }

  /**
   * Get Enum by number
   *
   * @param val the values representing the Enum in this implementation
   * @return the Enum object that the value represents
   */
  public static GrammarType valueOf ( int val )
  {
    // The case labels must stay equal to the values passed to the constructors above.
    switch (val)
    {
      /*================= BEGIN Cases ===============*/
      case unknownEnumValCN : return unknownCN; 
      case DtdEnumValCN : return DtdCN; 
      case SchemaEnumValCN : return SchemaCN; 


      /*================= END Cases ===============*/
      default:
          throw new NoSuchElementException( "GrammarType.valueOf " + val );
    }
  }

  /**
   * Return a copy of the object array
   */
  public static final GrammarType[] getObjects()
  {
    // A copy, so callers cannot replace entries in the shared array.
    GrammarType[] retVal = new GrammarType[objects.length];
    for(int i=0;i<objects.length;i++)
    {
      retVal[i] = objects[i];
    }
    return(retVal);
  }

  /**
   * return the value representing the Enum
   *
   * @return the value represent the Enum
   */
  public int getValue( ) { return value; }

  /**
  * In order to keep the Serializable pattern you should write out the
  *   name (or value) of your Enum and map back to your Enum.
  *
  *@return a valid object to use in place of the one originally written out
  */

  private Object readResolve( ) throws ObjectStreamException {
      // Maps the deserialized copy back to the shared constant by its value, so == comparisons
      // keep working after deserialization.
      return valueOf( value );
  }

}
