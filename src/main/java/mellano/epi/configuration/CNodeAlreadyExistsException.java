/*
 * Application error signalling that a configuration node already exists; it carries a message and,
 * optionally, the underlying cause.
 */
package mellano.epi.configuration;

import mellano.epi.error.ApplicationException;

/**
 * Signals that a CNode already exists.
 */
public class CNodeAlreadyExistsException extends ApplicationException
{
    static final long serialVersionUID = 1L;

    public CNodeAlreadyExistsException(String msg)
    {
        super(msg);
    }

    public CNodeAlreadyExistsException(String msg,
            Throwable cause)
    {
        super(msg, cause);
    }
}
