package mellano.epi.management.scheduler;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The interface to be implemented by classes which represent a 'job' to be
 * performed.
 */
public interface Job {
	/**
	 * Failures are reported by throwing JobExecutionException. Each run gets its own context.
	 */
	void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException;
}
