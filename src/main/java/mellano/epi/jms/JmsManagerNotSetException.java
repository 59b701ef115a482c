package mellano.epi.jms;

import mellano.epi.error.ContractException;

/**
 * Thrown when a requested JMS manager is not registered.
 */
public class JmsManagerNotSetException extends ContractException
{
	static final long serialVersionUID = -3716770218363716567L;
    // ----------------------------------- Construction --------------------------------
    
    /**
     * Creates the exception.
     * 
     * @param msg The exception message
     */
    public JmsManagerNotSetException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause when the lookup error wraps another exception.
     */
    public JmsManagerNotSetException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
