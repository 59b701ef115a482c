/*
 * Callbacks around a job run, each given the Quartz JobExecutionContext, with getName identifying
 * the listener.
 */
package mellano.epi.management.scheduler;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public interface JobListener { 
	 public String getName();
	 public void jobToBeExecuted(JobExecutionContext jobExecutionContext);
	 public void jobExecutionVetoed(JobExecutionContext jobExecutionContext);
	 /**
	  * Besides the context, receives a JobExecutionException argument.
	  */
	 public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException jobException);
}
