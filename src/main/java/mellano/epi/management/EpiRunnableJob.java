/*
 * Lets Quartz run a plain Runnable as a Job. Each execution takes the Runnable from the job data
 * map and runs it, and anything it throws is logged rather than passed back to the scheduler.
 */
package mellano.epi.management;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class EpiRunnableJob
  implements Job
{

  private static final Log log = LogManagerFactory.get().find(EpiRunnableJob.class);

  public void execute( JobExecutionContext cntxt ) throws JobExecutionException
  {
    JobDataMap jobDataMap = cntxt.getJobDetail().getJobDataMap();
    // The scheduling side must store the task under this fully qualified name; if nothing is
    // stored, runnable is null and the NullPointerException from the calls below is caught and
    // logged.
    String key = Runnable.class.getName();
    Runnable runnable = (Runnable) jobDataMap.get(key);

    try
    {
      if (log.canLogDebug()) log.debug("Executing scheduled task for: " + runnable.getClass().getName());

      runnable.run();
    }
    catch( Throwable t )
    {
      if (log.canLogError()) log.error(t.getLocalizedMessage(), t);
    }
  }

}
