/*
 * Defines the four fixed session states as shared constants, each pairing an internal name with an
 * int code from 0 to 3. Lookups go through a static array filled in code order, by plain name, by
 * localized text or by code. Deserialization maps each copy back to its constant, so identity
 * comparison keeps working. Localized text comes from a string map keyed by the class name and the
 * state name, and falls back to the plain name.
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
 * Typesafe enum for session status.
 */
public final class SessionStatus implements Serializable, LocalizedEnum {
    
    static final long serialVersionUID = 1694423577146067613L;
    
    /**
     * The int code of this state; it equals the state's index in objects and the matching
     * EnumValCN constant.
     */
    public final int value;
    
    private final String name;
    
    public static final SessionStatus activeCN = new SessionStatus("active", 0);
    
    public static final SessionStatus interruptedCN = new SessionStatus("interrupted", 1);
    
    public static final SessionStatus terminatingCN = new SessionStatus("terminating", 2);
    
    public static final SessionStatus terminatedCN = new SessionStatus("terminated", 3);
    
    /**
     * Compile-time constants so that valueOf(int) can use them as switch labels; each must stay
     * equal to the value passed to the constructor above.
     */
    public static final int activeEnumValCN = 0;
    
    public static final int interruptedEnumValCN = 1;
    
    public static final int terminatingEnumValCN = 2;
    
    public static final int terminatedEnumValCN = 3;
    
    /**
     * Declared after the constants, so the constants already exist when the static block runs and
     * init() stores no nulls.
     */
    private static final SessionStatus[] objects = new SessionStatus[4];
    static {
        init();
    }
    
    /**
     * Fills slots 0 to 3 in code order, so objects[i].value equals i for every entry.
     */
    private static void init() {
        int i = -1;
        objects[++i] = activeCN;
        objects[++i] = interruptedCN;
        objects[++i] = terminatingCN;
        objects[++i] = terminatedCN;
    }
    
    private SessionStatus(String name, int value) {
        this.value = value;
        this.name = name;
    }
    
    public String toString() {
        return this.name;
    }
    
    
    public String toString(Locale l) {
        final String packageName = "mellano.epi.session";
        final String key = "SessionStatus_" + this.name;
        // For activeCN the key is "SessionStatus_active"; a missing or empty result falls back to
        // the plain name, so this never returns null.
        String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
        if( retval == null || retval.equals("") ) {
            if ( System.getProperty("mellano.epi.DEVEL") != null ) System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            retval = toString();
        }
        return retval;
    }
    
    
    /**
     * Matches the unlocalized name exactly and case-sensitively; an unknown name, including null,
     * ends in NoSuchElementException.
     */
    public static SessionStatus valueOf(String name) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].name.equals(name)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("SessionStatus.valueOf " + name);
    }
    
    /**
     * Compares against each state's text in the given locale, so it reverses toString(Locale) for
     * that same locale.
     */
    public static SessionStatus valueOf(String name, Locale l) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].toString(l).equals(name)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("SessionStatus.valueOf " + name);
    }
    
    /**
     * For example, 2 gives terminatingCN, while 4 or -1 throws NoSuchElementException.
     */
    public static SessionStatus valueOf(int val) {
        switch (val) {
            case activeEnumValCN: 
                return activeCN;
            case interruptedEnumValCN: 
                return interruptedCN;
            case terminatingEnumValCN: 
                return terminatingCN;
            case terminatedEnumValCN: 
                return terminatedCN;
            default: 
                throw new NoSuchElementException("SessionStatus.valueOf " + val);
        }
    }
    
    /**
     * Builds a new array on each call, so callers cannot alter the lookup table.
     */
    public static final SessionStatus[] getObjects() {
        SessionStatus[] retVal = new SessionStatus[objects.length];
        for (int i=0; i<objects.length; i++) {
            retVal[i] = objects[i];
        }
        return retVal;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * Swaps each deserialized copy for the shared constant with the same code, so == comparisons
     * stay valid.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(this.value);
    }
}
