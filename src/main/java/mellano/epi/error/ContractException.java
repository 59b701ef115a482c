package mellano.epi.error;

/**EXCEPTION: Runtime exceptions are generated when the assumptions governing the
 * operation of a class or its methods are violated. Most often, a runtime
 * exception indicates that a given class was configured improperly. For
 * example, if a JDBCStorageHelper is not provided with a JDBC Connection,
 * it may throw a runtime exception when we first attempt to use it.*/
public abstract class ContractException extends mellano.epi.error.LoggedRuntimeException {static final long serialVersionUID = 3863565537008402250L;

    /**Creates an exception instance.
     *@param msg The message to be thrown.
     */
     public ContractException(String msg) {
       // The class is abstract, so only subclasses are thrown. All of them inherit the
       // Log.logThrowable call made at construction and the version suffix that getMessage adds.
       super(msg);
     }
    /**Creates an exception instance.
    *@param msg The message to be thrown.
    *@param t The underlying exception.
    */
    public ContractException(String msg, Throwable t) {
      super(msg,t);
    }

} /*End Exception*/
