package mellano.epi.calendar;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Type-safe enumeration: the private constructor means only the five constants below exist, so
 * instances may be compared with ==.
 */
public final class DayStatus implements Serializable, LocalizedEnum {
      static final long serialVersionUID = -700885539339475581L;

      /**
       * The value of the enum.
       * @serial
       */
      public final int value;

      /**
       * The name of the enum.
       * @serial
       */
      private final String name; 

      // Enum constants (default locale)

      /**
       * Undefined date
       */
      public static final DayStatus emptyDayCN = new DayStatus("emptyDay", 0);

      /**
       * Weekend day
       */
      public static final DayStatus weekendCN = new DayStatus("weekend", 1);

      /**
       * Holiday date
       */
      public static final DayStatus holidayCN = new DayStatus("holiday", 2);

      /**
       * Full business date
       */
      public static final DayStatus bizDayCN = new DayStatus("bizDay", 3);

      /**
       * Half business date (first or second half)
       */
      public static final DayStatus halfBizDayCN = new DayStatus("halfBizDay", 4);

      /**
       * Undefined date constant.
       */
      public static final int emptyDayEnumValCN = 0;

      /**
       * Weekend day constant.
       */
      public static final int weekendEnumValCN = 1;

      /**
       * Holiday date constant.
       */
      public static final int holidayEnumValCN = 2;

      /**
       * Full business date constant.
       */
      public static final int bizDayEnumValCN = 3;

      /**
       * Half business date (first or second half) constant.
       */
      public static final int halfBizDayEnumValCN = 4;

      /**
       * Slot i holds the constant whose value is i; valueOf(String) and getObjects() read this
       * table in value order.
       */
      private static final DayStatus objects[] = new DayStatus[5];

      static {
        init();
      }

      private static void init() {
        // Starts at -1 so the first pre-increment stores at slot 0; the store order must follow
        // the values 0 to 4.
        int i = -1;

        objects[++i] = emptyDayCN;

        objects[++i] = weekendCN;

        objects[++i] = holidayCN;

        objects[++i] = bizDayCN;

        objects[++i] = halfBizDayCN;
      }

      private DayStatus(String name, int value) {
        this.value = value;
        this.name = name;
      }

      /**
       * Returns the symbolic name of the object
       *
       * @return the symbolic name of the object
       */
      public String toString() {
        return name;
      }

      /**
       * Returns localized symbolic name for the object
       *
       * @param l - Locale
       * @return the symbolic name for the object for the specified locale
       */
      public String toString(Locale l) {
        String packageName = "mellano.epi.calendar";
        String key = "DayStatus_" + name;

        // retrieve string from LocalizedStringMap
        //
        String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);

        // A missing or empty localized string falls back to the internal name, so this method
        // never returns an empty localization.
        if ((retval == null) || retval.equals("")) {
          // The diagnostic is printed whenever the property is set, whatever its value.
          if (System.getProperty("mellano.epi.DEVEL") != null) {
            System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
          }

          // failed to localize text, use default
          //
          retval = toString();
        }

        return retval;
      }

      /**
       * Resolves an object by its internal name.
       *
       * @param s - name of the object 
       * @return instance of the object
       */
      public static DayStatus valueOf(String s) {
        int num = objects.length;
    
        for (int i = 0; i < num; i++) {
          // The match is exact and case-sensitive; a null name matches nothing and ends in
          // NoSuchElementException.
          if (objects[i].name.equals(s)) {
            return objects[i];
          }
        }
    
        throw new NoSuchElementException("DayStatus.valueOf " + s);
      }    
      /**
       * Resolves a localized object name within the specified locale.
       *
       * @param s - localized name of the object 
       * @param l - Locale
       * @return instance of the object
       */
      public static DayStatus valueOf(String s, Locale l) {
        int num = objects.length;
    
        for (int i = 0; i < num; i++) {
          // If two constants localize to the same text, the one with the lower value wins.
          if (objects[i].toString(l).equals(s)) {
            return objects[i];
          }
        }
    
        throw new NoSuchElementException("DayStatus.valueOf " + s);
      }    

      /**
       * Resolves an object value to a object.
       *
       * @param val - internal value of the object 
       * @return instance of the object
       */
      public static DayStatus valueOf(int val) {
        // Case labels must be compile-time constants, so these int constants must stay equal to
        // the values passed to the constructors.
        switch (val) {
          case emptyDayEnumValCN:
            return emptyDayCN;
          case weekendEnumValCN:
            return weekendCN;
          case holidayEnumValCN:
            return holidayCN;
          case bizDayEnumValCN:
            return bizDayCN;
          case halfBizDayEnumValCN:
            return halfBizDayCN;
          default:
            throw new NoSuchElementException("DayStatus.valueOf " + val);
        }
      }
          
      /**
       * Returns all values for the object.
       *
       * @return array of all values for the object
       */
      public static final DayStatus[] getObjects() {
        // Returns a fresh array, so callers cannot replace entries in the shared table.
        DayStatus retVal[] = new DayStatus[objects.length];
        for (int i = 0; i < objects.length; i++) {
          retVal[i] = objects[i];
        }
        return retVal;
      }

      /**
       * Returns internal value of the object.
       *
       * @return internal value of the object
       */
      public int getValue() {
        return value;
      }

      /**
       * Swaps a deserialized copy for the matching constant so == still holds; a stream value
       * outside 0 to 4 makes deserialization fail with NoSuchElementException.
       */
      private Object readResolve()
        throws ObjectStreamException
      {
        return valueOf(value);
      }
}
