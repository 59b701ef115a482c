/*
 * Declares the storage contract for scheduler jobs, triggers and calendars, addressed by name and,
 * for jobs and triggers, by group, with every call carrying a SchedulingContext. A store is
 * prepared by initialize with a class load helper and a signaler, and ended by shutdown. Between
 * those calls it offers storing, retrieving and removing, counts and name listings, and pausing
 * and resuming at trigger, job, group and global level. It also covers the firing cycle: acquiring
 * a trigger, releasing or firing it, and reporting the job's completion. Store failures surface as
 * JobPersistenceException.
 */
package mellano.epi.management.scheduler.spi;

import mellano.epi.management.scheduler.Calendar;
import org.quartz.JobDetail;
import mellano.epi.management.scheduler.JobPersistenceException;
import org.quartz.ObjectAlreadyExistsException;
import mellano.epi.management.scheduler.SchedulerConfigException;
import org.quartz.Trigger;
import org.quartz.core.SchedulingContext;
import org.quartz.spi.TriggerFiredBundle;

import java.util.Set;

public interface JobStore {

    /**
     * The helper gives the store a way to resolve class names, and the signaler lets it report
     * misfired triggers and scheduling changes back; configuration problems come out as
     * SchedulerConfigException.
     */
    public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler signaler)
        throws SchedulerConfigException;

    public void shutdown();

    public boolean supportsPersistence();

    public void storeJobAndTrigger(SchedulingContext ctxt, JobDetail newJob, Trigger newTrigger)
        throws ObjectAlreadyExistsException, JobPersistenceException;

    /**
     * replaceExisting chooses between overwriting a job already stored under the same name and
     * group and failing with ObjectAlreadyExistsException.
     */
    public void storeJob(SchedulingContext ctxt, JobDetail newJob, boolean replaceExisting)
        throws ObjectAlreadyExistsException, JobPersistenceException;

    public boolean removeJob(SchedulingContext ctxt, String jobName, String groupName) throws JobPersistenceException;

    public JobDetail retrieveJob(SchedulingContext ctxt, String jobName, String groupName)
        throws JobPersistenceException;

    public void storeTrigger(SchedulingContext ctxt, Trigger newTrigger, boolean replaceExisting)
        throws ObjectAlreadyExistsException, JobPersistenceException;

    public boolean removeTrigger(SchedulingContext ctxt, String triggerName, String groupName) throws JobPersistenceException;

    public boolean replaceTrigger(SchedulingContext ctxt, String triggerName, String groupName, Trigger newTrigger) throws JobPersistenceException;

    public Trigger retrieveTrigger(SchedulingContext ctxt, String triggerName, String groupName)
        throws JobPersistenceException;

    /**
     * updateTriggers is a separate choice from replaceExisting: one governs a name clash, the
     * other whether stored triggers are updated for the calendar.
     */
    public void storeCalendar(SchedulingContext ctxt, String name, Calendar calendar, boolean replaceExisting, boolean updateTriggers) throws ObjectAlreadyExistsException, JobPersistenceException;

    public boolean removeCalendar(SchedulingContext ctxt, String calName) throws JobPersistenceException;

    public Calendar retrieveCalendar(SchedulingContext ctxt, String calName) throws JobPersistenceException;

    public int getNumberOfJobs(SchedulingContext ctxt) throws JobPersistenceException;

    public int getNumberOfTriggers(SchedulingContext ctxt) throws JobPersistenceException;

    public int getNumberOfCalendars(SchedulingContext ctxt) throws JobPersistenceException;
    
    /**
     * Name listings are scoped to one group; the group listings below return the group names
     * themselves.
     */
    public String[] getJobNames(SchedulingContext ctxt, String groupName) throws JobPersistenceException;

    public String[] getTriggerNames(SchedulingContext ctxt, String groupName) throws JobPersistenceException;

    public String[] getJobGroupNames(SchedulingContext ctxt) throws JobPersistenceException;

    public String[] getTriggerGroupNames(SchedulingContext ctxt) throws JobPersistenceException;

    public String[] getCalendarNames(SchedulingContext ctxt) throws JobPersistenceException;

    public Trigger[] getTriggersForJob(SchedulingContext ctxt, String jobName, String groupName) throws JobPersistenceException;

    /**
     * Trigger state comes back as a numeric code.
     */
    public int getTriggerState(SchedulingContext ctxt, String triggerName, String groupName) throws JobPersistenceException;
    
    public void pauseTrigger(SchedulingContext ctxt, String triggerName, String groupName) throws JobPersistenceException;
    
    public void pauseTriggerGroup(SchedulingContext ctxt, String groupName) throws JobPersistenceException;
    
    public void pauseJob(SchedulingContext ctxt, String jobName, String groupName) throws JobPersistenceException;
    
    public void pauseJobGroup(SchedulingContext ctxt, String groupName) throws JobPersistenceException;
    
    public void resumeTrigger(SchedulingContext ctxt, String triggerName, String groupName) throws JobPersistenceException;
    
    public void resumeTriggerGroup(SchedulingContext ctxt, String groupName) throws JobPersistenceException;
    
    /**
     * Returned as a raw Set, so callers cast its elements.
     */
    public Set getPausedTriggerGroups(SchedulingContext ctxt) throws JobPersistenceException;
    
    public void resumeJob(SchedulingContext ctxt, String jobName, String groupName) throws JobPersistenceException;
    
    public void resumeJobGroup(SchedulingContext ctxt, String groupName) throws JobPersistenceException;
    
    public void pauseAll(SchedulingContext ctxt) throws JobPersistenceException;
    
    public void resumeAll(SchedulingContext ctxt) throws JobPersistenceException;
    
    /**
     * Starts the firing cycle: a trigger acquired here is expected to go either to
     * releaseAcquiredTrigger or to triggerFired.
     */
    public Trigger acquireNextTrigger(SchedulingContext ctxt) throws JobPersistenceException;

    public void releaseAcquiredTrigger(SchedulingContext ctxt, Trigger trigger) throws JobPersistenceException;
    
    /**
     * The returned bundle carries what is needed to run the fired trigger's job.
     */
    public TriggerFiredBundle triggerFired(SchedulingContext ctxt, Trigger trigger) throws JobPersistenceException;
    
    /**
     * triggerInstCode passes the instruction code decided after the job ran, together with the
     * trigger and job it concerns.
     */
    public boolean triggeredJobComplete(SchedulingContext ctxt, Trigger trigger, JobDetail jobDetail, int triggerInstCode) throws JobPersistenceException;
}
