/*
 * Builds an in-memory Quartz scheduler by hand during construction and ties it to the service
 * lifecycle: start starts it, stop puts it on standby, and shutdown ends it, waiting for running
 * jobs only on a graceful shutdown. register publishes the instance through
 * SchedulerManagerFactory, where other components fetch the scheduler, and unregister clears it.
 * Every use in the class goes through getScheduler. scheduleRunnable adds one-shot jobs named from
 * a synchronized counter.
 */
package mellano.epi.management;

import mellano.epi.calendar.BizCalendar;
import mellano.epi.calendar.CalendarManagerFactory;
import mellano.epi.concurrent.ThreadPool;
import mellano.epi.concurrent.ThreadPoolFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerConfigException;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.core.JobRunShellFactory;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.core.SchedulingContext;
import org.quartz.impl.DefaultThreadExecutor;
import org.quartz.impl.StdJobRunShellFactory;
import org.quartz.impl.StdScheduler;
import org.quartz.simpl.RAMJobStore;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.JobStore;
import mellano.epi.management.scheduler.simpl.EpiThreadPool;

import java.util.Date;
import java.util.HashMap;

/** Implementation of the Management tier Engine abstraction,
  * which is responsible to handling service scheduling
  * functionality.  This in turn is used by various management
  * components that are periodic in nature.
  */

public class SchedulerManagerCls extends ServiceableCls implements SchedulerManager, SchedulerManagerClsMBean, Registerable, Unregisterable {

    private final static Log LOG = LogManagerFactory.get().find(SchedulerManagerCls.class);
    
    private static final String PROP_SCHED_INSTANCE_NAME = "QuartzScheduler";
    private static final String DEFAULT_INSTANCE_ID = "NON_CLUSTERED";

    /**
     * Assigned once by the constructor, so it is non-null for any object that was built.
     * getScheduler refuses it once Quartz reports it shut down.
     */
    private Scheduler scheduler;
    public SchedulerManagerCls(HashMap aMainSettings_) throws ManagementException {
        super(aMainSettings_);
        try {        
            this.scheduler = instantiate();
        } catch (Throwable t) {
            // Any Throwable, Errors included, is wrapped, so a failed build surfaces only as a
            // ManagementException and no object is returned.
            throw new ManagementException("Unable to instantiate", t);
        }


    }

    public static Log getLog() {
        return LOG;
    }
    
    /**
     * Order matters here. The calendar is added to the QuartzScheduler before it is wrapped, and
     * the job store can only be initialized once the scheduler signaler exists. The job-run shell
     * factory is initialized last, with the finished StdScheduler.
     */
    private Scheduler instantiate() throws SchedulerException {

        String schedName = PROP_SCHED_INSTANCE_NAME;
        String threadName = schedName + "_QuartzSchedulerThread";        
        String schedInstId = DEFAULT_INSTANCE_ID;        
        String classLoadHelperClass =
            "org.quartz.simpl.CascadingClassLoadHelper";
        long idleWaitTime = -1;
        long dbFailureRetry = -1;
        QuartzScheduler qs = null;
        SchedulingContext schedCtxt = null;                
        
        // Get ThreadPool and JobStore
        ThreadPool tp = null;
        // A RAMJobStore keeps jobs and triggers in memory only, so nothing scheduled survives a
        // restart.
        JobStore js = null;        
        
        // setup the thread pool
        tp = ThreadPoolFactory.get(); 
        
        // setup the job store
        js = new RAMJobStore();
        
        // setup the job runner factory
        JobRunShellFactory jrsf = null;
                
        jrsf = new StdJobRunShellFactory();              
        
        // Fire everything up
        QuartzSchedulerResources rsrcs = new QuartzSchedulerResources();
                
        rsrcs.setName(schedName);
        rsrcs.setThreadName(threadName);
        rsrcs.setInstanceId(schedInstId);
        rsrcs.setJobRunShellFactory(jrsf);
        // The pool from ThreadPoolFactory is wrapped in EpiThreadPool and given to Quartz as the
        // pool that runs jobs.
        rsrcs.setThreadPool(new EpiThreadPool(tp));
        rsrcs.setJobStore(js);
        // The scheduler thread is started directly, and no update check goes out.
        rsrcs.setThreadExecutor(new DefaultThreadExecutor());
        rsrcs.setRunUpdateCheck(false);

        // Create class load helper
        ClassLoadHelper loadHelper = null;
        
        try {
            // The helper is loaded reflectively through loadClass. Any failure, from a missing
            // class to a failing constructor, becomes a SchedulerConfigException.
            loadHelper = (ClassLoadHelper) loadClass(classLoadHelperClass).newInstance();
        } catch (Exception e) {              
            throw new SchedulerConfigException("Unable to instantiate class load helper class: "
                    + e.getMessage(), e);
        }
        // Must run before the job store is initialized with this helper below.
        loadHelper.initialize();

        // Create the Quartz scheduler
        schedCtxt = new SchedulingContext();
        schedCtxt.setInstanceId(rsrcs.getInstanceId());
        qs = new QuartzScheduler(rsrcs, schedCtxt, idleWaitTime, dbFailureRetry);
        
        //add default calendar if one is set
        if (CalendarManagerFactory.isSet()) {
        	BizCalendar cal = CalendarManagerFactory.get().find();
            // scheduling context for adding the calendar
            schedCtxt = new SchedulingContext();
            schedCtxt.setInstanceId(rsrcs.getInstanceId());
            
            // Added with replace and updateTriggers both false, under the calendar's own name.
            // SchedulableCls sets that same name on its triggers when it uses the default
            // calendar.
            qs.addCalendar(schedCtxt, cal.getCalendarName(), cal, false, false);
        }
        
        //create scheduler
        schedCtxt = new SchedulingContext();
        schedCtxt.setInstanceId(rsrcs.getInstanceId());
        Scheduler scheduler = new StdScheduler(qs, schedCtxt);        

        // initialize the job store manually.
        js.initialize(loadHelper, qs.getSchedulerSignaler());

        jrsf.initialize(scheduler, schedCtxt);

        getLog().debug("Quartz scheduler '" + scheduler.getSchedulerName() + "' initialized.");
        return scheduler;
    }
    private Class loadClass(String className) throws ClassNotFoundException {
        try {
            // Tries the thread's context class loader first and falls back to this class's loader
            // only on ClassNotFoundException. Passing false keeps static initializers from running
            // at load time.
            return Class.forName(className, false, 
                    Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return Class.forName(className, false, getClass().getClassLoader());
        }
    }
    
    public Scheduler getScheduler() throws SchedulerException
    {
        if( scheduler == null)
            throw new SchedulerException(Msg.def.get(Msg.expNullArgCN, "scheduler"),
                new SingletonNotSetException( "SchedulerManager" ) );
        // A shut-down Quartz scheduler cannot be restarted, so callers get an exception instead of
        // a dead instance. A repeated shutdown therefore only logs the error.
        if (scheduler.isShutdown())
            throw new SchedulerException( Msg.def.get(Msg.expUnsupportedOperationCN, "getScheduler() during shutdown") );
        return scheduler;
    }
    
    @Override
    protected void start() {
        super.start();
        
        try {
            getScheduler().start();
        } catch (SchedulerException e) {
            if( getLog().canLogError() )
                getLog().error( Msg.def.get( Msg.expUnableToStartCN, getClass().getName() ), e );
        }
    }
    
    @Override
    protected void stop() {
        ShutdownType type = getShutdownType();
        boolean          waitForJobs = false;
        
        if( type == ShutdownType.gracefulCN )
            waitForJobs = true;
        
        try {
            // Standby pauses trigger firing but keeps jobs and the scheduler alive, so a later
            // start resumes them.
            getScheduler().standby();
        } catch (SchedulerException e) {
            if( getLog().canLogError() )
                getLog().error( Msg.def.get( Msg.expUnableToStopCN, getClass().getName() ), e );
        }
        
        super.stop();
    }
    
    @Override
    protected void shutdown() {
        ShutdownType type = getShutdownType();
        boolean          waitForJobs = false;
        
        if( type == ShutdownType.gracefulCN )
            waitForJobs = true;
        
        try {
            // With true, Quartz blocks until running jobs finish. Errors are only logged, so
            // super.shutdown still runs.
            getScheduler().shutdown(waitForJobs);
        } catch (SchedulerException e) {
            if( getLog().canLogError() )
                getLog().error( Msg.def.get( Msg.expUnableToStopCN, getClass().getName() ), e );
        }
        
        super.shutdown();
    }
    
    public void register() throws ManagementException
    {
        try
        {
          // Fails if a manager is already set; the factory never replaces one.
          SchedulerManagerFactory.set( this );
        }
        catch( SingletonAlreadySetException e )
        {
          throw new ManagementException( e.getMessage(), e );
        }
    }
    
    public void unregister()
    {
        // Clears the factory whether or not it holds this instance.
        SchedulerManagerFactory.setNull();
    }

    /*
     * Ad-Hoc Jobs Support
     */
    private int adHocJobId = 0;
    /**
     * Synchronized so concurrent callers get distinct ids; the first id is 1.
     */
    private synchronized int getNextAdHocJobId() { return ++adHocJobId; }
    
    public void scheduleRunnable(Runnable runnable, Date startTime) throws ManagementException {

        try {
            Scheduler sched = getScheduler();
            // getScheduler is called before the arguments are checked, so a missing or shut-down
            // scheduler is reported first.
            if( runnable == null)
                throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "runnable") );

            if( startTime == null)
                throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "startDate") );

            // The counter keeps names unique even for the same runnable. For example, the third
            // ad-hoc job for a runnable that prints as job gives 3-job, used as both name and
            // group.
            String jobName =  getNextAdHocJobId() + "-" + runnable.toString();
            String jobGroup = jobName;
            JobDetail   jobDetail = new JobDetail(jobName, jobGroup, EpiRunnableJob.class); 
            jobDetail.getJobDataMap().put(Runnable.class.getName(), runnable);

            // This trigger fires once at startTime and sets no calendar name.
            Trigger trigger =  new SimpleTrigger(jobName, jobGroup, startTime);

            sched.scheduleJob( jobDetail, trigger );
        } catch (SchedulerException e) {
            throw new ManagementException(e.getLocalizedMessage(), e);
        }

    }

}
