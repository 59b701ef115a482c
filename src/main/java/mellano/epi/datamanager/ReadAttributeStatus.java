/*
 * Fixed set of three outcomes of reading one attribute, each a single shared instance with an int
 * code from 0 to 2 and a plain name. Instances can be found by plain name, by localized display
 * name, or by code, and each lookup scans or switches over the same three entries. readResolve
 * maps a deserialized copy back to the shared instance with the same code, so comparing with ==
 * still works after serialization.
 */
package mellano.epi.datamanager;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class ReadAttributeStatus implements Serializable, LocalizedEnum {
    static final long serialVersionUID = 1L;
    public final int value;
    private final String name; 

    /**
    *
    *   The attribute was read successfully.
    *
    **/
    public static final ReadAttributeStatus successCN = new ReadAttributeStatus("success",0);

    /**
    *
    *   The attribute was read successfully, however the result was empty.
    *   For example a one-to-many relation or a one-to-one relation without a result
    *
    **/
    public static final ReadAttributeStatus emptyCN = new ReadAttributeStatus("empty",1);

    /**
    *
    *   The attribute was unmapped, so no attempt to read it was performed.
    *
    **/
    public static final ReadAttributeStatus unmappedCN = new ReadAttributeStatus("unmapped",2);

    public static final int successEnumValCN = 0;
    public static final int emptyEnumValCN = 1;
    public static final int unmappedEnumValCN = 2;
    /**
     * Lookup table in code order, so objects[i].value equals i for every entry; getObjects hands
     * out copies of it.
     */
    private static final ReadAttributeStatus[] objects;

    static {  // needed to be after the creation of object values.
        objects = new ReadAttributeStatus[3];
        init();
    }
    private static void init() {
        // Starting at -1 with pre-increment fills slots 0, 1 and 2 in the same order as the codes.
        int i = -1;
        objects[++i] = successCN;
        objects[++i] = emptyCN;
        objects[++i] = unmappedCN;
    }
    private ReadAttributeStatus(String name, int value) {
        this.value = value;
        this.name = name;
    }
    public String toString() {
        return this.name;
    }
    public String toString(Locale l) { 
        String packageName = "mellano.epi.datamanager";
        String key = "ReadAttributeStatus_" + this.name;

        // The key is the type name plus the plain name, for example "ReadAttributeStatus_empty",
        // looked up with no format arguments.
        String retval = LocalizedStringMap.findString(l,packageName,key,ArrayUtil.emptyStringArrayCN);

        // A null or empty localized string falls back to the plain name. When the mellano.epi.DEVEL
        // system property is set, the miss is also printed.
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
     * Exact, case-sensitive match on the plain name, for example "unmapped" gives unmappedCN; an
     * unknown name, or null, ends in NoSuchElementException.
     */
    public static ReadAttributeStatus  valueOf(String s) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].name.equals(s)) {
                return objects[i];
             }
        }
        throw new NoSuchElementException("ReadAttributeStatus.valueOf " +  s);
    }
    /**
     * Compares against each instance's localized text, so for a locale without translations the
     * plain names match; if two translations were equal the first in code order wins.
     */
    public static ReadAttributeStatus  valueOf(String s, Locale l) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].toString(l).equals(s)) {
                return objects[i];
             }
        }
        throw new NoSuchElementException("ReadAttributeStatus.valueOf " +  s);
    }
   /**
    * Code to instance, for example 1 gives emptyCN; any value outside 0 to 2 throws
    * NoSuchElementException.
    */
   public static ReadAttributeStatus valueOf(int val) {
        switch (val) {
                case successEnumValCN:
                    return successCN;
                case emptyEnumValCN:
                    return emptyCN;
                case unmappedEnumValCN:
                    return unmappedCN;
            default: throw new NoSuchElementException("ReadAttributeStatus.valueOf " +  val);
        }
    }
    /**
     * A fresh array on each call, so a caller changing it cannot change the lookup table.
     */
    public final static ReadAttributeStatus[] getObjects() { 
        ReadAttributeStatus[] retVal = new ReadAttributeStatus[objects.length];
        for (int i=0; i<objects.length; i++) {
            retVal[i] = objects[i] ;
        } 
        return retVal;
    }
    public int getValue() {
        return value;
    }
    /**
     * An unknown code in the stream makes deserialization fail with NoSuchElementException.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(this.value);
    }

}
