/*
 * Lets Quartz drive a SchedulableCls object. execute takes the object from the job data map under
 * the SchedulableCls class name and passes it to invokeSchedulable, which runs doScheduledTask
 * between beginIteration and endIteration.
 */
package mellano.epi.management;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class EpiSchedulableJob
  implements Job
{

  private static final Log log = LogManagerFactory.get().find(EpiSchedulableJob.class);

  public void execute( JobExecutionContext cntxt ) throws JobExecutionException
  {
    JobDataMap jobDataMap = cntxt.getJobDetail().getJobDataMap();
    String key = SchedulableCls.class.getName();
    SchedulableCls thisSchedulableCls = (SchedulableCls) jobDataMap.get(key);

    invokeSchedulable(thisSchedulableCls);
  }

  public void invokeSchedulable(SchedulableCls schedulableTarget)
  {
		schedulableTarget.beginIteration();
		try
		{
			if (log.canLogDebug()) log.debug("Executing scheduled task for: " + schedulableTarget.getClass().getName());
			schedulableTarget.doScheduledTask();
		}
		catch( Throwable t )
		{
			if (log.canLogError()) log.error(t.getLocalizedMessage(), t);
		}
		// Reached after a failed task too, because the catch above swallows every Throwable; only
		// an exception from beginIteration skips it.
		schedulableTarget.endIteration();
  }

}
