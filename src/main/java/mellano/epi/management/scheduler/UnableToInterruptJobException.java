/*
 * Quartz SchedulerException built from either a message or a cause, passing no explicit error
 * code.
 */
package mellano.epi.management.scheduler;

import org.quartz.SchedulerException;

public class UnableToInterruptJobException extends SchedulerException{
	
	static final long serialVersionUID = -4544167419862655693L;
	
	public UnableToInterruptJobException(String msg) { 
		super(msg);
	}
	public UnableToInterruptJobException(Exception cause) { 
		super(cause);
	}
}
