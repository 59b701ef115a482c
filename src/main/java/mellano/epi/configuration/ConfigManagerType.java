/*
 * Fixed set of config manager kinds (immutable, mutable and conversion), each with an internal
 * name and an int value. A static array lists them in value order. Lookups by name, by localized
 * text or by int therefore all return the same three shared instances, and readResolve keeps
 * deserialization from creating new ones.
 */
package mellano.epi.configuration;

import java.io.Serializable;

public final class ConfigManagerType
        implements Serializable, mellano.epi.reflect.LocalizedEnum
 {
    static final long serialVersionUID = 1L;  // Allows conversion of older objects

    public final int value;
     private final String name;
    
    
    public static final ConfigManagerType immutableCN = new ConfigManagerType("immutable", 0);
    
    public static final ConfigManagerType mutableCN = new ConfigManagerType("mutable", 1);
    
    public static final ConfigManagerType conversionCN = new ConfigManagerType("conversion", 2);
    
    
    public static final int immutableEnumValCN = 0;
    
    public static final int mutableEnumValCN = 1;
    
    public static final int conversionEnumValCN = 2;
    
    
    
    /**
     * Filled by the static block below, which must follow the three constant declarations: static
     * initializers run in textual order, so moving the block earlier would store nulls.
     */
    private static final ConfigManagerType[] objects = new ConfigManagerType[3];
    static
    {
        init();
    }
    
    private static void init()
    {
        int i = -1;
        
        // Slot order matches the int values: immutable at 0, mutable at 1, conversion at 2.
        objects[++i] = immutableCN;
        objects[++i] = mutableCN;
        objects[++i] = conversionCN;
    }
    
    private ConfigManagerType(String name,
            int value)
    {
        this.value = value;
        this.name = name;
    }


    public String toString()
    {
        return name;
    }


    public String toString(java.util.Locale l)
    {
        String packageName = "mellano.epi.configuration";
        // Localized text is looked up under ConfigManagerType_ plus the internal name, for example
        // ConfigManagerType_mutable.
        String key = "ConfigManagerType_" + name;
        String retval = mellano.epi.util.LocalizedStringMap.findString(l, packageName, key, mellano.epi.util.ArrayUtil.emptyStringArrayCN);
        // A missing or empty localized string falls back to the internal name. The failure is
        // printed only when mellano.epi.DEVEL is set.
        if (retval == null || retval.equals(""))
        {
            if (System.getProperty("mellano.epi.DEVEL") != null)
                System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            retval = toString();
        }
        return retval;
    }


    /**
     * Matches the internal name exactly and case-sensitively. An unknown or null string throws
     * NoSuchElementException.
     */
    public static ConfigManagerType valueOf(String s)
    {
        int num = objects.length;
        for (int i = 0; i < num; i++)
            if (objects[i].name.equals(s))
                return objects[i];
        throw new java.util.NoSuchElementException("ConfigManagerType.valueOf " + s);
    }


    /**
     * Compares against each instance's localized text, so it performs one lookup per instance
     * until a match is found.
     */
    public static ConfigManagerType valueOf(String s,
            java.util.Locale l)
    {
        int num = objects.length;
        for (int i = 0; i < num; i++)
            if (objects[i].toString(l).equals(s))
                return objects[i];
        throw new java.util.NoSuchElementException("ConfigManagerType.valueOf " + s);
    }


    public static ConfigManagerType valueOf(int val)
    {
        switch (val)
        {
            case immutableEnumValCN:
                return immutableCN;
            
            case mutableEnumValCN:
                return mutableCN;
            
            case conversionEnumValCN:
                return conversionCN;
            
        }
        throw new java.util.NoSuchElementException("ConfigManagerType.valueOf " + val);
    }


    public static final ConfigManagerType[] getObjects()
    {
        // Returns a copy, so callers cannot reorder or overwrite the shared array.
        ConfigManagerType[] retVal = new ConfigManagerType[objects.length];
        for (int i = 0; i < objects.length; i++)
            retVal[i] = objects[i];
        return retVal;
    }


    public int getValue()
    {
        return value;
    }


    // This is so serialized instances of this class 'self resolve' when, and if,
    // deserialized. If an upgraded class changes the number of available instances
    // then what is deserialized may not be what was originally serialized.
    private Object readResolve()
        throws java.io.ObjectStreamException
    {
        // Mapping back through the int value returns the shared constant, so deserialized values
        // still compare equal with ==.
        return valueOf(value);
    }
}
