package mellano.epi.session.tracking;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Enumerator for SessionTracking Lock
 */    
public final class LockTraceType implements Serializable, LocalizedEnum {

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
    * LockTraceType ELCN
    */   
   public static final  LockTraceType ELCN = new  LockTraceType("EL",311);
   /**
    * LockTraceType ELCCN
    */   
   public static final  LockTraceType ELCCN = new  LockTraceType("ELC",316);
   /**
    * LockTraceType ILCN
    */   
   public static final  LockTraceType ILCN = new  LockTraceType("IL",321);
   /**
    * LockTraceType ILCCN
    */   
   public static final  LockTraceType ILCCN = new  LockTraceType("ILC",326);
   /**
    * LockTraceType SLCN
    */   
   public static final  LockTraceType SLCN = new  LockTraceType("SL",331);
   /**
    * LockTraceType SLCCN
    */   
   public static final  LockTraceType SLCCN = new  LockTraceType("SLC",336);
   /**
    * EL EnumVal
    */   
   public static final int ELEnumValCN = 311;
   /**
    * ELC EnumVal
    */   
   public static final int ELCEnumValCN = 316;
   /**
    * IL EnumVal
    */   
   public static final int ILEnumValCN = 321;
   /**
    * ILC EnumVal
    */   
   public static final int ILCEnumValCN = 326;
   /**
    * SL EnumVal
    */   
   public static final int SLEnumValCN = 331;
   /**
    * SLC EnumVal
    */   
   public static final int SLCEnumValCN = 336;

   //----------------------------------------------------------------------------
   private static final  LockTraceType[] objects = new  LockTraceType[6];
   static {
      // Static initializers run in textual order, so the six constants above already exist here;
      // moved above them, init() would store nulls.
      init();
   }

   private static void init() {
      // Starting at -1 makes the pre-increments fill slots 0 to 5. The array length of 6 must
      // equal the number of assignments, or class initialization fails or a null slot breaks the
      // lookups.
      int i=-1;
      objects[++i] = LockTraceType.ELCN;
      objects[++i] = LockTraceType.ELCCN;
      objects[++i] = LockTraceType.ILCN;
      objects[++i] = LockTraceType.ILCCN;
      objects[++i] = LockTraceType.SLCN;
      objects[++i] = LockTraceType.SLCCN;
   }

   /**
    * Private, so these six constants are the only instances and can be compared with ==.
    */
   private  LockTraceType(String name,int value) {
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
      // For example, "LockTraceType_ELC" for ELCCN.
      final String key         = "LockTraceType_" + name;
      final String[] subst     = ArrayUtil.emptyStringArrayCN;

      String retval = LocalizedStringMap.findString(l,packageName,key,subst);

      // A missing or empty translation falls back to the raw name, so ELCN yields "EL".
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
   public static  LockTraceType valueOf(String s) {
      for (int i=0,num=objects.length; i<num; i++) {
         // Exact, case-sensitive match, so "EL" never matches "ELC"; null or unknown input ends in
         // NoSuchElementException.
         if (objects[i].name.equals(s)) {
            return objects[i];
         }
      }
      throw new NoSuchElementException("" + "LockTraceType" + ".valueOf " + s);
   }

   /**
    * Returns the enum instance with the given name in given locale.
    * @param l the locale to translate to
    * @return the enum instance with the given localized name
    */
   public static  LockTraceType valueOf(String s, Locale l) {
      for (int i=0,num=objects.length; i<num; i++) {
         // Matches the text toString(l) produces, so an untranslated constant is found by its raw
         // name. Every call performs one lookup per constant.
         if (objects[i].toString(l).equals(s)) {
            return objects[i];
         }
      }
      throw new NoSuchElementException( "" + "LockTraceType" + ".valueOf " + s);
   }

   /**
    * Returns the enum instance with the given int value.
    * @return the enum instance with the given value
    */
   public static  LockTraceType valueOf(int val) {
      // Each "C" variant sits five above its partner: 311/316, 321/326, 331/336. Any other value
      // throws.
      switch (val) {
         case ELEnumValCN: return ELCN;
         case ELCEnumValCN: return ELCCN;
         case ILEnumValCN: return ILCN;
         case ILCEnumValCN: return ILCCN;
         case SLEnumValCN: return SLCN;
         case SLCEnumValCN: return SLCCN;
      }
      throw new NoSuchElementException("" + "LockTraceType" + ".valueOf " + val);
   }

   /**
    * Returns an array of all the enum instances.
    * @return array of enum instances
    */
   public static final  LockTraceType[] getObjects() {
      // Copy so that callers cannot modify the internal array.
      LockTraceType[] retVal = new  LockTraceType[objects.length];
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
