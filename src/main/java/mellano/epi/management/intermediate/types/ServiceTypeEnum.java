/*
 * Defines six fixed ServiceTypeEnum singletons with codes 0 to 5, built the same way as the other
 * enum classes here. Static fields create the instances, a static block fills the objects array
 * from them, and lookups go by name over the array or by code through a switch. readResolve keeps
 * deserialized values identical to these singletons.
 */
package mellano.epi.management.intermediate.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class ServiceTypeEnum
        implements Serializable, mellano.epi.reflect.Enum {

static final long serialVersionUID = -7528239640594561377L;


    /**
     * The codes run from 0 to 5 with no gaps; each equals its instance's index in objects and
     * serves as a case label in valueOf(int).
     */
    public static final int BalanceableEnumValCN = 0; 
public static final int ConfigurableEnumValCN = 1; 
public static final int RegisterableEnumValCN = 2; 
public static final int SchedulableEnumValCN = 3; 
public static final int ServiceableEnumValCN = 4; 
public static final int badValueEnumValCN = 5;

    public final int value; // the enum value

    private final String name; // the enum name

// Method to init the enum objects:
// .................................
    private static void init() {
       // The pre-increment from -1 fills indexes 0 to 5 in code order.
       int i = -1;
objects[++i] = BalanceableCN;
objects[++i] = ConfigurableCN;
objects[++i] = RegisterableCN;
objects[++i] = SchedulableCN;
objects[++i] = ServiceableCN;
objects[++i] = badValueCN;
    }

    // declare the variables for the objects:
    // ......................................
public static final ServiceTypeEnum BalanceableCN =
                    new ServiceTypeEnum("Balanceable", BalanceableEnumValCN);
public static final ServiceTypeEnum ConfigurableCN =
                    new ServiceTypeEnum("Configurable", ConfigurableEnumValCN);
public static final ServiceTypeEnum RegisterableCN =
                    new ServiceTypeEnum("Registerable", RegisterableEnumValCN);
public static final ServiceTypeEnum SchedulableCN =
                    new ServiceTypeEnum("Schedulable", SchedulableEnumValCN);
public static final ServiceTypeEnum ServiceableCN =
                    new ServiceTypeEnum("Serviceable", ServiceableEnumValCN);
public static final ServiceTypeEnum badValueCN =
                    new ServiceTypeEnum("badValue", badValueEnumValCN);

    // private constructor:
    // ....................
    private ServiceTypeEnum(String name, int value) {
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
    public static ServiceTypeEnum valueOf(String s) {
        // The names are compared exactly: valueOf("Schedulable") matches at index 3, but
        // "schedulable" or null throws.
        int num = objects.length;
        for(int i=0; i<num; i++) {
	            if (objects[i].name.equals(s))
	                return objects[i];
        }
		throw new NoSuchElementException("ServiceTypeEnum.valueOf " + s);
    }

    public static ServiceTypeEnum valueOf(String s,Locale l) {
        return valueOf(s);
    }

    // method that returns the entry (Enum) with the value:
    public static ServiceTypeEnum valueOf(int val) {
       // Any code other than 0 to 5 reaches the exception below, while 5 returns the badValueCN
       // entry.
       switch(val) {
       			case BalanceableEnumValCN: return BalanceableCN;
case ConfigurableEnumValCN: return ConfigurableCN;
case RegisterableEnumValCN: return RegisterableCN;
case SchedulableEnumValCN: return SchedulableCN;
case ServiceableEnumValCN: return ServiceableCN;
case badValueEnumValCN: return badValueCN;

       }
       throw new NoSuchElementException("ServiceTypeEnum.valueOf " + val);

    }

    /**
     * The size 6 must match the count of assignments in init(); if it is too small, class
     * initialization fails with an index error.
     */
    private static final ServiceTypeEnum[] objects =
            new ServiceTypeEnum[6];

    static {
        // This block must stay below the instance fields and the array declaration, because static
        // initializers run in text order.
        init();
    }

    public static final ServiceTypeEnum[] getObjects() {
        // The caller gets its own array, so changing it leaves lookups unaffected.
        ServiceTypeEnum[] retVal = new ServiceTypeEnum[objects.length];
        for(int i=0;i<objects.length;i++) {
                   retVal[i] = objects[i];
        }
        return retVal;
    }

   	public int getValue() {
           return value;
    }

    private Object readResolve() throws ObjectStreamException {
        // Returning the singleton for the stored code keeps == valid across serialization.
        return valueOf(value);
    }

}
