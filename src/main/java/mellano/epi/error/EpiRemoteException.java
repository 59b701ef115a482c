package mellano.epi.error;

/**EXCEPTION: This exception should be thrown whenever a remote object call throws
 * is caught. Typically this would be when any kind of java.rmi.RemoteException
 * occurs.*/
public class EpiRemoteException extends ContractException {static final long serialVersionUID = 3020058265113392917L;

    /**
     *Creates the exception.
     *@param cause The exception which caused this exception to be thrown.
     */
    public EpiRemoteException (Throwable cause){
        // cause must not be null. Its toString text is appended directly after the localized
        // header.
        super (Msg.def.get(Msg.staGenRemoteHeaderCN) + cause.toString(), cause);
    }
}
