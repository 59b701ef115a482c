package mellano.epi.management;

import mellano.epi.calendar.BizCalendar;
import mellano.epi.calendar.CalendarManagerFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.InvalidSessionIdException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/** SchedulableCls class is a basic abstract implementation of the
  * Schedulable interface meant for reuse by other EPI components. 
  *
  * <p>It expects sub-classes to implement the doScheduledTask 
  * method with their specific activity to be scheduled.
  *
  * <p>It also supports on/off scheduling by overriding the 
  * standard startService/stopService methods and also providing
  * extra protected start/stop notification to be implemented by 
  * child classes as well as public Schedule specific methods. 
  */

public abstract class SchedulableCls extends ServiceableCls implements Schedulable
{
  
  private                 long                  delay;
  private                 long                  period;
  private                 long                  iterations;

  private                 long                  iter_count;
  private                 long                  elapsedTime;
  private                 long                  maxTime;
  private                 Date                  lastExecution;

  protected               EpiSessionContext     gsc;

  /**
   * Begin time, sequence number and the saved session are kept per thread. This lets iterations
   * running on different threads each time themselves between beginIteration and endIteration,
   * and each put back its own thread's session.
   */
  private final ThreadLocal tls = new ThreadLocal() {
      protected synchronized Object initialValue() {
          return new ExecutionDetails();
      }
  };
  
  private boolean useDefaultCalendar = false;
  private String cron;
  private String crontabEntry;
  
  private static final Log    log = LogManagerCls.findLog(SchedulableCls.class);

  private static final Long  delayDEFAULT = JdkCompatibilityHelperFactory.get().makeLong(0);
  private static final Long  iterationsDEFAULT = JdkCompatibilityHelperFactory.get().makeLong(0);
  private static final Long  periodDEFAULT = JdkCompatibilityHelperFactory.get().makeLong(30000); // 30 seconds
 
  /** SchedulableCls constructor.
    * @param aMainSettings - Main hash-map settings for 
    * configuration properties.
    * @throws ManagementException if there is a problem with the
    * specific startup settings
    */
  public SchedulableCls( HashMap aMainSettings ) throws ManagementException
  {
    super( aMainSettings );

    // Each setting must have the type it is cast to (Long, String, Boolean), or construction fails
    // with ClassCastException.
    Long delayLong         = (Long)aMainSettings.get( "delay" );
    Long periodLong        = (Long)aMainSettings.get( "period" );
    Long iterationsLong    = (Long)aMainSettings.get( "iterations" );
    String   crontab       = (String)aMainSettings.get( "Cron" );
    Boolean    useDefaultCalendarB       = (Boolean)aMainSettings.get( "UseDefaultCalendar" );

    if (useDefaultCalendarB!=null) 
        useDefaultCalendar = useDefaultCalendarB.booleanValue();

    String                  errAtrStr = null;

    // Missing settings fall back to no delay, 0 iterations and a 30000 ms period. With 0
    // iterations, endIteration never stops scheduling.
    if( delayLong == null ) delayLong = delayDEFAULT;
    if( periodLong == null ) periodLong = periodDEFAULT;
    if( iterationsLong == null ) iterationsLong = iterationsDEFAULT;

    // A non-empty cron with fewer than five fields throws here, before delay, period and
    // iterations are assigned.
    setCron(crontab);

    
    if( errAtrStr != null )
    {
      String         msg = Msg.def.get( Msg.expSchedMissingAtrCN, getName(), 
                                        errAtrStr );
      throw new ManagementException( msg );
    }

    delay                  = delayLong.longValue();
    period                 = periodLong.longValue();
    iterations             = iterationsLong.longValue();
  }

  /** Gets the delay of the schedule execution in mls
    * @return The delay field
    */
    public long getDelay() { return delay; }
  
 /** Sets the delay of the schedule execution in mls
   * @param delay_ The delay field
   */
    public void setDelay( long delay_) { delay = delay_; }
  
 /** Gets the period of the schedule execution
   * @return The period field
   */
    public long getPeriod () { return period; }

 /** Sets the period of the schedule execution
   * @param period_ The period field
   */
    public void setPeriod( long period_) { period = period_; }
  
 /** Gets the iterations of the schedule execution
   * @return The iterations field
   */
    public long getIterations () { return iterations; }

 /** Gets the crontab entry
   * @return The crontab field
   */
     public String getCrontabEntry() { return crontabEntry; }

 /** Gets the crontab string for user
   * @return The user crontab string
   */
    public String getCron() { return cron; }

 /** Sets the crontab entry
   * @param cron_ crontab field
   */
    public void setCron(String cron_) 
    {
        // Null is stored as "" so updateCronTabEntry can call length(). An empty cron leaves no
        // crontab entry, and the simple trigger is used.
        cron = cron_ != null ? cron_ : "";
        updateCronTabEntry();
    
    }
  
 /** Sets the iterations of the schedule execution
   * @param iterations_ The iterations field
   */
    public void setIterations( long iterations_) { iterations = iterations_; }
  
    protected abstract void doScheduledTask();

    protected void startSchedulingTasks() {}

    protected void stopSchedulingTasks() {}
    
 /** Starts the service and then its scheduling, unless the service
   * is already active.
   */
  public void startService() throws ManagementException
  {
    // Both active states count as already started, so repeated calls do nothing.
    if( getServiceStatus() != ServiceStatus.sch_activeCN && getServiceStatus() != ServiceStatus.active_no_schCN )
    {
        super.startService();

        startScheduling();
    }
  }

 /** Starts Scheduling for this service
   */
  public void startScheduling() throws ManagementException
  {
    if( getServiceStatus() != ServiceStatus.sch_activeCN )
    {
      // The subclass hook runs first. Status becomes sch_active only after schedule() succeeds, so
      // a ManagementException leaves the status as it was.
      startSchedulingTasks();

      resetScheduledStatistics();
      schedule();
      setStatus( ServiceStatus.sch_activeCN );
    }
  }
  
 /** stops Service Scheduling for this service
   */
  public void stopService()
  {
    if( getServiceStatus() == ServiceStatus.sch_activeCN || getServiceStatus() == ServiceStatus.active_no_schCN) {

      stopScheduling();   /** will also change status */
      // Either scheduled state is brought down to plain activeCN before the parent stop runs.
      setStatus( ServiceStatus.activeCN );
      super.stopService();
    }
  }

 /** stops Scheduling for this service
   */
  public void stopScheduling()
  {
    if( getServiceStatus() == ServiceStatus.sch_activeCN )
    {
      // Unschedule failures are only logged, so the status still moves to active_no_sch and the
      // hook still runs.
      cancelJob();
      setStatus( ServiceStatus.active_no_schCN );
      stopSchedulingTasks();
    }
  }

 /** Gets the number of times this service was run via the
   * scheduling mechanism
   * @return The iteration count
   */
  public long getIterationCount() { return iter_count; }
  
 /** Gets the Maximum elapsed time that was run in one 
   * scheduled execution iteration
   * @return The maximum elapsed time
   */
  public long getMaxTime() { return maxTime; }

 /** Gets the Total elapsed time that was run scheduling this
   * service
   * @return The total elapsed time
   */
  public long getElapsedTime() { return elapsedTime; }

 /** Gets the time of the last execution of this service
   * via scheduling
   * @return The java.util.Date last run time
   */
  public Date getTimeOfLastExecution() { return lastExecution; }

 /** Gets the time of next scheduled execution of this service.
   * Can generally should rely on this information to be accurate
   * only immediately after it was retrieved.
   * @return The java.util.Date next run time
   */
  public Date getTimeOfNextExecution()
  { 
    java.util.Date    nextDate = null;

    // Returns null unless scheduled. The trigger is looked up with the service name as both name
    // and group, the same key schedule() uses. Lookup failures are logged and give null.
    if( getServiceStatus() == ServiceStatus.sch_activeCN )
    {
        String                               name     = getName();

      try
      {
        Scheduler     sched = SchedulerManagerFactory.get().getScheduler();
      
        Trigger    trigger = sched.getTrigger( name, name );
		
		if (trigger!=null)
	        nextDate = trigger.getNextFireTime();
      }
      catch( Exception e)
      {
        log.error(e.getMessage(), e);
      }
    }

    return nextDate;
  }
  
 /** Resets Scheduled statistics for this service
   */
  public void resetScheduledStatistics()
  { elapsedTime = 0; iter_count = 0; maxTime = 0; lastExecution = null; }

  /**
   * Get the specific service type for this service.
   * The returned value is a service type for the Service Registry.
   * @return code of service type
   */
  protected int getServiceTypeInfo() { return Msg.infSchedAtrValCN; }
  
 
  /** Called when iteration is started (for performance measurement)
    **/
  protected final void beginIteration()
  {
      // The service's own session is made current on this thread. The one it replaces is kept so
      // endIteration can restore it.
      if( gsc != null && gsc.isValidSession() )
      {
          try
          {
            getExecutionDetails().savedSessionCtx    = gsc.setCurrentSession();
          } catch( InvalidSessionIdException se ) {
            if( log.canLogError())
                log.error( Msg.def.get(Msg.expInvSessionCN,  gsc.toString(), se.toString()), se );
          }
      }

      // The counter is shared by all threads. The lock gives each iteration a distinct sequence
      // number: 1, 2, 3 and so on.
      synchronized( this ) {
          lastExecution = SchedulerTimeManagerFactory.get().getCurrentDate();
          getExecutionDetails().iterationSeqNum = ++iter_count;
      }
      long beginTime = SchedulerTimeManagerFactory.get().getCurrentTimeMillis();
      getExecutionDetails().beginTime = beginTime;
      if( log.canLogDebug() ) {
          DateFormat beginDf = StatisticsContext.getStandardDateFormat();
          log.debug( "Iteration #" + getExecutionDetails().iterationSeqNum
                  + " started for APM service \"" +  getName() + "\" at "
                  + beginDf.format(new Date(beginTime))
                  + " (instance = " + this + ")");
      }
  }
  
 /** Called when iteration is finished (for performance measurement)
    **/
  protected final void endIteration()
  {
      long endTime = SchedulerTimeManagerFactory.get().getCurrentTimeMillis();
      // Uses this thread's begin time. If called on a thread that never ran beginIteration, the
      // begin time is the initial 0.
      long executionTime = endTime - getExecutionDetails().beginTime;
      if( log.canLogDebug() ) {
          DateFormat beginDf = StatisticsContext.getStandardDateFormat();
          log.debug( "Iteration #"
                  + getExecutionDetails().iterationSeqNum 
                  + " ended for APM service \"" + getName() + "\" at "
                  + beginDf.format(new Date(endTime))
                  + " (instance = " + this + ")");
      }
      synchronized( this ) {
          elapsedTime += executionTime;
          maxTime = Math.max( maxTime, executionTime );
      }

    // With iterations = 3, the third finished iteration stops scheduling. Zero or negative never
    // stops here.
    if( iterations > 0 && iter_count >= iterations )
      stopScheduling();

      // No saved context means no session was current before, so the service's session is unset.
      // Otherwise the earlier session is put back.
      ExecutionDetails details = getExecutionDetails();
      if( details.savedSessionCtx == null ) {

        if( gsc != null )
            gsc.unsetCurrentSession();

      } else {
        try
        {
            details.savedSessionCtx.setCurrentSession();
            details.savedSessionCtx = null;
        }
        catch( InvalidSessionIdException se )
        {
            if( log.canLogError())
                log.error( Msg.def.get(Msg.expInvSessionCN,  gsc.toString(), se.toString()), se );
        }
     }

  }
  
  
  
  private final void schedule() throws ManagementException
  {       	
        String   svcName = getName();
        String   crontabEntry = getCrontabEntry();
        
	    try
	    {
	      Scheduler sched = SchedulerManagerFactory.get().getScheduler();
	      String jobName = getName();
	      String jobGroup = jobName;
	      
	      JobDetail   jobDetail = new JobDetail(jobName, jobGroup, 
	                                            EpiSchedulableJob.class); 
	      // The job finds this instance in its data map under this class's name.
	      jobDetail.getJobDataMap().put(SchedulableCls.class.getName(), this);
	
	      long           delay = getDelay();
	      long          nowMillis = SchedulerTimeManagerFactory.get().getCurrentTimeMillis ();
	      final long    firstStartTime;
	      // A zero or negative delay fires now. With now = 1000000 and delay = 5000, the first
	      // fire is at 1005000.
	      if (delay > 0) {
	          firstStartTime = nowMillis + delay;
	      } else {
	      		firstStartTime = nowMillis;
	      }
	      final Date    firstStartDate = new Date( firstStartTime );
	      
	      Trigger trigger;
	    
	      // A crontab entry takes precedence, and period and iterations are then ignored.
	      if (crontabEntry != null) {
              // cron trigger, starting after the configured delay
	      	  trigger =  new CronTrigger( jobName, jobGroup, jobName, jobGroup, firstStartDate, null, crontabEntry);
	    
	      } else {
              // simple trigger, starting after the configured delay and
              // repeating every period for the configured iterations
	      	  long         iters = getIterations();
		      // Iterations 5 gives 4 repeats after the first fire, 5 runs in all. Iterations 0
		      // gives -1, Quartz's repeat-forever count. The int cast truncates values beyond int
		      // range.
		      int           repeatCount = (int)iters - 1;
		      long         period = getPeriod();
		
		      trigger =  new SimpleTrigger( jobName, jobGroup, 
		                                    firstStartDate, null,
		                                    repeatCount, 
		                                    period );
	     	 
	      }

	      //add default calendar if configured to use it
  	      if (useDefaultCalendar)
          {
    		BizCalendar cal = CalendarManagerFactory.get().find();
    		// The calendar is attached only if the calendar manager returns one.
    		if (cal!=null) 
    			trigger.setCalendarName(cal.getCalendarName());
		  }
	      
	      sched.scheduleJob( jobDetail, trigger );
	      
	    }
	    catch( Exception e )
	    {
	      // Any failure, including a missing scheduler, surfaces as ManagementException.
	      throw new ManagementException( Msg.def.get( Msg.errServicesFailedCN,
	                                                   svcName ), e );
	    }
  }

  private final void cancelJob()
  {
    String       jobName = getName();
    // The group equals the name, matching the key used by schedule().
    String       jobGroup = jobName;

    try
    {
      Scheduler     sched = SchedulerManagerFactory.get().getScheduler();
      sched.unscheduleJob( jobName, jobGroup );
    }
    catch( SchedulerException se )
    {
      log.error( se.getMessage(), se );
    }
  }
  
  private static class ExecutionDetails {
      private long beginTime = 0;
      private long iterationSeqNum = 0;
      private EpiSessionContext savedSessionCtx = null;
  }

  private ExecutionDetails getExecutionDetails() {
      return (ExecutionDetails) tls.get();
  }

  private void updateCronTabEntry()
  {
        if( cron.length() > 0)
        {

          // Splits on each single space or tab. Consecutive separators yield empty fields, and
          // these count toward the five required.
          String [] parts = cron.split(" |\t");
          
          if( parts.length < 5 )
             throw new EpiIllegalArgumentException(Msg.def.get(Msg.errIllegalCronStringCN, cron));

          // Quartz needs "?" in day-of-month (index 2) or day-of-week (index 4). "30 2 * * *"
          // becomes "0 30 2 * * ?", and "0 0 * * 1" becomes "0 0 0 ? * 1".
          if( !parts[2].equals("?") && parts[4].equals("*")) parts[4]="?"; else if( parts[2].equals("*") && !parts[4].equals("?")) parts[2]="?";

          StringBuilder b = new StringBuilder();
          // The leading "0" adds a seconds field, so a five-field user cron fires at second zero.
          b.append("0 ");
          
          for( int i=0; i<parts.length; i++)
          {
              b.append(parts[i]);
              if( i<parts.length-1 ) b.append(" ");
          }
          crontabEntry = b.toString();
    	  
    	} else crontabEntry = null;
    	
  }
  
}
