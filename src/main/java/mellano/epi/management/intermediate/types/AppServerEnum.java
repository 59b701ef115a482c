/*
 * Defines eleven fixed AppServerEnum singletons, each pairing a name string with an int code from
 * 0 to 10. The static fields create the instances, and a static block then copies them into the
 * private objects array. Lookups go by name through that array or by code through a switch.
 * Deserialization maps back to the same singletons, so instances can be compared with ==.
 */
package mellano.epi.management.intermediate.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class AppServerEnum
        implements Serializable, mellano.epi.reflect.Enum {
    static final long serialVersionUID = 84292279139145302L;
    /**
     * These int codes are compile-time constants, so valueOf(int) can use them as case labels;
     * each also equals its instance's index in objects.
     */
    public static final int GenericEnumValCN = 0; 
public static final int jboss_2_4_3EnumValCN = 1; 
public static final int jboss_3_0_6EnumValCN = 2; 
public static final int weblogic_8EnumValCN = 3; 
public static final int weblogic_10EnumValCN = 4; 
public static final int websphere_5EnumValCN = 5; 
public static final int websphere_5eeEnumValCN = 6; 
public static final int websphere_6EnumValCN = 7; 
public static final int websphere_6_1EnumValCN = 8; 
public static final int websphere_7EnumValCN = 9; 
public static final int badValueEnumValCN = 10;

    public final int value; // the enum value

    /**
     * valueOf(String) matches this exactly and case-sensitively, so "generic" does not find
     * GenericCN.
     */
    private final String name; // the enum name

// Method to init the enum objects:
// .................................
    private static void init() {
       // Starting at -1 with pre-increment puts the first entry at index 0; the assignments follow
       // the codes, so objects[v].value == v.
       int i = -1;
objects[++i] = GenericCN;
objects[++i] = jboss_2_4_3CN;
objects[++i] = jboss_3_0_6CN;
objects[++i] = weblogic_8CN;
objects[++i] = weblogic_10CN;
objects[++i] = websphere_5CN;
objects[++i] = websphere_5eeCN;
objects[++i] = websphere_6CN;
objects[++i] = websphere_6_1CN;
objects[++i] = websphere_7CN;
objects[++i] = badValueCN;
    }

    // declare the variables for the objects:
    // ......................................
public static final AppServerEnum GenericCN =
                    new AppServerEnum("Generic", GenericEnumValCN);
public static final AppServerEnum jboss_2_4_3CN =
                    new AppServerEnum("jboss_2_4_3", jboss_2_4_3EnumValCN);
public static final AppServerEnum jboss_3_0_6CN =
                    new AppServerEnum("jboss_3_0_6", jboss_3_0_6EnumValCN);
public static final AppServerEnum weblogic_8CN =
                    new AppServerEnum("weblogic_8", weblogic_8EnumValCN);
public static final AppServerEnum weblogic_10CN =
                    new AppServerEnum("weblogic_10", weblogic_10EnumValCN);
public static final AppServerEnum websphere_5CN =
                    new AppServerEnum("websphere_5", websphere_5EnumValCN);
public static final AppServerEnum websphere_5eeCN =
                    new AppServerEnum("websphere_5ee", websphere_5eeEnumValCN);
public static final AppServerEnum websphere_6CN =
                    new AppServerEnum("websphere_6", websphere_6EnumValCN);
public static final AppServerEnum websphere_6_1CN =
                    new AppServerEnum("websphere_6_1", websphere_6_1EnumValCN);
public static final AppServerEnum websphere_7CN =
                    new AppServerEnum("websphere_7", websphere_7EnumValCN);
public static final AppServerEnum badValueCN =
                    new AppServerEnum("badValue", badValueEnumValCN);

    // private constructor:
    // ....................
    private AppServerEnum(String name, int value) {
        this.value = value;
        this.name = name;
    }

    // method that returns the name (String):
    // ......................................
    public String toString() {
        return name;
    }
    public String toString(Locale l) {
        return name;
    }

    // method that returns the entry (Enum) with the name:
    // ...................................................
    public static AppServerEnum valueOf(String s) {
        // This is a linear scan: valueOf("weblogic_10") compares four names before matching the
        // fifth. A null argument never matches, because equals(null) is false, so it ends in the
        // exception below.
        int num = objects.length;
        for(int i=0; i<num; i++) {
	            if (objects[i].name.equals(s))
	                return objects[i];
        }
		throw new NoSuchElementException("AppServerEnum.valueOf " + s);
    }

    public static AppServerEnum valueOf(String s,Locale l) {
        return valueOf(s);
    }

    // method that returns the entry (Enum) with the value:
    public static AppServerEnum valueOf(int val) {
       // Negative codes and codes above 10 fall through to the exception below; badValueEnumValCN
       // is an ordinary entry and returns badValueCN.
       switch(val) {
       			case GenericEnumValCN: return GenericCN;
case jboss_2_4_3EnumValCN: return jboss_2_4_3CN;
case jboss_3_0_6EnumValCN: return jboss_3_0_6CN;
case weblogic_8EnumValCN: return weblogic_8CN;
case weblogic_10EnumValCN: return weblogic_10CN;
case websphere_5EnumValCN: return websphere_5CN;
case websphere_5eeEnumValCN: return websphere_5eeCN;
case websphere_6EnumValCN: return websphere_6CN;
case websphere_6_1EnumValCN: return websphere_6_1CN;
case websphere_7EnumValCN: return websphere_7CN;
case badValueEnumValCN: return badValueCN;

       }
       throw new NoSuchElementException("AppServerEnum.valueOf " + val);

    }

    /**
     * The length must equal the number of assignments in init(); a new entry needs this size,
     * init(), an int code and a switch case updated together.
     */
    private static final AppServerEnum[] objects =
            new AppServerEnum[11];

    static {
        // Static initializers run in text order, so this block must stay below the instance fields
        // and the objects array; above them, init() would store nulls or write into a null array.
        init();
    }

    public static final AppServerEnum[] getObjects() {
        // A fresh array is returned so callers cannot replace the internal entries; its elements
        // are still the shared singletons.
        AppServerEnum[] retVal = new AppServerEnum[objects.length];
        for(int i=0;i<objects.length;i++) {
                   retVal[i] = objects[i];
        }
        return retVal;
    }

   	public int getValue() {
           return value;
    }

    private Object readResolve() throws ObjectStreamException {
        // This swaps the deserialized copy for the canonical instance with the same code; a stream
        // code outside 0 to 10 makes valueOf throw NoSuchElementException.
        return valueOf(value);
    }

}
