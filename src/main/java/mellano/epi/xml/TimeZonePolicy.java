package mellano.epi.xml;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * This class is used for defining a TimeZonePolicy.
 */
public final class TimeZonePolicy
	implements Serializable, LocalizedEnum
{
    static final long serialVersionUID =  -673597491921351775L;


	/**
	 * The actual value of the TimeZonePolicy.
	 */
	public final int value;
	private final String name;

	/**
	 *	UTCTimeZone
	 */
	public static final TimeZonePolicy UTCTimeZoneCN = new TimeZonePolicy("UTCTimeZone", 0);

	/**
	 *	TimeZoneVisible
	 */
	public static final TimeZonePolicy TimeZoneVisibleCN = new TimeZonePolicy("TimeZoneVisible", 1);

	/**
	 *	ManagedTimeZone
	 */
	public static final TimeZonePolicy ManagedTimeZoneCN = new TimeZonePolicy("ManagedTimeZone", 2);

	/**
	 *	NoTimeZone
	 */
	public static final TimeZonePolicy NoTimeZoneCN = new TimeZonePolicy("NoTimeZone", 3);

	/** value of TimeZonePolicy.UTCTimeZone */
	public static final int UTCTimeZoneEnumValCN = 0;
	/** value of TimeZonePolicy.TimeZoneVisible */
	public static final int TimeZoneVisibleEnumValCN = 1;
	/** value of TimeZonePolicy.ManagedTimeZone */
	public static final int ManagedTimeZoneEnumValCN = 2;
	/** value of TimeZonePolicy.NoTimeZone */
	public static final int NoTimeZoneEnumValCN = 3;

	/** array containing the objects because the valueOf methods use it */
	private static final TimeZonePolicy[] objects = new TimeZonePolicy[4];
	static {init();}
	
	private static void init(){
// first time this class is referenced, static values UTCTimeZoneCN..NoTimeZoneCN have been set.
		
		// the following initialise the array
		int i = -1;
		objects[++i] = UTCTimeZoneCN;
		objects[++i] = TimeZoneVisibleCN;
		objects[++i] = ManagedTimeZoneCN;
		objects[++i] = NoTimeZoneCN;
	}

	private TimeZonePolicy(String name, int value)
	{
		this.value = value;
		this.name = name;
	}

	public String toString()
	{
		return name;
	}

  /**
  * Return the Localized version of this object.
  */
  public String toString(Locale l)
  {
    String packageName = "mellano.epi.xml";
    String key = "TimeZonePolicy_" + name;
    String[] args = ArrayUtil.emptyStringArrayCN;
    String retval = LocalizedStringMap.findString(l, packageName, key, args);
    if (retval == null || retval.equals(""))
    {
      if (System.getProperty("mellano.epi.DEVEL") != null)
        System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
      retval = toString();
    }
    return retval;
  }

	/**
	 * finds the one with the (english/ language neutral) name s.
	 * @param s the name of the value wanted.
	 * @returns the instance of TimeZonePolicy with the name s.
	 * @throws NoSuchElementException if no instance with the name s exists.
	 */
	public static TimeZonePolicy valueOf(String s)
		throws NoSuchElementException
	{
		// get the number of objects in the list
		int num = objects.length;

		// loop over each item in the list
		for( int i = 0; i < num; i++ )
		{
			// if the element should be found
			if( objects[i].name.equals( s ) )
			{
				// return it
				return objects[i];
			}
		}

		// otherwise throw an exception
		throw new NoSuchElementException( "TimeZonePolicy.valueOf " + s );
	}

  /**
   * finds the one with the localized name s depending on the Locale l.
   * @param s the name of the value wanted.
   * @param l the Locale to use.
   * @returns the instance of TimeZonePolicy with the (localized via Locale l) name s.
   * @throws NoSuchElementException if no instance with the name s exists.
   */
  public static TimeZonePolicy valueOf(String s, Locale l)
    throws NoSuchElementException
  {
    // get the number of objects in the list
    int num = objects.length;

    // loop over each item in the list
    for (int i = 0; i < num; i++)
    {
      // if the element should be found
      if (objects[i].toString(l).equals(s))
      {
        // return it
        return objects[i];
      }
    }

    // otherwise throw an exception
    throw new NoSuchElementException( "TimeZonePolicy.valueOf " + s);
  }

	/**
	 * finds the one with the value val.
	 * @param val the value to look for.
	 * @returns the instance of TimeZonePolicy with value val.
	 * @throws NoSuchElementException if no instance with value val exists.
	 * @see #getValue
	 */
	public static TimeZonePolicy valueOf(int val)
		throws NoSuchElementException
	{
		switch(val)
		{
		case UTCTimeZoneEnumValCN :
			return UTCTimeZoneCN;
		case TimeZoneVisibleEnumValCN :
			return TimeZoneVisibleCN;
		case ManagedTimeZoneEnumValCN :
			return ManagedTimeZoneCN;
		case NoTimeZoneEnumValCN :
			return NoTimeZoneCN;
		default:
			throw new NoSuchElementException( "TimeZonePolicy.valueOf " + val);
		}
	}

	/**
	 * returns a copy of the list that contains all the possible instances.
	 * @returns a copy of the list that contains all the possible instances
	 */
	public static final TimeZonePolicy[] getObjects() {
		TimeZonePolicy[] retVal = new TimeZonePolicy[objects.length];
		for (int i=0; i<objects.length; i++) {
			retVal[i] = objects[i];
		}

		return retVal;
	}
	

	/**
	 * helper function for getting an int representation for the instance.
	 * @returns an int representation of the instance.
	 * @see #valueOf(int val)
	 */
	public int getValue() {
		return value; }


	/**
	 * Resolves an instance of the object after the deserialization.
	 * @exception ObjectStreamException could be thrown.
	 */
	private Object readResolve()
		throws ObjectStreamException
	{
		return valueOf(value);
	}
}
