/*
 * Defines a typesafe set of five worker states, each with a fixed integer value and a plain name.
 * The shared constants are created once, collected in a private table, and found again by name, by
 * localized text or by integer. Localized text is looked up under the key "WorkerStatus_" plus the
 * name, falling back to the plain name. On deserialization, each copy is swapped for the shared
 * constant with the same value, so identity comparison keeps working.
 */
package mellano.epi.lock.util;

/**
 * Typesafe enumerator class for defining %Worker status types
 **/

public final class WorkerStatus implements java.io.Serializable,
                                           mellano.epi.reflect.LocalizedEnum 
{
    static final long serialVersionUID = 5569115988738630084L;

    /* *** Object Fields *** */
    /**
     @serial
    */
    public final int value;
    private final String name;

    /* *** Public Constants *** */
    /**
     * Starting WorkerStatus constant.
    **/
    public static final WorkerStatus startingCN = new WorkerStatus("starting", 0);
    /**
     * Idle WorkerStatus constant.
    **/
    public static final WorkerStatus idleCN = new WorkerStatus("idle", 1);
    /**
     * Active WorkerStatus constant.
    **/
    public static final WorkerStatus activeCN = new WorkerStatus("active", 2);
    /**
     * Interrupted WorkerStatus constant.
    **/
    public static final WorkerStatus interruptedCN = new WorkerStatus("interrupted", 3);
    /**
     * Stopped WorkerStatus constant.
    **/
    public static final WorkerStatus stoppedCN = new WorkerStatus("stopped", 4);


    /* *** Enumerative Integer Values *** */
    public static final int startingEnumValCN = 0;
    public static final int idleEnumValCN = 1;
    public static final int activeEnumValCN = 2;
    public static final int interruptedEnumValCN = 3;
    public static final int stoppedEnumValCN = 4;


    private static final WorkerStatus[] objects;

    /**
     * Static fields initialize in source order, so the five constants already exist when this
     * block fills the table.
     */
    static
    {
	objects = new WorkerStatus[5];
	init();
    }

    private static void init(){
	// Starting at -1 and pre-incrementing puts startingCN at index 0, so each table index equals
	// that constant's value.
	int i = -1;
	objects[++i] = startingCN;
	objects[++i] = idleCN;
	objects[++i] = activeCN;
	objects[++i] = interruptedCN;
	objects[++i] = stoppedCN;
    }

    private WorkerStatus(String s, int v){
	value = v;
	name  = s;
    }

    public String toString(){
	return name;
    }

    public String toString(java.util.Locale l){
	final String packageName = "mellano.epi.lock.util";
	final String key = "WorkerStatus_" + name;
	String retval = mellano.epi.util.LocalizedStringMap
		.findString(l, packageName, key, 
			    mellano.epi.util.ArrayUtil.emptyStringArrayCN);	
	// A null or empty lookup result falls back to the plain name, so the method never returns
	// null.
	if ((retval == null) || (retval.equals(""))){
	    if (System.getProperty("mellano.epi.DEVEL") != null)
		System.out.println("Failed to localize " +
				   packageName + ":" +
				   key + " in Locale " + l);
	    retval = this.toString();
	}
	return retval;
    }

    public static WorkerStatus valueOf(String s){
	for (int i = 0, num = objects.length; i < num; i++){
	    if (objects[i].name.equals(s))
		return objects[i];
	}
	throw new java.util.NoSuchElementException
	    ("WorkerStatus.valueOf " + s);
    }
    /**
     * Each constant's localized text is compared in table order, and the first match wins, so two
     * constants sharing one translation resolve to the earlier one.
     */
    public static WorkerStatus valueOf(String s, java.util.Locale l){
	for (int i = 0, num = objects.length; i < num; i++){
	    if (objects[i].toString(l).equals(s))
		return objects[i];
	}
	throw new java.util.NoSuchElementException
	    ("WorkerStatus.valueOf " + s);
    }

    /**
     * For example, 3 returns interruptedCN, while 5 or -1 throws NoSuchElementException.
     */
    public static WorkerStatus valueOf(int val){
	switch(val){
	    case startingEnumValCN: return startingCN;
	    case idleEnumValCN: return idleCN;
	    case activeEnumValCN: return activeCN;
	    case interruptedEnumValCN: return interruptedCN;
	    case stoppedEnumValCN: return stoppedCN;
	    default:
		throw new java.util.NoSuchElementException
		    ("WorkerStatus.valueOf " + val);
	}
    }

    /**
     * Returns All Objects for the WorkerStatus.
     **/
    public final static WorkerStatus[] getObjects(){
	// Callers get a copy, so changing the returned array leaves the internal table intact.
	WorkerStatus[] retVal = new WorkerStatus[objects.length];
	for (int i = 0; i < objects.length; i++)
	    retVal[i] = objects[i];
	return retVal;
    }

    public int getValue() {
	return value;
    }

    /**
     * An unknown stored value makes valueOf throw NoSuchElementException during deserialization.
     */
    private Object readResolve() throws java.io.ObjectStreamException {
	return valueOf(value);
    }
}
