package mellano.epi.management.scheduler;

import org.quartz.SchedulerException;

public class JobPersistenceException extends SchedulerException {
	
	static final long serialVersionUID = -4737043023290239379L;
	
	/**
	 * Constructors without an explicit code set error code ERR_PERSISTENCE; the others keep the code they are
	 * given.
	 */
	public JobPersistenceException(String msg) { 
		super(msg);
		setErrorCode(ERR_PERSISTENCE);
	}
	
	public JobPersistenceException(String msg,
                                   int errCode) {
		super(msg,errCode);
	}
	
	public JobPersistenceException(String msg, Exception cause) {
		super(msg,cause);
		setErrorCode(ERR_PERSISTENCE);
	}
	
	public JobPersistenceException(String msg, Exception cause,
                                   int errCode) {
		super(msg,cause,errCode);
	}
}
