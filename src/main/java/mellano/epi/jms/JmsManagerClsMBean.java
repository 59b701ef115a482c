package mellano.epi.jms;

import mellano.epi.management.Serviceable;

/**
 * Interface for JMS resources
 */
public interface JmsManagerClsMBean  extends Serviceable
{
	/**
	 * Should this manager be used as a default
	 * @return should this manager be used as a default
	 */
	public boolean getDefault();
	
	/**
	  * Returns the property evaluating if this manager is connected or disconnected from the server. 
	 * @return is the manager connected to the server
	 */
	public boolean isConnected();
	
	/**
	 * Disconnects the manager from the server.
	 */
	public void disconnect();
	
	/**
	 * Connects the manager to the server.
	 */
	public void connect() throws JmsEpiException;
	
    /**
     * gets the id that distinguishes che manager instances from one another.
     * @return the id that distinguishes che manager instances from one another
     */
	public String getJmsManagerId();
	
    /**
     * returns the session cache mode - on/off.
     * @return the session cache mode - on/off.
     */
	public boolean getQueueSessionCaching();
}
