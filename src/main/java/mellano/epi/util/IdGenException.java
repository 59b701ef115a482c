package mellano.epi.util;

import mellano.epi.error.ContractException;

/**
 * The constructors are package-private, so only classes in this package create it.
 */
public class IdGenException 
    extends ContractException
{
    static final long serialVersionUID = -1832932796894389515L;

    /**
     * Construct an instance with a message.
     * @param msg Message.
     */
    IdGenException(String msg)
    {
        super(msg);
    }

    /**
     * Construct an instance with a nested cause.
     * @param msg Message.
     * @param t nested cause
     */
    IdGenException(String msg, Throwable t)
    {
        super(msg, t);
    }    
}
