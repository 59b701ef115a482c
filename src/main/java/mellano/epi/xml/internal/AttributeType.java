package mellano.epi.xml.internal;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * The AttributeType class represents the constraints on an attribute within an XML DTD (eg.
 * #REQUIRED, #IMPLIED or #FIXED)
 */
public final class AttributeType implements Serializable, LocalizedEnum {
    /**
     * Fixed serialVersionUID; changing it makes previously serialized instances fail to
     * deserialize.
     */
    static final long serialVersionUID = -7887482346597587458L;

    /** The value of the enum type */
    public final int value;

    private final String name;

    /**
     * This attribute type is required
     */
    public static final AttributeType requiredCN = new AttributeType("required", 0);

    /**
     * This attribute type is implied
     */
    public static final AttributeType impliedCN = new AttributeType("implied", 1);

    /**
     * This attribute type is fixed
     */
    public static final AttributeType fixedCN = new AttributeType("fixed", 2);

    /**
     * This attribute type is optional
     */
    public static final AttributeType optionalCN = new AttributeType("optional", 3);

    /**
     * This attribute type is prohibited
     */
    public static final AttributeType prohibitedCN = new AttributeType("prohibited", 4);

    /** The actual enum value for '<code>requiredEnumValCN</code>'. */
    public static final int requiredEnumValCN = 0;

    /** The actual enum value for '<code>impliedEnumValCN</code>'. */
    public static final int impliedEnumValCN = 1;

    /** The actual enum value for '<code>fixedEnumValCN</code>'. */
    public static final int fixedEnumValCN = 2;

    /** The actual enum value for '<code>optionalEnumValCN</code>'. */
    public static final int optionalEnumValCN = 3;

    /** The actual enum value for '<code>prohibitedEnumValCN</code>'. */
    public static final int prohibitedEnumValCN = 4;

    /**
     * Size 5 must match the number of constants stored by init(), and slot k must hold the
     * instance whose value is k, because valueOf(String) and getObjects() read this table.
     */
    private static final AttributeType[] objects = new AttributeType[5];
    static {
        // This block has to stay below the constant declarations, since static initializers run in
        // text order; moved above them it would fill the table with nulls.
        init();
    }

    /**
     * This function is used to initialize a java array with the enum values.
     */
    private static void init() {
        // Starts at -1 so the first pre-increment writes slot 0; the order below must follow the
        // value numbers 0 to 4.
        int i = -1;

        objects[++i] = requiredCN;
        objects[++i] = impliedCN;
        objects[++i] = fixedCN;
        objects[++i] = optionalCN;
        objects[++i] = prohibitedCN;
    }

    private AttributeType(String name, int value) {
        this.value = value;
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public String toString(Locale l) {
        String packageName = "mellano.epi.xml.internal";
        String key = "AttributeType_" + name;
        String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
        // A missing or empty translation falls back to the plain name, so this never returns null
        // or an empty string.
        if (retval == null || retval.equals("")) { //$NON-NLS-1$
            // The diagnostic is printed only when the property is set, whatever its value.
            if (System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            }
            retval = this.toString();
        }
        return retval;
    }

    /**
     * Return AttributeType instance equivalent to given string.
     *
     * @param s string naming enum
     * @return AttributeType instance found.
     */
    public static AttributeType valueOf(String s) {
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            // A null s matches nothing and ends in NoSuchElementException.
            if (objects[i].name.equals(s)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("AttributeType.valueOf " + s); //$NON-NLS-1$
    }

    /**
     * Return AttributeType instance equivalent to given string.
     *
     * @param s string naming enum
     * @return AttributeType instance found.
     */
    public static AttributeType valueOf(String s, Locale l) {
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            // Compares against the localized text, so a lookup runs for every candidate on each
            // call.
            if (objects[i].toString(l).equals(s)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("AttributeType.valueOf " + s); //$NON-NLS-1$
    }

    /**
     * Return AttributeType instance equivalent to given integer.
     *
     * @param val integer value of enum
     * @return AttributeType instance found.
     */
    public static AttributeType valueOf(int val) {
        // Case labels must stay in step with the EnumValCN constants and the constructor values.
        switch (val) {
            case requiredEnumValCN:
                return requiredCN;
            case impliedEnumValCN:
                return impliedCN;
            case fixedEnumValCN:
                return fixedCN;
            case optionalEnumValCN:
                return optionalCN;
            case prohibitedEnumValCN:
                return prohibitedCN;
            default:
                break;
        }
        throw new NoSuchElementException("AttributeType.valueOf " + val);
    }

    /**
     * Return an array of the objects.
     *
     * @return an array of the objects in the enum.
     */
    public static final AttributeType[] getObjects() {
        // Returns a copy so callers cannot change the shared lookup table.
        AttributeType[] retVal = new AttributeType[objects.length];
        for (int i = 0; i < objects.length; i++) {
            retVal[i] = objects[i];
        }

        return retVal;
    }

    /**
     * Method to get the "value" member of the enum type.
     *
     * @return value
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Swaps a deserialized copy for the canonical instance so identity comparisons keep working;
     * an unknown value makes deserialization throw NoSuchElementException.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(this.value);
    }
}
