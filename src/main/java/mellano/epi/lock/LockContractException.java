/*
 * Reports lock-service contract failures and carries a LockStatus error type along with the
 * message and optional cause. Constructors that take no status default to unknownErrorCN, and
 * subclasses such as LockInconsistencyException pass their own.
 */
package mellano.epi.lock;

import mellano.epi.error.ContractException;

/** It indicate a problem in the implementation of Epi Locking Services (bug, mis configuration etc.).
 */
public class LockContractException extends ContractException {
	static final long serialVersionUID = 441126500414692066L;
	
    /**
     * Set once in every constructor and exposed through getErrorType; callers can branch on it
     * instead of parsing the message.
     */
    protected final LockStatus errorType;

    public LockContractException( String msg) { super(msg); errorType = LockStatus.unknownErrorCN;}
    public LockContractException( String msg, LockStatus inErrorType ) { super(msg);
                                                    errorType = inErrorType; }
    public LockContractException( String msg, Throwable cause ) {
                                        super(msg, cause); errorType = LockStatus.unknownErrorCN; }
    public LockContractException( String msg, Throwable cause , LockStatus inErrorType) {
                                                     super(msg, cause); errorType = inErrorType; }
    
    public LockStatus getErrorType()  { return errorType; }
}
