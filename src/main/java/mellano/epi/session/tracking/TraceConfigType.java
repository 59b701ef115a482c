package mellano.epi.session.tracking;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Enumerator for SessionTracking
 */    
public final class TraceConfigType implements Serializable, LocalizedEnum {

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
    * TraceConfigType LifeCycleSessionCN
    */   
   public static final  TraceConfigType LifeCycleSessionCN = new  TraceConfigType("LifeCycleSession",100);
   /**
    * TraceConfigType LifeCycleTransactionCN
    */   
   public static final  TraceConfigType LifeCycleTransactionCN = new  TraceConfigType("LifeCycleTransaction",200);
   /**
    * TraceConfigType LifeCycleAllLocksCN
    */   
   public static final  TraceConfigType LifeCycleAllLocksCN = new  TraceConfigType("LifeCycleAllLocks",300);
   /**
    * TraceConfigType LifeCycleExplicitLockCN
    */   
   public static final  TraceConfigType LifeCycleExplicitLockCN = new  TraceConfigType("LifeCycleExplicitLock",310);
   /**
    * TraceConfigType LifeCycleExplicitLockCollCN
    */   
   public static final  TraceConfigType LifeCycleExplicitLockCollCN = new  TraceConfigType("LifeCycleExplicitLockColl",315);
   /**
    * TraceConfigType LifeCycleImplicitLockCN
    */   
   public static final  TraceConfigType LifeCycleImplicitLockCN = new  TraceConfigType("LifeCycleImplicitLock",320);
   /**
    * TraceConfigType LifeCycleImplicitLockCollCN
    */   
   public static final  TraceConfigType LifeCycleImplicitLockCollCN = new  TraceConfigType("LifeCycleImplicitLockColl",325);
   /**
    * TraceConfigType LifeCycleSharedLockCN
    */   
   public static final  TraceConfigType LifeCycleSharedLockCN = new  TraceConfigType("LifeCycleSharedLock",330);
   /**
    * TraceConfigType LifeCycleSharedLockCollCN
    */   
   public static final  TraceConfigType LifeCycleSharedLockCollCN = new  TraceConfigType("LifeCycleSharedLockColl",335);
   /**
    * TraceConfigType LifeCycleDataManagerCN
    */   
   public static final  TraceConfigType LifeCycleDataManagerCN = new  TraceConfigType("LifeCycleDataManager",400);
   /**
    * TraceConfigType DataManagerNOCN
    */   
   public static final  TraceConfigType DataManagerNOCN = new  TraceConfigType("DataManagerNO",410);
   /**
    * TraceConfigType DataManagerUOCN
    */   
   public static final  TraceConfigType DataManagerUOCN = new  TraceConfigType("DataManagerUO",420);
   /**
    * TraceConfigType DataManagerDOCN
    */   
   public static final  TraceConfigType DataManagerDOCN = new  TraceConfigType("DataManagerDO",430);
   /**
    * TraceConfigType DataManagerIOCN
    */   
   public static final  TraceConfigType DataManagerIOCN = new  TraceConfigType("DataManagerIO",440);
   /**
    * TraceConfigType DataManagerROCN
    */   
   public static final  TraceConfigType DataManagerROCN = new  TraceConfigType("DataManagerRO",450);
   /**
    * Top level EnumVal
    */   
   public static final int LifeCycleSessionEnumValCN = 100;
   /**
    * Top level EnumVal
    */   
   public static final int LifeCycleTransactionEnumValCN = 200;
   /**
    * Top level EnumVal
    */   
   public static final int LifeCycleAllLocksEnumValCN = 300;
   /**
    * second level EnumVal
    */   
   public static final int LifeCycleExplicitLockEnumValCN = 310;
   /**
    * second level EnumVal
    */   
   public static final int LifeCycleExplicitLockCollEnumValCN = 315;
   /**
    * second level EnumVal
    */   
   public static final int LifeCycleImplicitLockEnumValCN = 320;
   /**
    * second level EnumVal
    */   
   public static final int LifeCycleImplicitLockCollEnumValCN = 325;
   /**
    * second level EnumVal
    */   
   public static final int LifeCycleSharedLockEnumValCN = 330;
   /**
    * second level EnumVal
    */   
   public static final int LifeCycleSharedLockCollEnumValCN = 335;
   /**
    * second level EnumVal
    */   
   public static final int LifeCycleDataManagerEnumValCN = 400;
   /**
    * Third level EnumVal
    */   
   public static final int DataManagerNOEnumValCN = 410;
   /**
    * Third level EnumVal
    */   
   public static final int DataManagerUOEnumValCN = 420;
   /**
    * Third level EnumVal
    */   
   public static final int DataManagerDOEnumValCN = 430;
   /**
    * Third level EnumVal
    */   
   public static final int DataManagerIOEnumValCN = 440;
   /**
    * Third level EnumVal
    */   
   public static final int DataManagerROEnumValCN = 450;

   //----------------------------------------------------------------------------
   private static final  TraceConfigType[] objects = new  TraceConfigType[15];
   static {
      // Static initializers run in textual order, so all fifteen constants above already exist
      // here; moved above them, init() would store nulls.
      init();
   }

   private static void init() {
      // Starting at -1 makes the pre-increments fill slots 0 to 14. The array length of 15 must
      // equal the number of assignments, or class initialization fails or a null slot breaks the
      // lookups.
      int i=-1;
      // This order is the order getObjects() returns and the valueOf lookups search; it runs by
      // ascending value.
      objects[++i] = TraceConfigType.LifeCycleSessionCN;
      objects[++i] = TraceConfigType.LifeCycleTransactionCN;
      objects[++i] = TraceConfigType.LifeCycleAllLocksCN;
      objects[++i] = TraceConfigType.LifeCycleExplicitLockCN;
      objects[++i] = TraceConfigType.LifeCycleExplicitLockCollCN;
      objects[++i] = TraceConfigType.LifeCycleImplicitLockCN;
      objects[++i] = TraceConfigType.LifeCycleImplicitLockCollCN;
      objects[++i] = TraceConfigType.LifeCycleSharedLockCN;
      objects[++i] = TraceConfigType.LifeCycleSharedLockCollCN;
      objects[++i] = TraceConfigType.LifeCycleDataManagerCN;
      objects[++i] = TraceConfigType.DataManagerNOCN;
      objects[++i] = TraceConfigType.DataManagerUOCN;
      objects[++i] = TraceConfigType.DataManagerDOCN;
      objects[++i] = TraceConfigType.DataManagerIOCN;
      objects[++i] = TraceConfigType.DataManagerROCN;
   }

   /**
    * Private, so these fifteen constants are the only instances and can be compared with ==.
    */
   private  TraceConfigType(String name,int value) {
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
      // For example, "TraceConfigType_DataManagerNO" for DataManagerNOCN.
      final String key         = "TraceConfigType_" + name;
      final String[] subst     = ArrayUtil.emptyStringArrayCN;

      String retval = LocalizedStringMap.findString(l,packageName,key,subst);

      // A missing or empty translation falls back to the raw name, so LifeCycleSessionCN yields
      // "LifeCycleSession".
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
   public static  TraceConfigType valueOf(String s) {
      for (int i=0,num=objects.length; i<num; i++) {
         // Exact, case-sensitive match on the raw name; null or unknown input ends in
         // NoSuchElementException.
         if (objects[i].name.equals(s)) {
            return objects[i];
         }
      }
      throw new NoSuchElementException("" + "TraceConfigType" + ".valueOf " + s);
   }

   /**
    * Returns the enum instance with the given name in given locale.
    * @param l the locale to translate to
    * @return the enum instance with the given localized name
    */
   public static  TraceConfigType valueOf(String s, Locale l) {
      for (int i=0,num=objects.length; i<num; i++) {
         // Matches the text toString(l) produces, so an untranslated constant is found by its raw
         // name. Every call performs up to fifteen lookups.
         if (objects[i].toString(l).equals(s)) {
            return objects[i];
         }
      }
      throw new NoSuchElementException( "" + "TraceConfigType" + ".valueOf " + s);
   }

   /**
    * Returns the enum instance with the given int value.
    * @return the enum instance with the given value
    */
   public static  TraceConfigType valueOf(int val) {
      // Values group by hundreds: 100 is session, 200 transaction, 300 all locks, and 310 to 335
      // the single lock kinds. 400 is the data manager, with 410 to 450 for its kinds. A value
      // ending in 5 is the collection form of the one five below it, e.g. 315 for 310. The values
      // in LockTraceType, DataManagerTraceType and SessionTraceType sit one or two above the
      // matching entry here, e.g. EL 311 against 310, NO 411 against 410, SB 101 and SE 102
      // against 100.
      switch (val) {
         case LifeCycleSessionEnumValCN: return LifeCycleSessionCN;
         case LifeCycleTransactionEnumValCN: return LifeCycleTransactionCN;
         case LifeCycleAllLocksEnumValCN: return LifeCycleAllLocksCN;
         case LifeCycleExplicitLockEnumValCN: return LifeCycleExplicitLockCN;
         case LifeCycleExplicitLockCollEnumValCN: return LifeCycleExplicitLockCollCN;
         case LifeCycleImplicitLockEnumValCN: return LifeCycleImplicitLockCN;
         case LifeCycleImplicitLockCollEnumValCN: return LifeCycleImplicitLockCollCN;
         case LifeCycleSharedLockEnumValCN: return LifeCycleSharedLockCN;
         case LifeCycleSharedLockCollEnumValCN: return LifeCycleSharedLockCollCN;
         case LifeCycleDataManagerEnumValCN: return LifeCycleDataManagerCN;
         case DataManagerNOEnumValCN: return DataManagerNOCN;
         case DataManagerUOEnumValCN: return DataManagerUOCN;
         case DataManagerDOEnumValCN: return DataManagerDOCN;
         case DataManagerIOEnumValCN: return DataManagerIOCN;
         case DataManagerROEnumValCN: return DataManagerROCN;
      }
      throw new NoSuchElementException("" + "TraceConfigType" + ".valueOf " + val);
   }

   /**
    * Returns an array of all the enum instances.
    * @return array of enum instances
    */
   public static final  TraceConfigType[] getObjects() {
      // Copy so that callers cannot modify the internal array.
      TraceConfigType[] retVal = new  TraceConfigType[objects.length];
      // Copies only the references; the elements are the shared constants.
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
