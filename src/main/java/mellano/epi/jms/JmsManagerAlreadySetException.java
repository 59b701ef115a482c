package mellano.epi.jms;

import mellano.epi.error.ApplicationException;

/**
 * Thrown when a JMS manager with the same id is already registered.
 */
public class JmsManagerAlreadySetException extends ApplicationException
{
    // ----------------------------------- References ----------------------------------
    static final long serialVersionUID = -1624996870695939075L;
    
    
    
    // ----------------------------------- Construction --------------------------------
    
    /**
     * Creates the exception.
     * 
     * @param msg The exception message
     */
    public JmsManagerAlreadySetException(String msg)
    {
        // Thrown by JmsManagerFactory.set(manager, id) when the id is already in the map.
        super(msg);
    }
}
