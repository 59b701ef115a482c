/*
 * Fixed set of two configuration types, ace with value 0 and asc with value 1, each with named
 * constants, lookup methods and localized text. AppConfig falls back to asc when no type was set.
 * The bootstrap readers turn the activeConfigType tag text into an instance through valueOf.
 */
package mellano.epi.configuration;

import java.io.Serializable;

public final class ConfigType
        implements Serializable, mellano.epi.reflect.LocalizedEnum
 {
    static final long serialVersionUID = 1L;  // Allows conversion of older objects

    public final int value;
     private final String name;
    
    
    public static final ConfigType aceCN = new ConfigType("ace", 0);
    
    public static final ConfigType ascCN = new ConfigType("asc", 1);
    
    
    public static final int aceEnumValCN = 0;
    
    public static final int ascEnumValCN = 1;
    
    
    
    /**
     * Sized for the two constants and filled by init in value order. The static block has to stay
     * after the constants so that they exist when it runs.
     */
    private static final ConfigType[] objects = new ConfigType[2];
    static
    {
        init();
    }
    
    private static void init()
    {
        int i = -1;
        
        objects[++i] = aceCN;
        objects[++i] = ascCN;
    }
    
    private ConfigType(String name,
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
        // Keys take the form ConfigType_ plus the name, such as ConfigType_asc. A missing or empty
        // translation falls back to the internal name.
        String key = "ConfigType_" + name;
        String retval = mellano.epi.util.LocalizedStringMap.findString(l, packageName, key, mellano.epi.util.ArrayUtil.emptyStringArrayCN);
        if (retval == null || retval.equals(""))
        {
            if (System.getProperty("mellano.epi.DEVEL") != null)
                System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            retval = toString();
        }
        return retval;
    }


    /**
     * Accepts the exact internal name only: "asc" resolves, while "ASC" or null throws
     * NoSuchElementException.
     */
    public static ConfigType valueOf(String s)
    {
        int num = objects.length;
        for (int i = 0; i < num; i++)
            if (objects[i].name.equals(s))
                return objects[i];
        throw new java.util.NoSuchElementException("ConfigType.valueOf " + s);
    }


    public static ConfigType valueOf(String s,
            java.util.Locale l)
    {
        int num = objects.length;
        for (int i = 0; i < num; i++)
            if (objects[i].toString(l).equals(s))
                return objects[i];
        throw new java.util.NoSuchElementException("ConfigType.valueOf " + s);
    }


    /**
     * Any value other than 0 or 1 throws NoSuchElementException.
     */
    public static ConfigType valueOf(int val)
    {
        switch (val)
        {
            case aceEnumValCN:
                return aceCN;
            
            case ascEnumValCN:
                return ascCN;
            
        }
        throw new java.util.NoSuchElementException("ConfigType.valueOf " + val);
    }


    public static final ConfigType[] getObjects()
    {
        ConfigType[] retVal = new ConfigType[objects.length];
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
        // Resolves through the int value, so a stream carrying 1 yields the shared ascCN instance.
        return valueOf(value);
    }
}
