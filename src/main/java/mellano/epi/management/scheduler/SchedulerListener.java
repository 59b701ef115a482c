/*
 * Callbacks for scheduler events: jobs scheduled or unscheduled, triggers finalized, triggers or
 * jobs paused and resumed by name and group, errors and shutdown.
 */
package mellano.epi.management.scheduler;

import org.quartz.SchedulerException;
import org.quartz.Trigger;

public interface SchedulerListener {
	public void jobScheduled(Trigger trigger);
	public void jobUnscheduled(String triggerName,String group);
	public void triggerFinalized(Trigger trigger);
	public void triggersPaused(String triggerName,String group);
	public void triggersResumed(String triggerName,String group);
	public void jobsPaused(String jobName,String group);
	public void jobsResumed(String jobName,String group);
	/**
	 * Gets a message with the SchedulerException behind it.
	 */
	public void schedulerError(String msg, SchedulerException cause);
	public void schedulerShutdown();
}
