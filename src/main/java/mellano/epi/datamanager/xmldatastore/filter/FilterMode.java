package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Filter mode used by the objects filter.
 **/
public final class FilterMode implements Serializable, LocalizedEnum
{

//===========================================================================
//Fields
//===========================================================================
    static final long serialVersionUID = -1344538047293383800L;

    /**
     * Value of this object as int, value is unique withing a set of objects.
     **/
    public final int value;

    /**
     * Name of this object.
     **/
    private final String name;

    /**
     * FilterMode none.
     **/
    public final static FilterMode noneCN = new FilterMode("none", 0);

    /**
     * FilterMode date.
     **/
    public final static FilterMode dateCN = new FilterMode("date", 1);

    /**
     * FilterMode domain.
     **/
    public final static FilterMode domainCN = new FilterMode("domain", 2);

    /**
     * FilterMode all.
     **/
    public final static FilterMode allCN = new FilterMode("all", 3);

//---------------------------------------------------------
// Possible values for enums
//---------------------------------------------------------
    /**
     * Value of noneCN.
     **/
    public final static int noneEnumValCN = 0;

    /**
     * Value of dateCN.
     **/
    public final static int dateEnumValCN = 1;

    /**
     * Value of domainCN.
     **/
    public final static int domainEnumValCN = 2;

    /**
     * Value of allCN.
     **/
    public final static int allEnumValCN = 3;

    /**
     * The objects that are covered by this enumeration type.
     **/
    private final static FilterMode[] objects = new FilterMode[4];

//===========================================================================
//Internal/Protected/Private Methods
//===========================================================================
//--------------------------------------------------
// Class initialization
//--------------------------------------------------
    static
    {
        // Static initializers run in textual order, so this must stay below the four constant
        // fields; moved above them, it would fill the array with nulls.
        init();
    }

    /**
     * Initializes <code>this</code> class.
     */
    private static void init()
    {
        // Pre-increment from -1 fills slots 0 to 3. The array size of 4 must match the number of
        // constants listed.
        int i = -1;
        objects[++i] = noneCN;
        objects[++i] = dateCN;
        objects[++i] = domainCN;
        objects[++i] = allCN;

    }

    /**
     * Create a new FilterMode object with the provided name and
     * whose value is the provided enum value.
     *
     * NOTE: must have corresponding static final enum object
     * as &quot;name&quot; and must have &quot;value&quot; corresponding
     * to the enum values in the enum field.
     * @param name The name to give the new object.
     * @param value The value to give the new object.
     */
    private FilterMode(String name, int value)
    {
        // The constructor is private, so only the four constants exist. Deserialized copies are
        // swapped back to them by readResolve.
        this.value = value;
        this.name = name;
    }

//===========================================================================
//External/Public Methods
//===========================================================================
    /**
     * Returns a String description of <code>this</code>
     * object, in the default locale.
     * @return A String description of <code>this</code>
     *    FilterMode object, in the default locale.
     */
    public String toString()
    {
        return name;
    }

    /**
     * Returns a String description of <code>this</code>
     * object, in the specified locale.
     * @param l The locale to use for this object.
     * @return A String description of <code>this</code> FilterMode object,
     *      in the specified locale.
     */
    public String toString(java.util.Locale l)
    {
        final String packageName = "mellano.epi.datamanager.xmldatastore.filter";
        // For dateCN the key is "FilterMode_date", looked up in this package's string bundle.
        final String key = "FilterMode_" + name;
        String retval = LocalizedStringMap.findString(l, packageName, key,
                                                      ArrayUtil.emptyStringArrayCN);
        // When there is no translation or it is empty, the plain name is returned.
        if (retval == null || retval.equals(""))
        {

            // The diagnostic is printed only when the property is set, to any value.
            if (System.getProperty("mellano.epi.DEVEL") != null)
            {
                System.out.println("Failed to localize " + packageName + ":" + key
                                   + " in Locale " + l);
            }
            retval = toString();
        }
        return retval;
    }

    /**
     * Returns the FilterMode object with the specified name.
     * @param s The name of the desired FilterMode object.
     * @return The FilterMode object with the provided name.
     * @throw java.util.NoSuchElementException if the
     *      item could not be found in this set.
     */
    public static FilterMode valueOf(String s)
    {
        final int num = objects.length;
        for (int i = 0; i < num; i++)
        {
            // The match is exact and case-sensitive. A null name matches nothing and ends in
            // NoSuchElementException.
            if (objects[i].name.equals(s))
            {
                return objects[i];
            }
        }

        throw new java.util.NoSuchElementException("FilterMode.valueOf " + s);
    }

    /**
     * Returns the FilterMode object with the specified name,
     * which has the description in the specified Locale.
     * @param s The name of the desired FilterMode object.
     * @param l The locale of the desired FilterMode object.
     * @return The FilterMode object with the provided name.
     * @throw java.util.NoSuchElementException if the
     *      item could not be found in this set.
     */
    public static FilterMode valueOf(String s, java.util.Locale l)
    {
        final int num = objects.length;
        for (int i = 0; i < num; i++)
        {
            // This compares localized text. When no translation exists it falls back to the plain
            // name, so the plain name then matches too.
            if (objects[i].toString(l).equals(s))
            {
                return objects[i];
            }
        }

        throw new java.util.NoSuchElementException("FilterMode.valueOf " + s);
    }

    /**
     * Returns the FilterMode object with the specified int value.
     * @param val The int value of the desired object.
     * @return The FilterMode object with the provided int value.
     * @throw java.util.NoSuchElementException if the item could not be
     *      found in this set.
     */
    public static FilterMode valueOf(int val)
    {
        // The case labels must equal the ints given to the constructors, or valueOf(int) and
        // readResolve return the wrong constant.
        switch (val)
        {
            case noneEnumValCN:
                return noneCN;
            case dateEnumValCN:
                return dateCN;
            case domainEnumValCN:
                return domainCN;
            case allEnumValCN:
                return allCN;

            default:
                break;
        }
        throw new java.util.NoSuchElementException("FilterMode.valueOf " + val);
    }

    /**
     * Returns an array of the FilterMode objects.
     * @return An array of the FilterMode objects.
     */
    public final static FilterMode[] getObjects()
    {
        // This returns a copy so that callers cannot reorder or overwrite the shared array.
        final FilterMode[] retVal = new FilterMode[objects.length];
        for (int i = 0; i < objects.length; i++)
        {
            retVal[i] = objects[i];
        }
        return retVal;
    }

    /**
     * Returns this object's value.
     * @return This object's value.
     */
    public int getValue()
    {
        return value;
    }

    /**
     * After deserialization, resolves to the shared instance with the same value.
     * @return The object that replaces this object.
     * @exception ObjectStreamException if the read does not complete successfully.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        // This keeps one instance per value, so == comparisons hold after deserialization. An
        // unknown value throws NoSuchElementException rather than ObjectStreamException.
        return valueOf(value);
    }

}
