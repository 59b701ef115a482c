package mellano.epi.datamanager;

/**EXCEPTION: Thrown when a data store cannot read or write its objects.*/
public class DataStoreException extends DataManagerException {static final long serialVersionUID = 1L;

    /**Constructs the exception with the specified message.*/
    public DataStoreException(String msg) {
        super(msg);
    }

    /**Constructs the exception with the specified message and cause.*/
    public DataStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
