package mellano.epi.management;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * ServiceStatus is an enumeration of possible states for {@link Serviceable}
 * objects:
 * 
  * <li>virgin -- in this state the object has just been created</li>
 * <li>active -- will be started when the MBean it is managing starts its own
 * service and will be stopped when the MBean stops it's service</li>
 * <li>inactive -- will not be started when the MBean it is managing starts its
 * own service</li>
 * <li>started -- the object has just been started</li>
 * <li>stopped -- the object has just been stopped</li>
 *  *
 * <li>sch_active -- will be started and scheduled when the MBean it is managing starts its own
 * service and will be stopped when the MBean stops it's service</li>
 * <li>active_no_sch - The same as active but not registered in the scheduler
 * </li>
 * </p>
 * 
 *  
 */
public final class ServiceStatus implements Serializable,
		LocalizedEnum {
	static final long serialVersionUID = -2029654247465839320L;
	/**
	 * Public read-only field that contains the integer value of this
	 * enumeration.
	 */
	public final int value;
	/**
	 * The name serves as the display text, the exact key for valueOf(String) and the suffix of the
	 * localization key.
	 */
	private final String name;

	/** Enum for virgin */
	public static final ServiceStatus virginCN = new ServiceStatus("virgin", 0);
	/** Enum for active */
	public static final ServiceStatus activeCN = new ServiceStatus("active", 1);
	/** Enum for started */
	public static final ServiceStatus startedCN = new ServiceStatus(
			"started", 2);
	/** Enum for stopped */
	public static final ServiceStatus stoppedCN = new ServiceStatus(
			"stopped", 3);
	/** Enum for inactive */
	public static final ServiceStatus inactiveCN = new ServiceStatus(
			"inactive", 4);

	/** Enum for sch_active */
	public static final ServiceStatus sch_activeCN = new ServiceStatus(
			"sch_active", 5);
	
	/** Enum for active_no_sch */
	public static final ServiceStatus active_no_schCN = new ServiceStatus(
			"active_no_sch", 6);	
/** value for virgin, use to init
	 * your switch statements with an enumeration value.  This value will not
	 * change.
	 */
	public static final int virginEnumValCN = 0;
	/** value for active, use to init
	 * your switch statements with an enumeration value.  This value will not
	 * change.
	 */
	public static final int activeEnumValCN = 1;
	/** value for started, use to init
	 * your switch statements with an enumeration value.  This value will not
	 * change.
	 */
	public static final int startedEnumValCN = 2;
	/** value for stopped, use to init
	 * your switch statements with an enumeration value.  This value will not
	 * change.
	 */
	public static final int stoppedEnumValCN = 3;
	/** value for inactive, use to init
	 * your switch statements with an enumeration value.  This value will not
	 * change.
	 */
	public static final int inactiveEnumValCN = 4;
	/** value for sch_active, use to init
	 * your switch statements with an enumeration value.  This value will not
	 * change.
	 */
	public static final int sch_activeEnumValCN = 5;	
	/** value for active_no_sch, use to init
	 * your switch statements with an enumeration value.  This value will not
	 * change.
	 */
	public static final int active_no_schEnumValCN = 6;		
	
	/**
	 * The slot index of each constant equals its value. The size must grow with every new
	 * constant, or init() fails during class initialization.
	 */
	private static final ServiceStatus[] objects = new ServiceStatus[7];

	static {
		// Static initializers run in textual order, so this must stay below the constant fields;
		// moved above them, it would store nulls.
		init();
	}

	private static void init() {
		// Starting at -1 with pre-increment fills slots 0 to 6 in value order.
		int i = -1;
		objects[++i] = virginCN;
		objects[++i] = activeCN;
		objects[++i] = startedCN;
		objects[++i] = stoppedCN;
		objects[++i] = inactiveCN;
		objects[++i] = sch_activeCN;
		objects[++i] = active_no_schCN;
	}

	/**
	 * The constructor is private, so the constants above are the only instances.
	 */
	private ServiceStatus(String name, int value) {
		this.value = value;
		this.name = name;
	}

	/**
	 * Get the string representation of this class. For example, if calling a
	 * stats command over a char-based Telnet or JMX MBean UI client, then make
	 * sure that the client output string has this value so that they can
	 * understand the text.
	 */
	public String toString() {
		return name;
	}

	/**
	 * The same as {@link #toString()}, except that
	 * it take locale into account and shall be used for console output.
	 * @param l The locale
	 * @return The string
	 */
	public String toString(Locale l) {
		String packageName = "mellano.epi.management";
		// For example, activeCN looks up the key "ServiceStatus_active".
		String key = "ServiceStatus_" + name;
		String retval;
		retval = LocalizedStringMap.findString(l, packageName, key,
				ArrayUtil.emptyStringArrayCN);
		// A missing or empty translation falls back to the plain name. The diagnostic line prints
		// only when the mellano.epi.DEVEL system property is set, whatever its value.
		if (retval == null || retval.equals("")) {
			if (System.getProperty("mellano.epi.DEVEL") != null) {
				System.out.println("Failed to localize " + packageName + ":"
						+ key + " in Locale " + l);
			}
			retval = toString();
		}
		return retval;
	}

	/**
	 * Get the corresponding English name of this class.
	 * 
	 * @param s
	 *            the name (not localized).
	 */
	public static ServiceStatus valueOf(String s) {
		int num = objects.length;
		// Matching is exact and case-sensitive. A null or unknown name throws
		// NoSuchElementException.
		for (int i = 0; i < num; i++)
			if (objects[i].name.equals(s))
				return objects[i];
		throw new NoSuchElementException("ServiceStatus.valueOf " + s);
	}

	/**
	 * Get the class for a localizable name of this class.
	 * 
	 * @param s
	 *            the name (localized).
	 */
	public static ServiceStatus valueOf(String s, Locale l) {
		int num = objects.length;
		// Every constant is localized on each call. If two constants localize to the same text,
		// the one with the lower value is returned.
		for (int i = 0; i < num; i++)
			if (objects[i].toString(l).equals(s))
				return objects[i];
		throw new NoSuchElementException("ServiceStatus.valueOf " + s);
	}

	/**
	 * Convenience method for converting an integer value when using C-style
	 * prefix operators such as ++ or --.
	 * 
	 * @param val
	 *            the integer value
	 */
	public static ServiceStatus valueOf(int val) {
		// This switch must be kept in step with the constants. Values outside 0 to 6 throw
		// NoSuchElementException.
		switch(val){
			case virginEnumValCN: return virginCN;
			case activeEnumValCN: return activeCN;
			case startedEnumValCN: return startedCN;
			case stoppedEnumValCN: return stoppedCN;
			case inactiveEnumValCN: return inactiveCN;
			case sch_activeEnumValCN: return sch_activeCN;
			case active_no_schEnumValCN: return active_no_schCN;			
			default:
				throw new NoSuchElementException("ServiceStatus.valueOf " + val);
		}
	}

	/**
	 * Get the available classes that can be returned by calling valueOf. For
	 * each enumeration there is a unique integer value.
	 */
	public static final ServiceStatus[] getObjects() {
		ServiceStatus[] retVal;
		// A new array is returned, so callers cannot change the lookup table.
		retVal = new ServiceStatus[objects.length];
		for (int i = 0; i < objects.length; i++) {
			retVal[i] = objects[i];
		}
		return retVal;
	}

	/**
	 * Get the integer value of an enumeration instance object. NOTE: if
	 * implementing a C-style switch statement - good practice to use
	 * enumerationValCN or a static integer inside a class to init the switch
	 * statements with.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Method used by Java serialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		// This returns the canonical instance so that == comparisons, as used in ServiceableCls,
		// still hold after deserialization. An unknown value throws NoSuchElementException.
		return valueOf(value);
	} // end readResolve

} // end class ServiceStatus
