package mellano.epi.management.scheduler;

/**
 * Callbacks around one job run; each is given that run's JobExecutionContext.
 */
public interface JobListener { 
	 public String getName();
	 public void jobToBeExecuted(JobExecutionContext jobExecutionContext);
	 public void jobExecutionVetoed(JobExecutionContext jobExecutionContext);
	 public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException jobException);
}
