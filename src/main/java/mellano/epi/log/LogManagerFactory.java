package mellano.epi.log;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;
import mellano.epi.management.ManagementException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/** Contains the singleton LogManager object.
*
* Until a LogManager is set, the default LogManager is used.
*/
public class LogManagerFactory {
    /** The singleton object.
    */
    private static LogManager dfltManager = initDefaultManager();
    /**
     * The default may be null when LogManagerCls cannot be loaded, so get() can return null until
     * a manager is set.
     */
    private static LogManager manager = dfltManager;

    /**
     * An unofficial manager can be replaced by any later call. Once set() succeeds, every further
     * set or setUnofficially throws.
     */
    private static boolean hasBeenOfficiallySet = false;
    private static boolean hasBeenSetAtAll = false;

    /** Returns the one and only LogManager. May range from an empty shell
    * to a full working LogManager.
    */
    public static LogManager get() {
            return manager;
    }

    /**
     * Sets singleton LogManager unofficially.  This means that the framework
     * may override this unofficial LogManager.
     * @param me the LogManager reference to set.
     * @throws SingletonAlreadySetException if the singleton has already been set
     * @see #set(LogManager)
     */
    public static void setUnofficially( LogManager me )
    throws SingletonAlreadySetException
    {
        setIntern(me);
    }

    /**
     * Sets singleton LogManager.
     * @param me the LogManager to set.
     * @throws SingletonAlreadySetException if the singleton has already been set
     * @see #setUnofficially(LogManager)
     */
    public static void set( LogManager me )
    throws SingletonAlreadySetException
    {
        // set() may replace an unofficial manager. The flag is raised only after setIntern
        // returns, so a rejected call changes nothing.
        setIntern(me);
        hasBeenOfficiallySet = true;
    }

    /**
     * Method that implements final protection for singleton setting of LogManager.
     * @param me the LogManager to set.
     * @throws SingletonAlreadySetException if the singleton has already been set
     */
    private static void setIntern( LogManager me ) throws SingletonAlreadySetException {
        // A null argument is not rejected; it is stored as the manager.
        if (hasBeenOfficiallySet) throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN,"LogManagerFactory.manager"));
        manager = me;
        hasBeenSetAtAll = true;
    }

    /** returns true if the LogManagerFactory has been set,
    * else returns false if LogManagerFactory is still the default object.
    *
    * @return true if the LogManagerFactory has been set.
    */
    public static boolean isSet()
    {
        // This is true after either setter, even one that stored null. It does not mean get()
        // returns a working manager.
        return hasBeenSetAtAll;
    }

    /** returns true if the LogManagerFactory has been set,
     * else returns false if LogManagerFactory is still the default object.
     * <p>
     *
     * Mainly exists so that the singleton code is consistent. Same as isSet.
     *
     * @return true if the LogManagerFactory has been set.
     */
    public static boolean hasBeenSet()
    {
        return LogManagerFactory.isSet();
    }


    /** Creates the default LogManagerCls via reflection; returns null if the class is not available. */
    private static LogManager initDefaultManager () {
        // These are the construction parameters handed to the LogManagerCls constructor that takes
        // a HashMap.
        HashMap map = new HashMap (4) ;
        map.put( "domainName", "EPI" ) ;
        map.put( "description", Msg.def.get(Msg.msgDefLogMgrCN )) ;
        map.put( "name", Msg.def.get(Msg.strDefLogMgrCN) ) ;
        map.put( "verbose", Boolean.FALSE ) ;
        
        LogManager mng=null;
        
        try {
            // The class is loaded by name so this factory still works without it. A
            // ClassNotFoundException silently leaves the default null.
            Class lclazz = Class.forName( "mellano.epi.log.LogManagerCls" ) ;
            Constructor constructor = lclazz.getConstructor( Class.forName ("java.util.HashMap" ) );
            mng = (LogManager)constructor.newInstance (map) ;
        }   catch (ClassNotFoundException cnfe ) {
        } catch (Throwable exp) {
            // A ManagementException escapes the static initializer, which makes this class fail to
            // initialize. Any other failure is printed and yields null.
            Throwable cause = (exp instanceof InvocationTargetException) ? exp.getCause() : exp;
            if (cause instanceof ManagementException) {
                throw new SingletonNotSetException( Msg.def.get(Msg.expNullArgCN,"LockManagerFactory.manager"),cause);
            }
            exp.printStackTrace();
        }
        
        return mng;
    }

    /**Helper method  only for unit tests
     * DO NOT USE!!!
     */
    public static void setNull() {
        // This restores the default manager created at class load, not null, and clears both flags
        // so the setters work again.
        manager = dfltManager;
        hasBeenSetAtAll = false;
        hasBeenOfficiallySet = false;
    } // end setNull
} // end LogManagerFactory
