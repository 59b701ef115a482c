/*
 * Fixed set of four macro lock verification modes: none, warning, error and exception, with int
 * values 0 to 3. LockUtility.verifyMacroLock switches on these values. Each mode is a single
 * static instance, and instances are compared by identity. Lookups work by name, by localized name
 * or by int. readResolve maps a deserialized copy back to its constant, so identity checks still
 * hold after serialization.
 */
package mellano.epi.lock;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class MacroLockVerification implements Serializable, LocalizedEnum {
    static final long serialVersionUID = 1L;
    public final int value;
    private final String name;

    /**
     * The EnumValCN fields are compile-time constants, so using them above their declarations
     * still yields 0 to 3.
     */
    public static final MacroLockVerification noneCN = 
       new MacroLockVerification("none",MacroLockVerification.noneEnumValCN);
    public static final MacroLockVerification warningCN = 
       new MacroLockVerification("warning",MacroLockVerification.warningEnumValCN);
    public static final MacroLockVerification errorCN = 
       new MacroLockVerification("error",MacroLockVerification.errorEnumValCN);
    public static final MacroLockVerification exceptionCN = 
       new MacroLockVerification("exception",MacroLockVerification.exceptionEnumValCN);
    

    public static final int noneEnumValCN = 0;
    public static final int warningEnumValCN = 1;
    public static final int errorEnumValCN = 2;
    public static final int exceptionEnumValCN = 3;

    /**
     * Filled by the static block in declaration order. Name lookups scan it in that order, and
     * getObjects returns a copy of it.
     */
    private static final MacroLockVerification[] objects = 
       new MacroLockVerification[4];

    static {
        init();
    }

    private static void init() {
        int i=-1;
        objects[++i] = noneCN;
        objects[++i] = warningCN;
        objects[++i] = errorCN;
        objects[++i] = exceptionCN;
        
    }

    private MacroLockVerification(String name, int value) {
        this.value = value;
        this.name = name;
        
    }

    public String toString() {
        return name;
    }

    /**
     * Looks up key "MacroLockVerification_<name>". A missing or empty entry falls back to the
     * plain name, and the miss is printed when mellano.epi.DEVEL is set.
     */
    public String toString(Locale locale) {
        String packageName = "mellano.epi.lock";
        String key = "MacroLockVerification" + "_" + name;
        
        String retval = LocalizedStringMap.findString(locale, 
           packageName, key, ArrayUtil.emptyStringArrayCN);
        if (retval == null || retval.equals("")){
            if (System.getProperty("mellano.epi.DEVEL") != null)
                System.out.println("Failed to localize " + packageName +
                   ":" + key + " in Locale " + locale);
            retval = toString();
        }
        return retval;
    }   
    
    /**
     * Case-sensitive match on the plain name. An unknown name or null throws
     * NoSuchElementException.
     */
    public static final MacroLockVerification valueOf(String s) {
        MacroLockVerification[] objects = 
           MacroLockVerification.objects;
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].name.equals(s)) return objects[i];
        }
        throw new NoSuchElementException(
           "MacroLockVerification.valueOf " + s);
    }

    /**
     * Compares against each mode's localized name, so one call may do up to four lookups. A
     * missing translation matches the plain name.
     */
    public static final MacroLockVerification valueOf(String s, Locale locale) {
        MacroLockVerification[] objects = 
           MacroLockVerification.objects;
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].toString(locale).equals(s)) return objects[i];
        }
        throw new NoSuchElementException(
           "MacroLockVerification.valueOf " + s);
    }

    /**
     * Matches only 0 to 3; any other int throws NoSuchElementException.
     */
    public static final MacroLockVerification valueOf(int val) {
        switch (val) {
            case noneEnumValCN: return noneCN;
            case warningEnumValCN: return warningCN;
            case errorEnumValCN: return errorCN;
            case exceptionEnumValCN: return exceptionCN;
        }
        throw new NoSuchElementException(
           "MacroLockVerification.valueOf " + val);
    }

    /**
     * A new array each call, so changing it does not affect lookups.
     */
    public static final MacroLockVerification[] getObjects() {
        MacroLockVerification[] retVal = new 
           MacroLockVerification[objects.length];
        for (int i = 0; i < objects.length; i++) {
            retVal[i] = objects[i];
        }
        return retVal;
    }

    public int getValue() {
        return value;
    }
    /**
     * Returning the shared constant keeps identity comparisons working for deserialized values.
     */
    private Object readResolve() throws ObjectStreamException {
		return valueOf(value);
	}

}
