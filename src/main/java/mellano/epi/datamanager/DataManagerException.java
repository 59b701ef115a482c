package mellano.epi.datamanager;

/**EXCEPTION: Base of the checked exceptions of the data manager.*/
public class DataManagerException extends mellano.epi.error.LoggedException {static final long serialVersionUID = 1L;

    /**Constructs the exception with the specified message.*/
    public DataManagerException(String msg) {
        super(msg);
    }

    /**Constructs the exception with the specified message and cause.*/
    public DataManagerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
