/*
 * Defines the three policies for interrupting a session as shared constants, each pairing an
 * internal name with an int code from 0 to 2. A static array filled in code order backs lookup by
 * plain name, by localized text or by code. Deserialization returns the shared constant, so
 * policies can be compared by identity. Display text is looked up under a key built from the class
 * name and the policy name, falling back to that name.
 */
package mellano.epi.session;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Typesafe enum for the policy to interrupt session.
 */
public final class ThreadInterruptionPolicy implements Serializable, LocalizedEnum {
    
    static final long serialVersionUID = 1L;
    
    /**
     * The int code of this policy; it equals the policy's index in objects and the matching
     * EnumValCN constant.
     */
    public final int value;
    
    private final String name;
    
    public static final ThreadInterruptionPolicy interruptCN = new ThreadInterruptionPolicy("interrupt", 0);
    
    public static final ThreadInterruptionPolicy safeCN = new ThreadInterruptionPolicy("safe", 1);
    
    public static final ThreadInterruptionPolicy disabledCN = new ThreadInterruptionPolicy("disabled", 2);
    
    /**
     * Compile-time constants used as switch labels in valueOf(int); they must equal the codes
     * given to the constructor above.
     */
    public static final int interruptEnumValCN = 0;
    
    public static final int safeEnumValCN = 1;
    
    public static final int disabledEnumValCN = 2;
    
    /**
     * Sized for the three constants and declared after them, so init() finds them already built.
     */
    private static final ThreadInterruptionPolicy[] objects = new ThreadInterruptionPolicy[3];
    static {
        init();
    }
    
    /**
     * Places the constants at indexes 0 to 2 in code order, so objects[i].value equals i.
     */
    private static void init() {
        int i = -1;
        objects[++i] = interruptCN;
        objects[++i] = safeCN;
        objects[++i] = disabledCN;
    }
    
    private ThreadInterruptionPolicy(String name, int value) {
        this.value = value;
        this.name = name;
    }
    
    public String toString() {
        return this.name;
    }
    
    
    public String toString(Locale l) {
        final String packageName = "mellano.epi.session";
        final String key = "ThreadInterruptionPolicy_" + this.name;
        // For safeCN the key is "ThreadInterruptionPolicy_safe"; an empty or missing entry falls
        // back to the plain name.
        String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
        if( retval == null || retval.equals("") ) {
            if ( System.getProperty("mellano.epi.DEVEL") != null ) System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            retval = toString();
        }
        return retval;
    }
    
    
    /**
     * Exact, case-sensitive match on the unlocalized name; any other string, including null,
     * throws NoSuchElementException.
     */
    public static ThreadInterruptionPolicy valueOf(String name) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].name.equals(name)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("ThreadInterruptionPolicy.valueOf " + name);
    }
    
    /**
     * Reverses toString(Locale) for the same locale by comparing each policy's localized text.
     */
    public static ThreadInterruptionPolicy valueOf(String name, Locale l) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].toString(l).equals(name)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("ThreadInterruptionPolicy.valueOf " + name);
    }
    
    /**
     * For example, 1 gives safeCN, while 3 throws NoSuchElementException.
     */
    public static ThreadInterruptionPolicy valueOf(int val) {
        switch (val) {
            case interruptEnumValCN: 
                return interruptCN;
            case safeEnumValCN: 
                return safeCN;
            case disabledEnumValCN: 
                return disabledCN;
            default: 
                throw new NoSuchElementException("ThreadInterruptionPolicy.valueOf " + val);
        }
    }
    
    /**
     * Copies the table on each call, so callers cannot change the shared array.
     */
    public static final ThreadInterruptionPolicy[] getObjects() {
        ThreadInterruptionPolicy[] retVal = new ThreadInterruptionPolicy[objects.length];
        for (int i=0; i<objects.length; i++) {
            retVal[i] = objects[i];
        }
        return retVal;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * Maps a deserialized instance back to the shared constant with the same code, keeping ==
     * comparisons valid.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(this.value);
    }
}
