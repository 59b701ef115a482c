package mellano.epi.session.tracking;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Enumerator for SessionTracking Session
 */    
public final class SessionTraceType implements Serializable, LocalizedEnum {

   /**
    * Fixed at 0; changing it makes streams written with this value fail to deserialize with an
    * InvalidClassException.
    */
   static final long serialVersionUID = 0L;
   /**
    * The value of the instance
    */   
   public final int value;

   private final String name;

   /**
    * SessionTraceType SBCN
    */   
   public static final  SessionTraceType SBCN = new  SessionTraceType("SB",101);
   /**
    * SessionTraceType SECN
    */   
   public static final  SessionTraceType SECN = new  SessionTraceType("SE",102);
   /**
    * SB EnumVal
    */   
   public static final int SBEnumValCN = 101;
   /**
    * SE EnumVal
    */   
   public static final int SEEnumValCN = 102;

   //----------------------------------------------------------------------------
   private static final  SessionTraceType[] objects = new  SessionTraceType[2];
   static {
      // Static initializers run in textual order, so SBCN and SECN already exist here; moved above
      // them, init() would store nulls.
      init();
   }

   private static void init() {
      // Starting at -1 fills slots 0 and 1; the array length of 2 must equal the number of
      // assignments.
      int i=-1;
      objects[++i] = SessionTraceType.SBCN;
      objects[++i] = SessionTraceType.SECN;
   }

   /**
    * Private, so SBCN and SECN are the only instances and can be compared with ==.
    */
   private  SessionTraceType(String name,int value) {
      this.value = value;
      this.name = name;
   }

   //----------------------------------------------------------------------------

   /**
    * Enum.toString()
    * @return name
    */   
   public String toString() {
      return name;
   }

   /**
    * Output name in given locale.
    * @param l the locale to translate to
    * @return the translation of the name provided or the English equivelent string in case of missing key.
    */
   public String toString(Locale l) {
      final String packageName ="mellano.epi.session.tracking";
      // For example, "SessionTraceType_SB" for SBCN.
      final String key         = "SessionTraceType_" + name;
      final String[] subst     = ArrayUtil.emptyStringArrayCN;

      String retval = LocalizedStringMap.findString(l,packageName,key,subst);

      // A missing or empty translation falls back to the raw name, so SECN yields "SE".
      if (retval == null || retval.equals("")) {
         if (System.getProperty("mellano.epi.DEVEL") != null) {
            System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
         }
         retval = this.toString();
      }

      return retval;
   }


   /**
    * Returns the enum instance with the given name.
    * @return the enum instance with the given name
    */
   public static  SessionTraceType valueOf(String s) {
      for (int i=0,num=objects.length; i<num; i++) {
         // Exact, case-sensitive match on the raw name; null or unknown input ends in
         // NoSuchElementException.
         if (objects[i].name.equals(s)) {
            return objects[i];
         }
      }
      throw new NoSuchElementException("" + "SessionTraceType" + ".valueOf " + s);
   }

   /**
    * Returns the enum instance with the given name in given locale.
    * @param l the locale to translate to
    * @return the enum instance with the given localized name
    */
   public static  SessionTraceType valueOf(String s, Locale l) {
      for (int i=0,num=objects.length; i<num; i++) {
         // Matches the text toString(l) produces, so an untranslated constant is found by its raw
         // name.
         if (objects[i].toString(l).equals(s)) {
            return objects[i];
         }
      }
      throw new NoSuchElementException( "" + "SessionTraceType" + ".valueOf " + s);
   }

   /**
    * Returns the enum instance with the given int value.
    * @return the enum instance with the given value
    */
   public static  SessionTraceType valueOf(int val) {
      // Only 101 and 102 are accepted.
      switch (val) {
         case SBEnumValCN: return SBCN;
         case SEEnumValCN: return SECN;
      }
      throw new NoSuchElementException("" + "SessionTraceType" + ".valueOf " + val);
   }

   /**
    * Returns an array of all the enum instances.
    * @return array of enum instances
    */
   public static final  SessionTraceType[] getObjects() {
      // Copy so that callers cannot modify the internal array.
      SessionTraceType[] retVal = new  SessionTraceType[objects.length];
      for (int i=0; i<objects.length; i++) {
         retVal[i] = objects[i];
      }
      return retVal;
   }

   /**
    * Get the enum value.
    * @return the enum value
    */   
   public int getValue() {
      return this.value;
   }

   /**
    * Support Java's Serializable idiom to prevent new copies of enums upon deserialization.
    */
   private Object readResolve() throws ObjectStreamException{
      // Returns the shared constant for the stored value; a stream holding any other value throws
      // NoSuchElementException.
      return valueOf(value);    // Canonicalize
   }
}
