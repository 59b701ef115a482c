package mellano.epi.datamanager;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Enumeration of the synchronization directions between intermediate objects and business objects.
 *
 */
public final class Direction implements Serializable, LocalizedEnum
{
	static final long serialVersionUID = -9077187269017368648l;
    public final int value;
    private final String name;

    /** 
     * Indicates synchronization from Intermediate Object to Business Object
     */
    public static final Direction intermediateToBizCN = new Direction("intermediateToBiz", 0);
    /** 
     * Indicates synchronization from Business Object to Intermediate Object
     */
    public static final Direction bizToIntermediateCN = new Direction("bizToIntermediate", 1);
    /** 
     * Indicates synchronization in both directions
     */
    public static final Direction bothCN = new Direction("both", 2);
    /** @see Direction#intermediateToBizCN  */
    public static final int intermediateToBizEnumValCN = 0;
    /** @see Direction#bizToIntermediateCN  */
    public static final int bizToIntermediateEnumValCN = 1;
    /** @see Direction#bothCN  */
    public static final int bothEnumValCN = 2;

    /**
     * Index i holds the instance whose value is i, matching the EnumVal constants; the valueOf
     * lookups scan this array.
     */
    private static final Direction[] objects = new Direction[3];
    /**
     * Static initializers run in textual order, so this block must stay below the three constants,
     * or the array would be filled with nulls.
     */
    static
        { init(); }

    private static void init()
    {
	int i = -1;
	objects[++i] = intermediateToBizCN;
	objects[++i] = bizToIntermediateCN;
	objects[++i] = bothCN;
    }

    private Direction(String name, int value)
    {
        this.value = value;
        this.name = name;
    }

    public String toString()
    {
        return name;
    }

    public String toString(Locale l)
        {
        String packageName = "mellano.epi.datamanager";
        String key  = "Direction_" + name;
        String retval = LocalizedStringMap.findString
            (l, packageName, key, ArrayUtil.emptyStringArrayCN);
        // A missing or empty localized entry falls back to the internal name; the message prints
        // only when the mellano.epi.DEVEL property is set.
        if(retval == null || retval.equals(""))
            {
            if(System.getProperty("mellano.epi.DEVEL") != null)
                System.out.println
                    ("Failed to localize " + packageName + ":" +
                     key + " in Locale " + l);
            retval = toString();
            }
        return retval;
        }

    public static Direction valueOf(String s)
    {
        int num = objects.length;
        for (int i = 0; i < num; i++)
            {
            if (objects[i].name.equals(s))
                return objects[i];
            }
        throw new NoSuchElementException("Direction.valueOf " + s);
    }


    /**
     * Matches the localized text, so an unlocalized entry is matched by its internal name.
     */
    public static Direction valueOf(String s, Locale l)
        {
        int num = objects.length;
        for (int i = 0; i < num; i++)
            if (objects[i].toString(l).equals(s))
                return objects[i];
        throw new NoSuchElementException("Direction.valueOf " + s);
        }


    /**
     * Keep these cases in step with the EnumVal constants 0, 1 and 2.
     */
    public static Direction valueOf(int val)
    {
        switch (val)
        {
            case intermediateToBizEnumValCN:    return intermediateToBizCN;
            case bizToIntermediateEnumValCN:    return bizToIntermediateCN;
            case bothEnumValCN:    return bothCN;
        }
        throw new NoSuchElementException("Direction.valueOf " + val);
        }

    /**
     * Returns an array of all valid Direction instances.
     * Returned objects can be safely sorted and modified.
     */
    public static final Direction[] getObjects()
        {
        // A fresh array, so sorting it leaves the shared lookup table unchanged.
        Direction[] retVal = new Direction[objects.length];
        for (int i=0; i<objects.length; i++)
            retVal[i] = objects[i];
        return retVal;
        }


    public int getValue() { return value; }

    /**
     * Replaces a deserialized copy with the shared constant so == comparisons hold; a value
     * outside 0..2 throws NoSuchElementException.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return valueOf(value);
    }
}
