/*
 * Two-valued enumeration of the sides a mapping works on, intermediate with code 0 and biz with
 * code 1, each a single shared instance. Instances are found by plain name, by localized name or
 * by code. readResolve swaps a deserialized copy for the shared instance with the same code, so ==
 * comparisons stay valid.
 */
package mellano.epi.datamanager;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class Side implements Serializable, LocalizedEnum {
    static final long serialVersionUID = -1673051793637276201L;
    public final int value;
    private final String name; 
    public static final Side intermediateCN = new Side("intermediate",0);
    public static final Side bizCN = new Side("biz",1);
    public static final int intermediateEnumValCN = 0;
    public static final int bizEnumValCN = 1;
    /**
     * Holds the instances in code order, so objects[i].value equals i.
     */
    private static final Side[] objects;

    static {  // needed to be after the creation of object values.
        objects = new Side[2];
        init();
    }
    private static void init() {
        int i = -1;
        objects[++i] = intermediateCN;
        objects[++i] = bizCN;
    }
    private Side(String name, int value) {
        this.value = value;
        this.name = name;
    }
    public String toString() {
        return this.name;
    }
    public String toString(Locale l) { 
        String packageName = "mellano.epi.datamanager";
        String key = "Side_" + this.name;

        // The key is "Side_" plus the plain name, for example "Side_biz".
        String retval = LocalizedStringMap.findString(l,packageName,key,ArrayUtil.emptyStringArrayCN);

        // A null or empty localization falls back to the plain name. The miss is printed only when
        // mellano.epi.DEVEL is set.
        if ((retval == null) || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null)
                System.out.println("Failed to localize " + 
                   packageName  + ":" + key +
                  " in Locale " + l);
            retval = toString();
        }
        return retval;
    }
    /**
     * Case-sensitive match on the plain name; "biz" gives bizCN, anything else throws
     * NoSuchElementException.
     */
    public static Side  valueOf(String s) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].name.equals(s)) {
                return objects[i];
             }
        }
        throw new NoSuchElementException("Side.valueOf " +  s);
    }
    /**
     * Matches the localized text of each side; without a translation this falls back to the plain
     * name.
     */
    public static Side  valueOf(String s, Locale l) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].toString(l).equals(s)) {
                return objects[i];
             }
        }
        throw new NoSuchElementException("Side.valueOf " +  s);
    }
   /**
    * 0 gives intermediateCN, 1 gives bizCN, any other code throws.
    */
   public static Side valueOf(int val) {
        switch (val) {
                case intermediateEnumValCN:
                    return intermediateCN;
                case bizEnumValCN:
                    return bizCN;
            default: throw new NoSuchElementException("Side.valueOf " +  val);
        }
    }
    /**
     * Returns a copy so the internal table cannot be altered.
     */
    public final static Side[] getObjects() { 
        Side[] retVal = new Side[objects.length];
        for (int i=0; i<objects.length; i++) {
            retVal[i] = objects[i] ;
        } 
        return retVal;
    }
    public int getValue() {
        return value;
    }
    /**
     * A stream holding a code other than 0 or 1 fails here with NoSuchElementException.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(this.value);
    }

}
