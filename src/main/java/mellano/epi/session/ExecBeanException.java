package mellano.epi.session;

import mellano.epi.error.ApplicationException;

/**
 * An exception to be thrown when there are execution bean problems.
 */
public class ExecBeanException extends ApplicationException {
    static final long serialVersionUID = 1L;

    /**
     * Create a new instance of a ExecBeanException.
     * 
     * @param msg message
     */
    public ExecBeanException(String msg) {
        super(msg);
    }

    /**
     * Create a new instance of a ExecBeanException with a cause (optional).
     * 
     * @param msg message
     * @param t cause (optional)
     */
    public ExecBeanException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Create a new instance of a ExecBeanException.
     * 
     * @param t cause (optional)
     */
    public ExecBeanException(Throwable t) {
        // Uses message 23 as the text. ExecutionSessionBean.run() wraps any Throwable from a job
        // with this constructor, keeping it as the cause.
        super(Msg.def.get(Msg.expExecBeanJobThrewExceptionCN), t);
    }
}
