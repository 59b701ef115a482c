/*
 * Quartz SchedulerException for bad scheduler configuration, built from a message alone or with a
 * cause.
 */
package mellano.epi.management.scheduler;

import org.quartz.SchedulerException;

public class SchedulerConfigException extends SchedulerException {
	
	static final long serialVersionUID = 7538307768250238261L;
	
	/**
	 * Both constructors set error code ERR_BAD_CONFIGURATION.
	 */
	public SchedulerConfigException(String msg) { 
		super(msg,ERR_BAD_CONFIGURATION);
	}
	
	public SchedulerConfigException(String msg, Exception cause) { 
		// The cause constructor takes no code, so the code is set after super returns.
		super(msg,cause);
		setErrorCode(ERR_BAD_CONFIGURATION);
	}
}
