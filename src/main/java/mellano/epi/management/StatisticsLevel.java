package mellano.epi.management;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * StatisticsLevel is an enumeration of possible statistics level for any Serviceable that
 * provides statistics information.
 * 
 * 
 */
public final class StatisticsLevel
   implements Serializable, LocalizedEnum {
   static final long serialVersionUID = -2029654247465839320L;
   /**
    * Public read-only field that contains the integer value of this
    * enumeration.
    */
   public final int value;
   /**
    * The name is the display text, the key for valueOf(String) and the suffix of the localization
    * key.
    */
   private final String name;

   /** Enum for no statistics */
   public static final StatisticsLevel noneCN = new StatisticsLevel("none",0);
   /** Enum for basic stats */
   public static final StatisticsLevel basicCN = new StatisticsLevel("basic",1);
   /** Enum for extend stats */
   public static final StatisticsLevel extendedCN = new StatisticsLevel("extended",2);
   /** Enum for all stats */
   public static final StatisticsLevel allCN = new StatisticsLevel("all",3);

   /** value for none, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */
   public static final int noneEnumValCN = 0;
   /** value for basic, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */
   public static final int basicEnumValCN = 1;
   /** value for extended, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */
   public static final int extendedEnumValCN = 2;
   /** value for all, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */
   public static final int allEnumValCN = 3;

   /**
    * The size must equal the number of constants, and each slot index equals its constant's value.
    */
   private static final StatisticsLevel[] objects = new StatisticsLevel[4];

   static {
	 // This must stay after the constant fields, because static initializers run in textual order.
	 init();
   }

   private static void init() {
     // Pre-increment from -1 fills slots 0 to 3 in value order.
     int i = -1;
     objects[++i] = noneCN;
     objects[++i] = basicCN;
     objects[++i] = extendedCN;
     objects[++i] = allCN;
   }

   /**
    * The constructor is private, so only the four constants above exist.
    */
   private StatisticsLevel(String name, int value) {
	 this.value = value;
	 this.name = name;
   }

   /**
    * Get the string representation of this class. For example, if calling a
    * stats command over a char-based Telnet or JMX MBean UI client, then make
    * sure that the client output string has this value so that they can
    * understand the text.
    */
   public String toString() { return name; }
   
   /**
    * The same as {@link #toString()}, except that
    * it take locale into account and shall be used for console output.
    * @param l The locale
    * @return The string
    */
    public String toString(Locale l) {
   	    String packageName = "mellano.epi.management";
   	    // For example, basicCN looks up "StatisticsLevel_basic".
   	    String key = "StatisticsLevel_"+name;
   	    String retval;
   	    retval = LocalizedStringMap.findString(l,packageName, key,ArrayUtil.emptyStringArrayCN);
   	    // A missing or empty translation falls back to the plain name. The diagnostic prints only
   	    // when mellano.epi.DEVEL is set.
   	    if (retval == null || retval.equals("")) {
	        if (System.getProperty("mellano.epi.DEVEL") != null) {
	            System.out.println("Failed to localize "+packageName+":"+key+" in Locale "+l);
	        }
   	      retval = toString();
   	   }
   	    return retval;
    }

   /**
    * Get the corresponding English name of this class.
    * @param s the name (not localized).
    */
   public static StatisticsLevel valueOf(String s) {
      int num = objects.length;
      // Matching is exact and case-sensitive. A null or unknown name throws
      // NoSuchElementException.
      for (int i=0; i < num; i++)
         if (objects[i].name.equals(s)) return objects[i];
      throw new NoSuchElementException("StatisticsLevel.valueOf " + s);
   }


   /**
    * Get the class for a localizable name of this class.
    * @param s the name (localized).
    */
 public static StatisticsLevel valueOf(String s,Locale l) {
	    	int num = objects.length;
	        // Every constant is localized on each call. On duplicate translations, the lowest
	        // value wins.
	        for (int i=0; i < num; i++)
	            if (objects[i].toString(l).equals(s)) return objects[i];
	        throw new NoSuchElementException("StatisticsLevel.valueOf " + s);
      }

   /**
    * Convenience method for converting an integer value when using C-style
    * prefix operators such as ++ or --.
    * @param val the integer value
    */
   public static StatisticsLevel valueOf(int val) {
	   // This switch must match the constants. Values outside 0 to 3 throw NoSuchElementException.
	   switch(val){
		   case noneEnumValCN: return noneCN;
		   case basicEnumValCN: return basicCN;
		   case extendedEnumValCN: return extendedCN;
		   case allEnumValCN: return allCN;
		   default:
		      throw new NoSuchElementException("StatisticsLevel.valueOf " + val);
	   }
   }

   /**
    * Get the available classes that can be returned by calling valueOf. For
    * each enumeration there is a unique integer value.
    */
   public static final StatisticsLevel[] getObjects() {
      StatisticsLevel[] retVal;
      // A copy is returned, so callers cannot change the lookup table.
      retVal = new StatisticsLevel[objects.length];
	      for (int i=0; i< objects.length; i++) {
	        retVal[i] = objects[i];
	      } // end for
	      return retVal;
   }

   /**
    * Get the integer value of an enumeration instance object. NOTE: if
    * implementing a C-style switch statement - good practice to use
    * enumerationValCN or a static integer inside a class to init the switch
    * statements with.
    */
   public int getValue() { return value; }

   /**
    * Method used by Java serialization.
    */
   private Object readResolve() throws ObjectStreamException
   {
     // This returns the shared instance so that == comparisons hold after deserialization. An
     // unknown value throws NoSuchElementException.
     return valueOf(value);

   } // end readResolve

} // end class StatisticsLevel
