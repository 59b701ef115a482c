package mellano.epi.management;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * ShutdownType is an enumeration of possible types of shutdowns to perform
 * when the application server wants to tell a Serviceable component
 * that they should shutdown their resources.
 * The values are sequential.
 */
public final class ShutdownType
   implements Serializable, LocalizedEnum {
   /**
    * This constant fixes the serialized form; changing it breaks reading existing streams.
    */
   static final long serialVersionUID = 4248032543957436554L;
   /**
    * Public read-only field that contains the integer value of this enumeration.
    */
   public final int value;
   private final String name;

   /**
    * The default shutdown type for the Serviceable component.
    */
   public static final ShutdownType noneCN = new ShutdownType("none",0);
   
   /**
    * Graceful shutdown.
    */
   public static final ShutdownType gracefulCN = new ShutdownType("graceful",1);
   
   /**
    * Indicates that the application was not shut down gracefully.
    */
   public static final ShutdownType forcefulCN = new ShutdownType("forceful",2);
    
   /**
    * Shutdown type for the application.
    */
   public static final ShutdownType applicationCN = new ShutdownType("application",3);
 
   /**
    * Shutdown type for components that do nothing.
    */
   public static final ShutdownType noopCN = new ShutdownType("noop",4);
   /** value for none, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */
   public static final int noneEnumValCN = 0;
   /** value for graceful, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */
   public static final int gracefulEnumValCN = 1;
   /** value for forceful, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */
   public static final int forcefulEnumValCN = 2;
   /** value for application, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */   
   public static final int applicationEnumValCN = 3;
   /** value for noop, use to init
    * your switch statements with an enumeration value.  This value will not
    * change.
    */   
   public static final int noopEnumValCN = 4;
   
   /**
    * The size must equal the number of constants, and each slot index equals its constant's value.
    */
   private static final ShutdownType[] objects = new ShutdownType[5];

   static {
	 // This must stay below the constant fields, because static initializers run in textual order.
	 init();
   }

   private static void init() {
     // Pre-increment from -1 fills slots 0 to 4 in value order.
     int i = -1;
     objects[++i] = noneCN;
     objects[++i] = gracefulCN;
     objects[++i] = forcefulCN;
     objects[++i] = applicationCN;
     objects[++i] = noopCN;
   }
   
   /**
    * The constructor is private, so only the five constants above exist.
    */
   private ShutdownType(String name, int value) {
	 this.value = value;
	 this.name = name;
   }

   /**
    * Get the string representation of this class.  For example, if
    * calling a stats command over a char-based Telnet or JMX MBean UI client,
    * then make sure that the client output string has this value so that they
    * can understand the text.
    */
   public String toString() { return name; }
   
   /**
    * The same as {@link #toString()}, except that it take locale into
    * account and shall be used for console output.
    * @param l The locale
    * @return The string
    */
    public String toString(Locale l) {
   	    String packageName = "mellano.epi.management";
   	    // For example, gracefulCN looks up "ShutdownType_graceful".
   	    String key = "ShutdownType_"+name;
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
    */
   public static ShutdownType valueOf(String s) {
      int num = objects.length;
      // Matching is exact and case-sensitive. A null or unknown name throws
      // NoSuchElementException.
      for (int i=0; i < num; i++)
         if (objects[i].name.equals(s)) return objects[i];
      throw new NoSuchElementException("ShutdownType.valueOf " + s);
   }

   /**
    * Get the class for a localizable name of this class.
    * @param l locale to use
    */
 public static ShutdownType valueOf(String s,Locale l) {
	    	int num = objects.length;
	        // Each constant is localized on every call. On duplicate translations, the lowest
	        // value wins.
	        for (int i=0; i < num; i++)
	            if (objects[i].toString(l).equals(s)) return objects[i];
	        throw new NoSuchElementException("ShutdownType.valueOf " + s);
      }

   /**
    * Convenience method for converting an integer value
    * to its corresponding enumeration.
    * @param val the integer value
    */
   public static ShutdownType valueOf(int val) {
	   // This switch must match the constants. Values outside 0 to 4 throw NoSuchElementException.
	   switch(val){
		   case noneEnumValCN: return noneCN;
		   case gracefulEnumValCN: return gracefulCN;
		   case forcefulEnumValCN: return forcefulCN;
		   case applicationEnumValCN: return applicationCN;
		   case noopEnumValCN: return noopCN;		   		   
		   default:
		      throw new NoSuchElementException("ShutdownType.valueOf " + val);
	   }
   }

   /**
    * Get the available classes that can be returned by
    * calling valueOf.  For each enumeration there is a unique
    * integer value.
    */
   public static final ShutdownType[] getObjects() {
      ShutdownType[] retVal;
      // A copy is returned, so callers cannot alter the lookup table.
      retVal = new ShutdownType[objects.length];
	      for (int i=0; i< objects.length; i++) {
	        retVal[i] = objects[i];
	      } // end for
	      return retVal;
   }

   /**
    * Get the integer value of an enumeration instance object.
    * NOTE: if implementing a C-style switch statement - good practice to
    * use enumerationValCN or a static integer inside a class to
    * init the switch statements with.
    */
   public int getValue() { return value; }

   /**
    * Method used by Java serialization.
    * Reading Instance Substitution
    */
   private Object readResolve() throws ObjectStreamException
   {
     // This returns the shared instance so that identity comparisons hold after deserialization.
     return valueOf(value);

   } // end readResolve

} // end class ShutdownType
