/*
 * Callbacks around a trigger, named by getName: fired, misfired and completed, each given the
 * trigger.
 */
package mellano.epi.management.scheduler;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

public interface TriggerListener {
	public String getName();
	public void triggerFired(Trigger trigger, JobExecutionContext context);
	/**
	 * Returns a boolean for the trigger and its JobExecutionContext.
	 */
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context);
	public void triggerMisfired(Trigger trigger);
	/**
	 * Also gets an int trigger instruction code.
	 */
	public void triggerComplete(Trigger trigger, JobExecutionContext context, int triggerInstructionCode);
}
