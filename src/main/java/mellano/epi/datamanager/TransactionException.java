package mellano.epi.datamanager;

/**EXCEPTION: Thrown when a transaction cannot begin, commit or roll back.*/
public class TransactionException extends DataManagerException {static final long serialVersionUID = 1L;

    /**Constructs the exception with the specified message.*/
    public TransactionException(String msg) {
        super(msg);
    }

    /**Constructs the exception with the specified message and cause.*/
    public TransactionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
