package mellano.epi.session.tracking;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Enumerator for SessionTracking DataManager
 */    
public final class DataManagerTraceType implements Serializable, LocalizedEnum {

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
    * DataManagerTraceType NOCN
    */   
   public static final  DataManagerTraceType NOCN = new  DataManagerTraceType("NO",411);
   /**
    * DataManagerTraceType UOCN
    */   
   public static final  DataManagerTraceType UOCN = new  DataManagerTraceType("UO",421);
   /**
    * DataManagerTraceType DOCN
    */   
   public static final  DataManagerTraceType DOCN = new  DataManagerTraceType("DO",431);
   /**
    * DataManagerTraceType IOCN
    */   
   public static final  DataManagerTraceType IOCN = new  DataManagerTraceType("IO",441);
   /**
    * DataManagerTraceType ROCN
    */   
   public static final  DataManagerTraceType ROCN = new  DataManagerTraceType("RO",451);
   /**
    * NO EnumVal
    */   
   public static final int NOEnumValCN = 411;
   /**
    * UO EnumVal
    */   
   public static final int UOEnumValCN = 421;
   /**
    * DO EnumVal
    */   
   public static final int DOEnumValCN = 431;
   /**
    * IO EnumVal
    */   
   public static final int IOEnumValCN = 441;
   /**
    * RO EnumVal
    */   
   public static final int ROEnumValCN = 451;

   //----------------------------------------------------------------------------
   private static final  DataManagerTraceType[] objects = new  DataManagerTraceType[5];
   static {
      // Static initializers run in textual order, so the five constants above already exist here;
      // moved above them, init() would store nulls.
      init();
   }

   private static void init() {
      // Starting at -1 makes the pre-increments fill slots 0 to 4. The array length of 5 must
      // equal the number of assignments, or class initialization fails or a null slot breaks the
      // lookups.
      int i=-1;
      objects[++i] = DataManagerTraceType.NOCN;
      objects[++i] = DataManagerTraceType.UOCN;
      objects[++i] = DataManagerTraceType.DOCN;
      objects[++i] = DataManagerTraceType.IOCN;
      objects[++i] = DataManagerTraceType.ROCN;
   }

   /**
    * Private, so these five constants are the only instances and can be compared with ==.
    */
   private  DataManagerTraceType(String name,int value) {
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
      // For example, "DataManagerTraceType_NO" for NOCN.
      final String key         = "DataManagerTraceType_" + name;
      final String[] subst     = ArrayUtil.emptyStringArrayCN;

      String retval = LocalizedStringMap.findString(l,packageName,key,subst);

      // A missing or empty translation falls back to the raw name, so NOCN yields "NO".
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
   public static  DataManagerTraceType valueOf(String s) {
      for (int i=0,num=objects.length; i<num; i++) {
         // Exact, case-sensitive match on the raw name; null or unknown input ends in
         // NoSuchElementException.
         if (objects[i].name.equals(s)) {
            return objects[i];
         }
      }
      throw new NoSuchElementException("" + "DataManagerTraceType" + ".valueOf " + s);
   }

   /**
    * Returns the enum instance with the given name in given locale.
    * @param l the locale to translate to
    * @return the enum instance with the given localized name
    */
   public static  DataManagerTraceType valueOf(String s, Locale l) {
      for (int i=0,num=objects.length; i<num; i++) {
         // Matches the text toString(l) produces, so an untranslated constant is found by its raw
         // name. Every call performs one lookup per constant.
         if (objects[i].toString(l).equals(s)) {
            return objects[i];
         }
      }
      throw new NoSuchElementException( "" + "DataManagerTraceType" + ".valueOf " + s);
   }

   /**
    * Returns the enum instance with the given int value.
    * @return the enum instance with the given value
    */
   public static  DataManagerTraceType valueOf(int val) {
      // Only 411, 421, 431, 441 and 451 are accepted.
      switch (val) {
         case NOEnumValCN: return NOCN;
         case UOEnumValCN: return UOCN;
         case DOEnumValCN: return DOCN;
         case IOEnumValCN: return IOCN;
         case ROEnumValCN: return ROCN;
      }
      throw new NoSuchElementException("" + "DataManagerTraceType" + ".valueOf " + val);
   }

   /**
    * Returns an array of all the enum instances.
    * @return array of enum instances
    */
   public static final  DataManagerTraceType[] getObjects() {
      // Copy so that callers cannot modify the internal array.
      DataManagerTraceType[] retVal = new  DataManagerTraceType[objects.length];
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
