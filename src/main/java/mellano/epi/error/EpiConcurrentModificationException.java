package mellano.epi.error;

/**EXCEPTION: Thrown to indicate a concurrent modification.*/
public class EpiConcurrentModificationException extends ContractException {static final long serialVersionUID = 1L;
    /**
      *Creates an exception instance.
      *@param msg The message to be thrown
      */
    public EpiConcurrentModificationException(String msg) {
        // This is not a java.util.ConcurrentModificationException. Only catches of this type,
        // ContractException or their supertypes see it.
        super(msg);
    }
    /**
      *Creates an exception instance.
      *@param msg The message to be thrown
      *@param t The underlying exception.
      */
    public EpiConcurrentModificationException(String msg, Throwable t) {
        super(msg,t);
    }
}
