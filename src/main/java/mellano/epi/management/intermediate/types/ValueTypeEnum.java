/*
 * Defines twelve fixed ValueTypeEnum singletons with codes 0 to 11, naming value kinds such as
 * Boolean, Class, Password and String. The instances are created in static fields, copied into the
 * objects array by a static block, and found by name via a scan of that array or by code via a
 * switch. Deserialization resolves back to the same singletons.
 */
package mellano.epi.management.intermediate.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class ValueTypeEnum
        implements Serializable, mellano.epi.reflect.Enum {

static final long serialVersionUID = -3512608208332581965L;


    /**
     * Each code equals the index its instance gets in objects; valueOf(int) uses these constants
     * as switch labels.
     */
    public static final int _BooleanEnumValCN = 0; 
public static final int _ByteEnumValCN = 1; 
public static final int CharacterEnumValCN = 2; 
public static final int _ClassEnumValCN = 3; 
public static final int _DoubleEnumValCN = 4; 
public static final int _FloatEnumValCN = 5; 
public static final int IntegerEnumValCN = 6; 
public static final int _LongEnumValCN = 7; 
public static final int PasswordEnumValCN = 8; 
public static final int _ShortEnumValCN = 9; 
public static final int StringEnumValCN = 10; 
public static final int badValueEnumValCN = 11;

    public final int value; // the enum value

    private final String name; // the enum name

// Method to init the enum objects:
// .................................
    private static void init() {
       // The entries go in code order from index 0, so objects[v].value == v for v from 0 to 11.
       int i = -1;
objects[++i] = _BooleanCN;
objects[++i] = _ByteCN;
objects[++i] = CharacterCN;
objects[++i] = _ClassCN;
objects[++i] = _DoubleCN;
objects[++i] = _FloatCN;
objects[++i] = IntegerCN;
objects[++i] = _LongCN;
objects[++i] = PasswordCN;
objects[++i] = _ShortCN;
objects[++i] = StringCN;
objects[++i] = badValueCN;
    }

    // declare the variables for the objects:
    // ......................................
public static final ValueTypeEnum _BooleanCN =
                    new ValueTypeEnum("Boolean", _BooleanEnumValCN);
/**
 * The name string drops the field's leading underscore, so valueOf("Byte") returns _ByteCN, while
 * valueOf("_Byte") throws NoSuchElementException.
 */
public static final ValueTypeEnum _ByteCN =
                    new ValueTypeEnum("Byte", _ByteEnumValCN);
public static final ValueTypeEnum CharacterCN =
                    new ValueTypeEnum("Character", CharacterEnumValCN);
public static final ValueTypeEnum _ClassCN =
                    new ValueTypeEnum("Class", _ClassEnumValCN);
public static final ValueTypeEnum _DoubleCN =
                    new ValueTypeEnum("Double", _DoubleEnumValCN);
public static final ValueTypeEnum _FloatCN =
                    new ValueTypeEnum("Float", _FloatEnumValCN);
public static final ValueTypeEnum IntegerCN =
                    new ValueTypeEnum("Integer", IntegerEnumValCN);
public static final ValueTypeEnum _LongCN =
                    new ValueTypeEnum("Long", _LongEnumValCN);
public static final ValueTypeEnum PasswordCN =
                    new ValueTypeEnum("Password", PasswordEnumValCN);
public static final ValueTypeEnum _ShortCN =
                    new ValueTypeEnum("Short", _ShortEnumValCN);
public static final ValueTypeEnum StringCN =
                    new ValueTypeEnum("String", StringEnumValCN);
public static final ValueTypeEnum badValueCN =
                    new ValueTypeEnum("badValue", badValueEnumValCN);

    // private constructor:
    // ....................
    private ValueTypeEnum(String name, int value) {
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
    public static ValueTypeEnum valueOf(String s) {
        // The scan compares the stored names, not the field names: valueOf("String") matches at
        // index 10. A null argument or a wrong-case name falls through to the exception.
        int num = objects.length;
        for(int i=0; i<num; i++) {
	            if (objects[i].name.equals(s))
	                return objects[i];
        }
		throw new NoSuchElementException("ValueTypeEnum.valueOf " + s);
    }

    public static ValueTypeEnum valueOf(String s,Locale l) {
        return valueOf(s);
    }

    // method that returns the entry (Enum) with the value:
    public static ValueTypeEnum valueOf(int val) {
       // Codes outside 0 to 11 leave the switch and throw; code 11 yields badValueCN like any
       // other entry.
       switch(val) {
       			case _BooleanEnumValCN: return _BooleanCN;
case _ByteEnumValCN: return _ByteCN;
case CharacterEnumValCN: return CharacterCN;
case _ClassEnumValCN: return _ClassCN;
case _DoubleEnumValCN: return _DoubleCN;
case _FloatEnumValCN: return _FloatCN;
case IntegerEnumValCN: return IntegerCN;
case _LongEnumValCN: return _LongCN;
case PasswordEnumValCN: return PasswordCN;
case _ShortEnumValCN: return _ShortCN;
case StringEnumValCN: return StringCN;
case badValueEnumValCN: return badValueCN;

       }
       throw new NoSuchElementException("ValueTypeEnum.valueOf " + val);

    }

    /**
     * The length 12 must equal the number of entries placed by init(); with an extra slot, the
     * trailing null would break valueOf(String) on a miss.
     */
    private static final ValueTypeEnum[] objects =
            new ValueTypeEnum[12];

    static {
        // This block must stay after the instance fields and the array, since static initializers
        // execute in text order.
        init();
    }

    public static final ValueTypeEnum[] getObjects() {
        // Copying shields the internal array from callers, though the elements are the shared
        // singletons.
        ValueTypeEnum[] retVal = new ValueTypeEnum[objects.length];
        for(int i=0;i<objects.length;i++) {
                   retVal[i] = objects[i];
        }
        return retVal;
    }

   	public int getValue() {
           return value;
    }

    private Object readResolve() throws ObjectStreamException {
        // The instance read from a stream is swapped for the canonical singleton with the same
        // code; an unknown code throws NoSuchElementException.
        return valueOf(value);
    }

}
