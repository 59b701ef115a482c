/*
 * Defines the two policies a Duration can be parsed with: under keepZerosCN its string constructor
 * records which fields the text named, so toString also writes fields whose value is zero. Each
 * policy is a single shared instance with an internal name and an int value. The instances can be
 * looked up by name, by localized display text or by int value. On deserialization a policy is
 * swapped for the shared instance, so identity checks such as the one in Duration keep working.
 */
package mellano.epi.xml.datatypes;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class ZeroDurationPolicy
implements Serializable
,LocalizedEnum
{
    public static final ZeroDurationPolicy ignoreZerosCN = new ZeroDurationPolicy("ignoreZeros", 0);
    public static final ZeroDurationPolicy keepZerosCN = new ZeroDurationPolicy("keepZeros", 1);
    /**
     * These codes must equal the values passed to the constructors above, because valueOf(int) and
     * readResolve map an int back to an instance through them.
     */
    public static final int
                ignoreZerosEnumValCN = 0
                                ,                keepZerosEnumValCN = 1
                                ;
            static final long serialVersionUID = 1L;
            public final int value;
            private final String name;
            /**
             * The array length must equal the number of constants.
             */
            private static final ZeroDurationPolicy objects[] = new ZeroDurationPolicy[2];
            static {
                    init();
            }

            private static void init() {
                            int i = -1;
                            objects[++i] = ignoreZerosCN;
                            objects[++i] = keepZerosCN;

            }

            private ZeroDurationPolicy(String name, int value) {
                            this.value = value;
                            this.name = name;
            }

            public String toString() {
                            return name;
            }
            public String toString(Locale l)
            {
String packageName = Msg.pkgName;
// For keepZerosCN the key is "ZeroDurationPolicy_keepZeros", looked up in this package's messages.
String key = "ZeroDurationPolicy_"+name;
 String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
// A missing or empty translation falls back to the internal name. A notice is printed only when
// the mellano.epi.DEVEL property is set.
if ((retval == null) || (retval.equals(""))) {
        if (System.getProperty("mellano.epi.DEVEL") != null)
            System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            retval = toString();
           
	            }
return retval;
}

            /**
             * Names are matched exactly and case-sensitively; an unknown name throws
             * NoSuchElementException instead of returning null.
             */
            public static ZeroDurationPolicy valueOf(String s) {
                            int num = objects.length;
                            for (int i = 0; i < num; i++)
                                            if (objects[i].name.equals(s))
                                                            return objects[i];

                            throw new NoSuchElementException("ZeroDurationPolicy.valueOf " + s);
            }

            /**
             * A locale with no translation falls back to internal names, so in that case the
             * internal name also matches.
             */
            public static ZeroDurationPolicy valueOf(String s, Locale l)
            {
                            int num = objects.length;
                            for (int i = 0; i < num; i++)
                                            if (objects[i].toString(l).equals(s))
                                                            return objects[i];

                            throw new NoSuchElementException("ZeroDurationPolicy.valueOf " + s);
            }

            public static ZeroDurationPolicy valueOf(int val) {
                            switch (val) {
                                            case ignoreZerosEnumValCN:
                                                            return ignoreZerosCN;
                                            case keepZerosEnumValCN:
                                                            return keepZerosCN;
                                            default:
                                                            throw new NoSuchElementException("ZeroDurationPolicy.valueOf " + val);
                            }
            }

            public static final ZeroDurationPolicy[] getObjects()
            {
                            // A new array is returned, so callers cannot change the lookup table.
                            ZeroDurationPolicy[] retVal = new ZeroDurationPolicy[objects.length];
                            for (int i = 0; i < objects.length; i++)
                            {
                                            retVal[i] = objects[i];
                            }
                            return retVal;
            }

	    public int getValue(){ return value; }

  /**
   * Each deserialized copy is resolved through its int value to the shared instance.
   */
  private Object readResolve() throws ObjectStreamException
	{
      	return valueOf(value);
	}

}
