package mellano.epi.datamanager;

import mellano.epi.error.EpiRuntimeException;

/**EXCEPTION: Unchecked form of a transaction failure, for callbacks that may not throw checked exceptions.*/
public class TransactionRuntimeException extends EpiRuntimeException {static final long serialVersionUID = 1L;
    /**Constructs the exception with the specified message and cause.*/
    public TransactionRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
