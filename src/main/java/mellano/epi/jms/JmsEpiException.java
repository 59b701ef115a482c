package mellano.epi.jms;

import mellano.epi.error.ApplicationException;

/**
 * The exception is thrown in case of JMS problems in EPI
 * the general version of the JMSException, to be used by EPI users.
 */
public class JmsEpiException extends ApplicationException
{
    // ----------------------------------- References ----------------------------------
    static final long serialVersionUID = 9055213958068418903L;

    // ----------------------------------- Construction --------------------------------

    /**
     * Creates the exception.
     *
     * @param msg The exception message
     */
    public JmsEpiException(String msg)
    {
        super(msg);
    }

    /**
     * Creates the exception with a nested cause.
     * 
     * @param msg The exception message
     * @param t The nested exception
     */
    public JmsEpiException(String msg, Throwable t)
    {
        // JmsData uses this form to wrap any Throwable, passing its localized message and keeping
        // the original as the cause.
        super(msg, t);
    }
}
