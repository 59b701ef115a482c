/*
 * Defines the four kinds of session as shared constants, each pairing an internal name with an int
 * code from 0 to 3. A static array filled in code order backs lookup by plain name, by localized
 * text or by code. Deserialization resolves each copy back to its constant, so instances can be
 * compared by identity. Display text comes from a string map under a key built from the class name
 * and the type name, with the plain name as fallback.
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
 * Typesafe enum for session type.
 */
public final class SessionType implements Serializable, LocalizedEnum {
    
    static final long serialVersionUID = 2076552478515758678L;
    
    /**
     * The int code of this type; it equals the type's index in objects and the matching EnumValCN
     * constant.
     */
    public final int value;
    
    private final String name;
    
    public static final SessionType statelessCN = new SessionType("stateless", 0);
    
    public static final SessionType statefulCN = new SessionType("stateful", 1);
    
    public static final SessionType messageDrivenCN = new SessionType("messageDriven", 2);
    
    public static final SessionType standaloneCN = new SessionType("standalone", 3);
    
    /**
     * Compile-time constants so that valueOf(int) can use them as switch labels; they must match
     * the codes given to the constructor above.
     */
    public static final int statelessEnumValCN = 0;
    
    public static final int statefulEnumValCN = 1;
    
    public static final int messageDrivenEnumValCN = 2;
    
    public static final int standaloneEnumValCN = 3;
    
    /**
     * Placed after the constants, so they are already built when the static block calls init().
     */
    private static final SessionType[] objects = new SessionType[4];
    static {
        init();
    }
    
    /**
     * Stores the constants at indexes 0 to 3 in code order, so objects[i].value equals i.
     */
    private static void init() {
        int i = -1;
        objects[++i] = statelessCN;
        objects[++i] = statefulCN;
        objects[++i] = messageDrivenCN;
        objects[++i] = standaloneCN;
    }
    
    private SessionType(String name, int value) {
        this.value = value;
        this.name = name;
    }
    
    public String toString() {
        return this.name;
    }
    
    
    public String toString(Locale l) {
        final String packageName = "mellano.epi.session";
        final String key = "SessionType_" + this.name;
        // For statefulCN the key is "SessionType_stateful"; a null or empty lookup result falls
        // back to the plain name.
        String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
        
        if( retval == null || retval.equals("") ) {
            if ( System.getProperty("mellano.epi.DEVEL") != null ) System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            retval = toString();
        }
        return retval;
    }
    
    
    /**
     * Exact, case-sensitive match on the unlocalized name; anything else, including null, throws
     * NoSuchElementException.
     */
    public static SessionType valueOf(String name) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].name.equals(name)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("SessionType.valueOf " + name);
    }
    
    /**
     * Matches the text that toString(Locale) yields for the same locale, so a localized label maps
     * back to its constant.
     */
    public static SessionType valueOf(String name, Locale l) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].toString(l).equals(name)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("SessionType.valueOf " + name);
    }
    
    /**
     * For example, 3 gives standaloneCN, while 4 throws NoSuchElementException.
     */
    public static SessionType valueOf(int val) {
        switch (val) {
            case statelessEnumValCN: 
                return statelessCN;
            case statefulEnumValCN: 
                return statefulCN;
            case messageDrivenEnumValCN: 
                return messageDrivenCN;
            case standaloneEnumValCN: 
                return standaloneCN;
            default: 
                throw new NoSuchElementException("SessionType.valueOf " + val);
        }
    }
    
    /**
     * Returns a fresh copy on each call, so the internal table cannot be changed through it.
     */
    public static final SessionType[] getObjects() {
        SessionType[] retVal = new SessionType[objects.length];
        for (int i=0; i<objects.length; i++) {
            retVal[i] = objects[i];
        }
        return retVal;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * Resolves each deserialized instance to the shared constant with the same code, so ==
     * comparisons keep holding.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(this.value);
    }
}
