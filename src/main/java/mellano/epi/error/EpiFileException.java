package mellano.epi.error;

/**EXCEPTION: This exception should be thrown whenever there is an error using a file. */
public class EpiFileException extends mellano.epi.error.ContractException {static final long serialVersionUID = -1493776725984594497L;
    /**Creates an exception instance.
    *@param msg The message to be thrown.
    */
    public EpiFileException(String msg) {
        super(msg);
    }
    /**Creates an exception instance.
    *@param msg The message to be thrown.
    *@param t The underlying exception.
    */
    public EpiFileException(String msg, Throwable t) {
        // Wrap the underlying file error here so it stays reachable through getCause.
        super(msg, t);
    }
}
