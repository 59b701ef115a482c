package mellano.epi.jms;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Destination;

/**
 * Factory which gets the global JMS Manager
 */ 
public class JmsManagerFactory
{

	// ------------------------------------ References -----------------------------------

	/** The global JMS manager */
	private static JmsManager manager = null;

	/** 
	 * The global JMS manager map, keyed by manager id.
	 */
	private static HashMap jmsManagers = new HashMap();

	/** an empty jmsManager array to be used in toArray() */
	private static final JmsManager[] EMPTY_ARRAY = new JmsManager[0];

	// ------------------------------------ Get / Set ------------------------------------

	/**
	 * gets the defult JMS manager
	 * @return the defult JMS manager
	 * @throws SingletonNotSetException 
	 */
	public static JmsManager get() throws SingletonNotSetException
	{
		// The default manager is kept apart from the id map; set(manager) does not add it there.
		if(manager == null)
			throw new SingletonNotSetException(
					Msg.def.get(Msg.expNullArgCN, "JmsManagerFactory.manager"));
		return manager;
	}

	/**
	 * gets a JMS manager according to it's name.
	 * @param jmsManagerId the id/name of the jms manager
	 * @return the jms manager specified
	 */
	public static JmsManager get(String jmsManagerId) throws JmsManagerNotSetException
	{
		// Plain HashMap with no synchronization; a null id is a legal key.
		JmsManager jmsManager = (JmsManager)jmsManagers.get(jmsManagerId); 
		if(jmsManager == null)
			throw new JmsManagerNotSetException(Msg.def.get(
					Msg.expJmsManagerNotSetCN, jmsManagerId));
		return jmsManager;
	}

	/**
	 * Sets the default JMS manager
	 * @param manager The manager to set
	 * @throws SingletonAlreadySetException in case the manager is already set
	 */
	public static void set(JmsManager manager) throws SingletonAlreadySetException
	{
		// The first call wins; any later call throws, even with the same instance. The message
		// comes from the appserver message catalog.
		if(JmsManagerFactory.manager == null)
			JmsManagerFactory.manager = manager;
		else
			throw new SingletonAlreadySetException(
					mellano.epi.appserver.Msg.def.get(mellano.epi.appserver.Msg.expImmutableArgCN,
					"JmsManagerFactory.manager"));
	}

	/**
	 * Inserts a JMS manager to the map.
	 * The JMS manager can be either default or not.
	 * @param manager the jmsManager to insert
	 * @param jmsManagerId the id of the jmsManager
	 */
	static void set(JmsManager manager, String jmsManagerId) throws JmsManagerAlreadySetException
	{
		// Duplicate ids are rejected rather than replaced.
		if(jmsManagers.get(jmsManagerId) != null)
		{
			throw new JmsManagerAlreadySetException(Msg.def.get(
					Msg.expJmsManagerAlreadySetCN, jmsManagerId));
		}
		else
			jmsManagers.put(jmsManagerId, manager);
	}

	static void remove(JmsManager manager, String jmsManagerId)
	{
		// Only the entry of this manager is removed.
		jmsManagers.remove(jmsManagerId, manager);
	}

	/**
	 * checks if the jms manager, identified by it's name, exists.
	 * @param jmsManagerId the name of the jms manager to be checked.
	 * @return true if the jms manager exits, false otherwise.
	 */
	public static boolean exists(String jmsManagerId)
	{
		JmsManager jmsManager = (JmsManager)jmsManagers.get(jmsManagerId); 
		if(jmsManager == null)
			return false;
		return true;
	}

	/**
	 * gets an array containing all the jms managers.
	 * The array is statically bult and contains references to all the jms managers.
	 * Changes in the array/jmsManagers will not reflect on one another.
	 * @return an array containing all the jms managers
	 */
	public static JmsManager[] getAll()
	{
		// EMPTY_ARRAY only fixes the element type; a new array is built whenever the map is not
		// empty.
		return (JmsManager[])jmsManagers.values().toArray(EMPTY_ARRAY);
	}

	/**
	 * Returns a destination available in any jmsManager managed by this factory
	 * @param destinationId the ID of the destination
	 * @return the referenced destination
	 * @throws JmsEpiException
	 */
	public static Destination getDestination(String destinationId) throws JmsEpiException
	{
		// HashMap order is unspecified, so if two managers know the same destination id, which one
		// wins is undefined.
		Iterator iter = jmsManagers.values().iterator();
		while(iter.hasNext())
		{
		    // Every registered manager must be a JmsManagerCls, or this cast fails.
		    JmsManagerCls jmsManager = (JmsManagerCls)iter.next();
		    Destination dest = jmsManager.safeGetDestination(destinationId);
		    if(dest != null)
		        return dest;
		}
		// Reached when no manager knows the id, including when the map is empty.
		throw new JmsEpiException(Msg.def.get(Msg.errDestNotFoundCN, destinationId));
	}

    // ---------------------------- Utilities ----------------------------------------------

    /**
     * resets the manager factory (manager and jmsManagers).
     */
    public static void setNull()
    {
        // Clears both the map and the default, so both set methods may be called again.
        jmsManagers.clear();
        manager = null;
    }
}
