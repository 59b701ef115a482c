package mellano.core;

/**
 * Stand-in for the core runtime's unchecked exception: a message and a cause, which subclasses
 * may set after construction.
 */
public class CoreRuntimeException extends RuntimeException {

    static final long serialVersionUID = 1L;

    private String message;

    public CoreRuntimeException() {
    }

    public CoreRuntimeException(String msg, Throwable t) {
        setErrorMessageAndException(msg, t);
    }

    protected void setErrorMessageAndException(String msg, Throwable t) {
        message = msg;
        if (t != null && getCause() == null) {
            initCause(t);
        }
    }

    public String getMessage() {
        return message;
    }
}
