package mellano.epi.datamanager;

/**EXCEPTION: Thrown when no stored object matches the given primary key.*/
public class ObjectNotFoundException extends DataStoreException {static final long serialVersionUID = 1L;
    /**Constructs the exception with the specified message.*/
    public ObjectNotFoundException(String msg) {
        super(msg);
    }
    /**Constructs the exception with the specified message and cause.*/
    public ObjectNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
